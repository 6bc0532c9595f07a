/*
 * Exposes native session calls and keeps, for each registration callback, the native subscription
 * handle, so a callback is registered at most once and can later be unregistered by passing the
 * same object. Subscribe and unsubscribe both lock the shared map, which pairs each callback with
 * the long handle returned by the native subscribe.
 */
package com.dortatra.wcl.api;

import com.dortatra.wcl.Session;
import com.dortatra.wcl.URI;

import java.util.HashMap;
import java.util.HashSet;

public class SessionAPI
{
    private COMLib m_comlib;

    SessionAPI(COMLib comlib)
    {
        m_comlib = comlib;
    }

    /**
     * Retrieves the session state
     *
     * @return session state
     */
    public native Session.SessionState getSessionState();

    /**
     * Get the URIs of the registration event.
     *
     * @return set of URIs
     */
    public native HashSet<URI> getRegEventUris();

    /**
     * Register the session
     */
    public native void registerSession();

    /**
     * Unregister the session
     */
    public native void unregisterSession();

    /**
     * Subscribes to registration events.
     *
     * @param onEventRegistrationCallback EventRegistration event callback
     */
    public void subscribeRegistrationEvent(EventRegistrationCallback onEventRegistrationCallback)
    {
        synchronized (registrationEventSubscriptions)
        {
            // The map uses the callback's equals and hashCode, so subscribing the same callback
            // again does nothing and creates no second native subscription; the check and the put
            // share one lock, so two threads cannot both subscribe it.
            if (!registrationEventSubscriptions.containsKey(onEventRegistrationCallback))
            {
                Long subscription = jniSubscribeRegistrationEvent(onEventRegistrationCallback);
                registrationEventSubscriptions.put(onEventRegistrationCallback, subscription);
            }
        }
    }

    /**
     * Unsubscribes event.
     *
     * @param onEventRegistrationCallback EventRegistration event callback
     */
    public void unsubscribeRegistrationEvent(EventRegistrationCallback onEventRegistrationCallback)
    {
        synchronized (registrationEventSubscriptions)
        {
            // Removing before unsubscribing means a callback that was never subscribed, or was
            // already removed, yields null and the native unsubscribe is skipped.
            Long subscription = registrationEventSubscriptions.remove(onEventRegistrationCallback);
            if (subscription != null)
            {
                jniUnsubscribeRegistrationEvent(subscription);
            }
        }
    }

    /**
     * Interface for Event Registration event callbacks.
     */
    public interface EventRegistrationCallback
    {
        void onEventRegistration(final Session.SessionState old,
                                 final Session.SessionRegistrationError error,
                                 final int current,
                                 final int previous);
    }

    private native long jniSubscribeRegistrationEvent(EventRegistrationCallback
            onEventRegistrationCallback);

    private native void jniUnsubscribeRegistrationEvent(long subscription);

    /**
     * Although declared last, this field is initialized before the constructor body runs, so it is
     * never null when the subscribe methods lock on it.
     */
    private HashMap<EventRegistrationCallback, Long> registrationEventSubscriptions
            = new HashMap<EventRegistrationCallback, Long>();
}
