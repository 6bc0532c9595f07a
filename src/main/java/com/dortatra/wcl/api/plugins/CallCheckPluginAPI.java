/*
 * Bridges call-check events from native code to Java callbacks. Subscribing registers a callback
 * with the native side and records the returned subscription id in a map keyed by that callback.
 * Unsubscribing removes the entry and hands the id back to native code. Both operations lock the
 * map, so each callback holds at most one native subscription.
 */
package com.dortatra.wcl.api.plugins;

import com.dortatra.wcl.api.COMLib;
import com.dortatra.wcl.plugins.callcheck.CallCheckEntityData;

import java.util.ArrayList;
import java.util.HashMap;

public class CallCheckPluginAPI {
    public interface CallEventCallback {
        void onCallEvent(ArrayList<CallCheckEntityData> calls);
    }

    // Prototypes
    private native long jniSubscribeCallEvent(final CallEventCallback callEventCallback);
    private native void jniUnsubscribeCallEvent(final long subscriptionId);

    /**
     * Maps each callback to its native subscription id. The map is also the lock for both
     * subscribe and unsubscribe.
     */
    private HashMap<CallEventCallback, Long> m_confirmedCallEventSubscriptions;
    private COMLib m_comlib;

    public CallCheckPluginAPI(COMLib parent) {
        m_comlib = parent;
        m_confirmedCallEventSubscriptions = new HashMap<>();
    }

    public void subscribeCallEvent(final CallEventCallback callEventCallback) {
        synchronized (m_confirmedCallEventSubscriptions) {
            if (!m_confirmedCallEventSubscriptions.containsKey(callEventCallback)) {
                // A callback already in the map is ignored, so repeated subscribes make only one
                // native call. That call runs while the lock is held.
                m_confirmedCallEventSubscriptions.put(callEventCallback, jniSubscribeCallEvent(callEventCallback));
            }
        }
    }

    public void unsubscribeCallEvent(final CallEventCallback callEventCallback) {
        synchronized (m_confirmedCallEventSubscriptions) {
            // remove returns null for a callback that was never subscribed or was already removed,
            // and then no native call is made.
            final Long ref = m_confirmedCallEventSubscriptions.remove(callEventCallback);
            if (ref != null) {
                jniUnsubscribeCallEvent(ref);
            }
        }
    }

    /**
     * Returns the list of calls
     *
     * @return the list of calls
     */
    public native ArrayList<CallCheckEntityData> getCallList();
}
