package com.dortatra.wcl;

import java.util.HashMap;

public class ProfileAPI {
    /**
     * Maps each callback to the native subscription reference that unsubscribing must release.
     * Lookups rely on the callback's equals and hashCode.
     */
    private static HashMap<EventProfileUpdatedCallback, Long> profileUpdatedEventSubscriptions = new HashMap<>();

    public static void subscribeProfileUpdatedEvent(EventProfileUpdatedCallback cb) {
            // Locking the map makes the check and the native subscribe one step, so a callback is
            // subscribed at most once. Repeat calls do nothing.
            synchronized (profileUpdatedEventSubscriptions) {
            if (profileUpdatedEventSubscriptions.containsKey(cb) == false) {
                profileUpdatedEventSubscriptions.put(cb, jniSubscribeProfileUpdatedEvent(cb));
            }
        }
    }
    public static void unsubscribeProfileUpdatedEvent(EventProfileUpdatedCallback cb) {
            synchronized (profileUpdatedEventSubscriptions) {
            // A callback that was never subscribed gives null here and reaches no native call.
            Long ref = profileUpdatedEventSubscriptions.remove(cb);
            if (ref != null) {
                jniUnsubscribeProfileUpdatedEvent(ref);
            }
        }
    }

    public static native Profile getProfile();

    public static native void updateProfile(ProfileUpdatedCallback callback, Profile newprofile);

    private static native long jniSubscribeProfileUpdatedEvent(EventProfileUpdatedCallback cb);

    private static native void jniUnsubscribeProfileUpdatedEvent(long subscriptionref);

    /**
     * Raised when a request to update the server profile has completed
     * @param statuscode true if the request succeeded, false if an error occurred
     * @param newprofile the server profile that was requested
     */
    public interface ProfileUpdatedCallback {
        public void onProfileUpdated(boolean statuscode, Profile newprofile);
    }
    /**
     * Raised when the server has updated the client profile
     * @param statuscode true if the request succeeded, false if an error occurred.
     * @param newprofile the server profile that was received
     */
    public interface EventProfileUpdatedCallback {
        public void onEventProfileUpdated(boolean statuscode, Profile newprofile);
    }
}
