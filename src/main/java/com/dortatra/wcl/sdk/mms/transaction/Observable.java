package com.dortatra.wcl.sdk.mms.transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Something that observers can be attached to and that tells them when it has finished.
 */
public abstract class Observable {
    private final List<Observer> mObservers = new ArrayList<Observer>();

    public void attach(Observer observer) {
        synchronized (mObservers) {
            if (!mObservers.contains(observer)) {
                mObservers.add(observer);
            }
        }
    }

    public void detach(Observer observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    /**
     * Tells every attached observer; an observer may detach itself while being told.
     */
    public void notifyObservers() {
        List<Observer> observers;
        synchronized (mObservers) {
            observers = new ArrayList<Observer>(mObservers);
        }
        for (Observer observer : observers) {
            observer.update(this);
        }
    }
}
