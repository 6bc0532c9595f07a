package com.dortatra.wcl.api;

import com.dortatra.wcl.EventSubscription;

/**
 * Keep the EventSubscription returned by subscribeApplicationStateChanged; unsubscribe takes that
 * object to stop the callback.
 */
public class AppStateAPI
{
    private final COMLibCore m_core;

    /**
     * @exclude
     */
    AppStateAPI(COMLibCore core)
    {
        // Package-private, so only code in com.dortatra.wcl.api can create this object; the core
        // reference is final from here on.
        m_core = core;
    }

//<editor-fold desc="Inner Classes">

    /**
     * Defines the signature of the callback used to receive the {@link #subscribeApplicationStateChanged(EventAppStateCallback)} event.
     */
    public interface EventAppStateCallback
    {
        /**
         * {@link #subscribeApplicationStateChanged(EventAppStateCallback)}
         * @param state The state of the application.
         */
        void onEventAppStateChanged(int state);
    }
//</editor-fold>

//<editor-fold desc="Methods">

    /**
     * This fetch the current COM Library state.
     *
     * @return The current application state.
     */
    public native int getApplicationState();

    /**
     * This callback informs the client about the current COM Library state.
     *
     * @param cb The {@link EventAppStateCallback} callback to be triggered to report events.
     * @return The subscription object
     */
    public native EventSubscription subscribeApplicationStateChanged(EventAppStateCallback cb);

    /**
     * Removes events (callbacks) subscription.
     *
     * @param sub The subscription to delete.
     */
    public native void unsubscribe(EventSubscription sub);
//</editor-fold>
}
