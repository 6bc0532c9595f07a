package com.calmetra.wmc.chats.controller;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of dispatcher that manages the dispatch of life changes that some modules may need while they have the same scope
 * as the activity.
 *
 */
public class LifecycleDispatcher {

    /**
     * Observers are notified in insertion order. An observer added twice is notified twice.
     */
    private List<Lifecycle> observers = new ArrayList<>();

    /**
     * Add observer that will be notified about the events that has been thrown.
     *
     * @param lifecycle Observer to be added.
     */
    public void addLifecycleObservable(Lifecycle lifecycle) {
        observers.add(lifecycle);
    }

    /**
     * Notifies all observers that the resume is happening
     */
    public void notifyResume() {
        // Observers must not add observers during a notification; the ArrayList iterator would
        // throw ConcurrentModificationException.
        for (Lifecycle observer : observers) {
            observer.resume();
        }
    }

    /**
     * Notifies all observers that the pause is happening
     */
    public void notifyPause() {
        for (Lifecycle observer : observers) {
            observer.pause();
        }
    }

    /**
     * Notifies all observers that the destroy is happening
     */
    public void notifyDestroy() {
        for (Lifecycle observer : observers) {
            observer.destroy();
        }

        // After destroy the list is empty, so destroyed observers never get another event. Reuse
        // requires adding them again.
        observers.clear();
    }
}
