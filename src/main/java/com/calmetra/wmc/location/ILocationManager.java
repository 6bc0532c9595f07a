package com.calmetra.wmc.location;

/**
 * Manager for the user's location
 */
public interface ILocationManager {

    /**
     * Sets the notification listeners for event notifications
     */
    void setLocationNotifications();

}
