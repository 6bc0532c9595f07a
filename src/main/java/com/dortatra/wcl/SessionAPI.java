package com.dortatra.wcl;

import java.util.HashMap;

/**
 * Session API<br>
 * <br>
 * Api to perform actions with sessions like registering or unregistering.
 */
public class SessionAPI
{
    public interface EventRegistrationCallback
    {
        /**
         * Session Registration event notification function
         * @param state New registration state.
         * @param error Registration error reason.
         * @param maxDuration Maximum registration duration.
         */
        void onEventRegistration(Session.SessionState state, Session.SessionRegistrationError error, int maxDuration);
    }

    /**
     * Maps each callback to its native subscription handle; presence means subscribed.
     */
    private static HashMap<EventRegistrationCallback, Long> registrationEventSubscriptions = new HashMap<EventRegistrationCallback, Long>();

    private static native long jniSubscribeRegistrationEvent(EventRegistrationCallback cb);
    private static native void jniUnsubscribeRegistrationEvent(long ref);

    /**
     * A callback already in the map is not subscribed again natively.
     */
    public static void subscribeRegistrationEvent(EventRegistrationCallback cb)
    {
        synchronized (registrationEventSubscriptions)
        {
            if (!registrationEventSubscriptions.containsKey(cb))
            {
                Long obj = jniSubscribeRegistrationEvent(cb);
                registrationEventSubscriptions.put(cb, obj);
            }
        }
    }

    /**
     * Removes the handle and releases it natively; an unknown callback is a no-op.
     */
    public static void unsubscribeRegistrationEvent(EventRegistrationCallback cb)
    {
        synchronized (registrationEventSubscriptions)
        {
            Long obj = registrationEventSubscriptions.remove(cb);
            if (obj != null)
            {
                jniUnsubscribeRegistrationEvent(obj);
            }
        }
    }

    /**
     * Register Session.
     */
    public static native void registerSession();

    /**
     * Unregister Session.
     */
    public static native void unregisterSession();


    /**
     * Returns the state of the current session.
     *
     * @return SessionState current state
     */
    public static native Session.SessionState getSessionState();
}
