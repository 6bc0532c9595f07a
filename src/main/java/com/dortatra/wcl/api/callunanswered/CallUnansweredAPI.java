/*
 * Bridges call-unanswered messaging to native code: sending data, starting and stopping a session
 * with a peer, marking an entry displayed, and registering Java callbacks for incoming data,
 * delivery updates and session state. Each subscribe call stores the handle returned by its native
 * counterpart in a per-event map keyed by the callback. The matching unsubscribe removes that
 * entry and passes the handle back to native code. Because the maps are HashMaps, unsubscribe must
 * be given the same callback object, or one equal to it, that was subscribed.
 */
package com.dortatra.wcl.api.callunanswered;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.msrpextension.MSRPExtensionDefinitions;

import java.util.HashMap;

public class CallUnansweredAPI
implements MSRPExtensionDefinitions
{
    /**
     * Passed to native code by subscribeIncomingDataEvent; the same instance is the key under
     * which its native handle is stored.
     */
    public static interface IncomingDataCallback
    {
        public void onIncomingData(
                final CallUnansweredData data,
                final FileTransferInfo thumbnailInfo);
    }

    public static interface DeliveryUpdateCallback
    {
        public void onDeliveryUpdate(
                final CallUnansweredData data,
                final FileTransferInfo info);
    }

    public static interface SessionUpdateCallback
    {
        public void onSessionUpdate(
                final URI peer,
                final MSRPSessionState state);
    }

    /**
     * Each private unsubscribe takes a handle produced by the matching jniSubscribe method, and
     * handles reach these methods only from the maps below.
     */
    private native static void jniUnsubscribeIncomingDataEvent(
            final long __ref);

    private native static void jniUnsubscribeDeliveryUpdateEvent(
            final long __ref);

    private native static void jniUnsubscribeSessionUpdateEvent(
            final long __ref);

    /**
     * Registers the callback natively and returns a long handle for this registration; it is kept
     * as the map value so the registration can be released later.
     */
    private native static long jniSubscribeIncomingDataEvent(
            final IncomingDataCallback __callback);

    private native static long jniSubscribeDeliveryUpdateEvent(
            final DeliveryUpdateCallback __callback);

    private native static long jniSubscribeSessionUpdateEvent(
            final SessionUpdateCallback __callback);

    /**
     * These public operations call native code directly, with no checks on their arguments on the
     * Java side.
     */
    public native static void sendData(
            final CallUnansweredData __cud);

    public native static void startSession(
            final URI __peer);

    public native static void stopSession(
            final URI __peer);

    public native static void setCallUnansweredDisplayed(
            final int __id);

    /**
     * One map per event type, from callback to native handle. Each map is also its own lock, so
     * subscribe and unsubscribe for one event run one at a time, while different events do not
     * block each other.
     */
    private final static HashMap<IncomingDataCallback, Long>
    sIncomingDataCallbacks = new HashMap<IncomingDataCallback, Long>();

    private final static HashMap<SessionUpdateCallback, Long>
    sSessionUpdateCallbacks = new HashMap<SessionUpdateCallback, Long>();

    private final static HashMap<DeliveryUpdateCallback, Long>
    sDeliveryUpdateCallbacks = new HashMap<DeliveryUpdateCallback, Long>();

    public static void subscribeIncomingDataEvent(
            final IncomingDataCallback __callback)
    {
        // The containsKey check, the native call and the put all run under one lock, so two
        // threads subscribing the same callback register it natively only once.
        synchronized (sIncomingDataCallbacks)
        {
            // A repeat subscribe is a no-op and keeps the first handle.
            if (!sIncomingDataCallbacks.containsKey(__callback))
            {
                sIncomingDataCallbacks.put(__callback,
                        jniSubscribeIncomingDataEvent(__callback));
            }
        }
    }

    public static void subscribeSessionUpdateEvent(
            final SessionUpdateCallback __callback)
    {
        synchronized (sSessionUpdateCallbacks)
        {
            if (!sSessionUpdateCallbacks.containsKey(__callback))
            {
                sSessionUpdateCallbacks.put(__callback,
                        jniSubscribeSessionUpdateEvent(__callback));
            }
        }
    }

    public static void subscribeDeliveryUpdateEvent(
            final DeliveryUpdateCallback __callback)
    {
        synchronized (sDeliveryUpdateCallbacks)
        {
            if (!sDeliveryUpdateCallbacks.containsKey(__callback))
            {
                sDeliveryUpdateCallbacks.put(__callback,
                        jniSubscribeDeliveryUpdateEvent(__callback));
            }
        }
    }

    public static void unsubscribeIncomingDataEvent(
            final IncomingDataCallback __callback)
    {
        synchronized (sIncomingDataCallbacks)
        {
            // remove returns null for a callback never subscribed or already unsubscribed.
            final Long ref = sIncomingDataCallbacks.remove(__callback);

            // In that case nothing is passed to native code, so unsubscribing twice has no further
            // effect.
            if (ref != null)
            {
                jniUnsubscribeIncomingDataEvent(ref);
            }
        }
    }

    public static void unsubscribeSessionUpdateEvent(
            final SessionUpdateCallback __callback)
    {
        synchronized (sSessionUpdateCallbacks)
        {
            final Long ref = sSessionUpdateCallbacks.remove(__callback);

            if (ref != null)
            {
                jniUnsubscribeSessionUpdateEvent(ref);
            }
        }
    }

    public static void unsubscribeDeliveryUpdateEvent(
            final DeliveryUpdateCallback __callback)
    {
        synchronized (sDeliveryUpdateCallbacks)
        {
            final Long ref = sDeliveryUpdateCallbacks.remove(__callback);

            if (ref != null)
            {
                jniUnsubscribeDeliveryUpdateEvent(ref);
            }
        }
    }
}
