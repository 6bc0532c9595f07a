package com.calmetra.wmc.chats.controller;

/**
 * Interface that contains methods that must be called when activity life changes
 *
 */
public interface Lifecycle {

    /**
     * Method to be called on resume
     */
    void resume();

    /**
     * Method to be called on pause
     */
    void pause();

    /**
     * Method to be called on destroy
     */
    void destroy();
}
