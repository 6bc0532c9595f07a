package com.dortatra.wcl.api.callcomposer;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.msrpextension.MSRPExtensionDefinitions;

import java.util.HashMap;

/**
 * Manage sending and receiving Call Composer data
 */
public class CallComposerAPI implements MSRPExtensionDefinitions{

    /** Interface for subscribing to incoming data notifications */
    public interface IncomingDataCallback {
        void onIncomingData(CallComposerData data, FileTransferInfo file);
    }

    /** Interface for subscribing to session update notifications */
    public interface SessionUpdateCallback {
        void onSessionUpdate(URI peer, MSRPSessionState state);
    }

    /** Interface for subscribing to delivery update notifications */
    public interface DeliveryUpdateCallback {
        void onDeliveryUpdate(CallComposerData data, FileTransferInfo file);
    }

    /** Map of the java incoming data callbacks to their corresponding native value */
    private static final HashMap<IncomingDataCallback, Long> sIncomingDataCallbacks = new HashMap<IncomingDataCallback, Long>();

    /** Map of the java session update callbacks to their corresponding native value */
    private static final HashMap<SessionUpdateCallback, Long> sSessionUpdateCallbacks = new HashMap<SessionUpdateCallback, Long>();

    /** Map of the java delivery update callbacks to their corresponding native value */
    private static final HashMap<DeliveryUpdateCallback, Long> sDeliveryUpdateCallbacks = new HashMap<DeliveryUpdateCallback, Long>();

    /** Subscribe to incoming data event
     * @param cb the callback to subscribe for the incoming data event */
    public static void subscribeIncomingDataEvent(IncomingDataCallback cb) {
        // The map is both the lock and the registry. Checking and registering under it keeps one
        // native registration per callback, and repeat subscribes are ignored.
        synchronized (sIncomingDataCallbacks) {
            if (!sIncomingDataCallbacks.containsKey(cb)) {
                sIncomingDataCallbacks.put(cb, jniSubscribeIncomingDataEvent(cb));
            }
        }
    }

    /** Subscribe to session update event
     * @param cb the callback to subscribe for the session update event */
    public static void subscribeSessionUpdateEvent(SessionUpdateCallback cb) {
        // Same rule as incoming data: one native registration per callback, with duplicates
        // skipped under the lock.
        synchronized (sSessionUpdateCallbacks) {
            if (!sSessionUpdateCallbacks.containsKey(cb)) {
                sSessionUpdateCallbacks.put(cb, jniSubscribeSessionUpdateEvent(cb));
            }
        }
    }

    /** Subscribe to delivery update event
     * @param cb the callback to subscribe for the delivery update event */
    public static void subscribeDeliveryUpdateEvent(DeliveryUpdateCallback cb) {
        // Same rule as incoming data: one native registration per callback, with duplicates
        // skipped under the lock.
        synchronized (sDeliveryUpdateCallbacks) {
            if (!sDeliveryUpdateCallbacks.containsKey(cb)) {
                sDeliveryUpdateCallbacks.put(cb, jniSubscribeDeliveryUpdateEvent(cb));
            }
        }
    }

    /** Unsubscribe incoming data
     * @param cb the callback to unsubscribe */
    public static void unsubscribeIncomingDataEvent(IncomingDataCallback cb) {
        synchronized(sIncomingDataCallbacks) {
            // Removing first means a second unsubscribe, or one for an unknown callback, finds
            // null and skips the native call.
            Long ref = sIncomingDataCallbacks.remove(cb);
            if (ref != null) {
                jniUnsubscribeIncomingDataEvent(ref);
            }
        }
    }

    /** Unsubscribe session update
     * @param cb the callback to unsubscribe */
    public static void unsubscribeSessionUpdateEvent(SessionUpdateCallback cb) {
        synchronized(sSessionUpdateCallbacks) {
            Long ref = sSessionUpdateCallbacks.remove(cb);
            if (ref != null) {
                jniUnsubscribeSessionUpdateEvent(ref);
            }
        }
    }

    /** Unsubscribe delivery update event
     * @param cb the callback to unsubscribe */
    public static void unsubscribeDeliveryUpdateEvent(DeliveryUpdateCallback cb) {
        synchronized(sDeliveryUpdateCallbacks) {
            Long ref = sDeliveryUpdateCallbacks.remove(cb);
            if (ref != null) {
                jniUnsubscribeDeliveryUpdateEvent(ref);
            }
        }
    }

    /**
     * Each native subscribe returns a handle that is stored in the matching map. It must later be
     * passed to the matching jniUnsubscribe call below.
     */
    private static native long jniSubscribeIncomingDataEvent(IncomingDataCallback cb);
    private static native long jniSubscribeSessionUpdateEvent(SessionUpdateCallback cb);
    private static native long jniSubscribeDeliveryUpdateEvent(DeliveryUpdateCallback cb);

    private static native void jniUnsubscribeIncomingDataEvent(long ref);
    private static native void jniUnsubscribeSessionUpdateEvent(long ref);
    private static native void jniUnsubscribeDeliveryUpdateEvent(long ref);

    /** Start a Call Composer session
     * @param peer URI of the session to be started */
    public static native void startSession(URI peer);

    /** Stop a Call Composer session
     * @param peer URI of the session to be stopped */
    public static native void stopSession(URI peer);

    /** Send a Call Composer data
     * @param data the data to send */
    public static native void sendData(CallComposerData data);

    /** Interface for receiving file transfer object */
    public interface RetrieveFileTransferInfoCallback {
        void onFileTransferRetrieved(FileTransferInfo file);
    }

    /** Retrieve the associated file transfer info
     * @param callback to receive the information
     * @param sfileTransferId the file transfer ID to retrieve */
    public static native void retrieveFileTransferInfo(RetrieveFileTransferInfoCallback callback, String sfileTransferId);

    /** Set the Call Composer data as displayed in the call history
     * @param id the identifier of the Call Composer data */
    public static native void setCallComposerDisplayed(int id);
}
