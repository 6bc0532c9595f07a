package com.calmetra.wmc.location;

/**
 * Static class that exposes the unique {@link ILocationManager} instance so that other modules can use it
 */
public class LocationManager {

    /**
     * The unique instance
     */
    private static ILocationManager sInstance;

    public static void initialize() {
        getInstance();
    }

    /**
     * Gets the unique instance
     */
    public static ILocationManager getInstance() {
        // Created on first use, with notifications set up once right after creation.
        if (sInstance == null) {
            sInstance = new LocationManagerImpl();
            sInstance.setLocationNotifications();
        }
        return sInstance;
    }
}
