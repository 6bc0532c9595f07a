package com.calmetra.wmc.settings;

/**
 * Listener for when an asynchronous task is finished
 */
public interface TaskFinishedListener {

    /**
     * Callback to notify all listeners that a specific task has finished
     */
    void taskFinished();
}
