package com.dortatra.wcl;

import com.dortatra.wcl.util.FilteredEventCallbackCollection;

import java.util.HashMap;
import java.util.List;

/**
 * Public API that applications can use to setup and manage video share sessions.
 */
public class VideoShareAPI {

    /**
     * Register to receive event on incoming video share requests.
     */        
    public interface EventIncomingVideoShareCallback {
        /**
         * An incoming video share is being signalled
         * @param videoShare the incoming video share
         */
        void onIncomingVideoShare(VideoShare videoShare);
    }

    /**
     * Register to receive event on video share state transitions
     */
    public interface EventVideoShareStateChangedCallback {
        /**
         * Notifies about the current state of a video share
         * @param videoShare the video share whose state changed
         */
        void onVideoShareStateChanged(VideoShare videoShare);
    }

    /**
     * Register to receive reply to startVideoShare requests.
     */
    public interface MakeVideoShareCallback {
        /**
         * @param result the result of the request
         */
        void onMakeVideoShare(boolean result);
    }

    /**
     * Accept an incoming video share
     * @param application_id identifier of the video share
     */
    public static native void acceptVideoShare(int application_id);

    /**
     * @return true if 2-way Video Share is supported
     */
    public static native boolean getSupports2WayVideoShare();
    
    /**
     * Reject an incoming video share
     * @param application_id identifier of the video share
     */
    public static native void rejectVideoShare(int application_id);
    
    /**
     * Start Video Share, result is reported in the callback
     */
    public static native void startVideoShare(MakeVideoShareCallback callback, URI deviceHint);

    /**
     * Stop Video Share
     * @param applicationId identifier of the video share
     */
    public static native void terminateVideoShare(int applicationId);
    

    /**
     * Maps each callback to the handle returned by its native subscribe call. That handle is the
     * only value the native unsubscribe accepts. Keys are compared with the callback's equals and
     * hashCode.
     */
    private static HashMap<EventVideoShareStateChangedCallback, Long> subscriptionsEventVideoShareStateChanged = new HashMap<EventVideoShareStateChangedCallback, Long>();
    private static HashMap<EventIncomingVideoShareCallback, Long> subscriptionsEventIncomingVideoShare = new HashMap<EventIncomingVideoShareCallback, Long>();
    /**
     * The filtered collections key on the callback and URI pair. One callback subscribed for
     * several URIs holds one native handle per URI.
     */
    private static FilteredEventCallbackCollection<EventVideoShareStateChangedCallback, URI, Void> subscriptionsFilteredEventVideoShareStateChanged = new FilteredEventCallbackCollection<EventVideoShareStateChangedCallback, URI, Void>();
    private static FilteredEventCallbackCollection<EventIncomingVideoShareCallback, URI, Void> subscriptionsFilteredIncomingEventVideoShare = new FilteredEventCallbackCollection<EventIncomingVideoShareCallback, URI, Void>();

    /**
     * Subscribe to VideoShareStateChanged event <EventVideoShareStateChangedCallback>
     * @param cb the callback to subscribe for the VideoShareStateChanged event   
     */
    public static void subscribeEventVideoShareStateChanged(EventVideoShareStateChangedCallback cb) {
        // The map itself is the lock, so the duplicate check, the native subscribe and the put
        // happen as one step. Without it, two threads could both subscribe natively and one handle
        // would be overwritten and never released.
        synchronized (subscriptionsEventVideoShareStateChanged) {
            // Subscribing the same callback again is a no-op, so a single unsubscribe releases it.
            if (!subscriptionsEventVideoShareStateChanged.containsKey(cb)) {
                subscriptionsEventVideoShareStateChanged.put(cb, jniSubscribeEventVideoShareStateChanged(cb));
            }
        }
    }

    /**
     * Subscribe to VideoShareStateChanged event <EventVideoShareStateChangedCallback> for a specific <URI>
     * @param cb the callback to subscribe for the VideoShareStateChanged event   
     * @param uri remote identity for which user want to be notified
     */
    public static void subscribeFilteredEventVideoShareStateChanged(EventVideoShareStateChangedCallback cb, URI uri) {
        synchronized (subscriptionsFilteredEventVideoShareStateChanged) {
            // Only an identical callback and URI pair is skipped. The same callback with a
            // different URI adds another native subscription.
            if (!subscriptionsFilteredEventVideoShareStateChanged.contains(cb, uri)) {
                subscriptionsFilteredEventVideoShareStateChanged.put(cb, uri, jniSubscribeFilteredEventVideoShareStateChanged(cb, uri));
            }
        }
    }
    /**
     * Subscribe to IncomingVideoShare event <EventIncomingVideoShareCallback>     
     * @param cb the callback to subscribe for the IncomingVideoShare event
     */
    public static void subscribeEventIncomingVideoShare(EventIncomingVideoShareCallback cb) {
        synchronized (subscriptionsEventIncomingVideoShare) {
            if (!subscriptionsEventIncomingVideoShare.containsKey(cb)) {
                subscriptionsEventIncomingVideoShare.put(cb, jniSubscribeEventIncomingVideoShare(cb));
            }
        }
    }
    /**
     * Subscribe to IncomingVideoShare event <EventIncomingVideoShareCallback> for a specific <URI>
     * @param cb the callback to subscribe for the IncomingVideoShare event
     * @param uri remote identity for which user want to be notified
     */
    public static void subscribeFilteredIncomingEventVideoShare(EventIncomingVideoShareCallback cb, URI uri) {
        synchronized (subscriptionsFilteredIncomingEventVideoShare) {
            if (!subscriptionsFilteredIncomingEventVideoShare.contains(cb, uri)) {
                subscriptionsFilteredIncomingEventVideoShare.put(cb, uri, jniSubscribeFilteredIncomingEventVideoShare(cb, uri));
            }
        }
    }

    /**
     * Removes the callback from receiving notifications from the events
     *
     * @param cb the callback to unsubscribe
     */
    public static void unsubscribeEventVideoShareStateChanged(EventVideoShareStateChangedCallback cb) {
        synchronized(subscriptionsEventVideoShareStateChanged) {
            // Remove the entry before the native call, under the same lock. A null result means
            // the callback was never subscribed or is already gone, so the native side is not
            // called twice for one handle.
            Long ref = subscriptionsEventVideoShareStateChanged.remove(cb);
            if (ref != null) {
                jniUnsubscribeEventVideoShareStateChanged(ref);
            }
        }
    }

    /**
     * Removes the callback from receiving notifications from the events
     *
     * @param cb the callback to unsubscribe
     */
    public static void unsubscribeFilteredEventVideoShareStateChanged(EventVideoShareStateChangedCallback cb) {
        synchronized (subscriptionsFilteredEventVideoShareStateChanged) {
            // One call releases every URI filter registered for this callback. Each returned
            // handle gets its own native unsubscribe.
            List<Long> refs = subscriptionsFilteredEventVideoShareStateChanged.remove(cb);
            for (Long ref : refs) {
                jniUnsubscribeFilteredEventVideoShareStateChanged(ref);
            }
        }
    }

    /**
     * Removes the callback from receiving notifications from the events
     *
     * @param cb the callback to unsubscribe
     */
    public static void unsubscribeEventIncomingVideoShare(EventIncomingVideoShareCallback cb) {
        synchronized(subscriptionsEventIncomingVideoShare) {
            Long ref = subscriptionsEventIncomingVideoShare.remove(cb);
            if (ref != null) {
                jniUnsubscribeEventIncomingVideoShare(ref);
            }
        }
    }

    /**
     * Removes the callback from receiving notifications from the events
     *
     * @param cb the callback to unsubscribe
     */
    public static void unsubscribeFilteredIncomingEventVideoShare(EventIncomingVideoShareCallback cb) {
        synchronized (subscriptionsFilteredIncomingEventVideoShare) {
            // Like the state-change variant, this drops every URI filter for the callback at once.
            List<Long> refs = subscriptionsFilteredIncomingEventVideoShare.remove(cb);
            for (Long ref : refs) {
                jniUnsubscribeFilteredIncomingEventVideoShare(ref);
            }
        }
    }

    /**
     * Each native subscribe returns a long handle for its registration. The public methods store
     * it so the matching unsubscribe can pass it back.
     */
    private static native long jniSubscribeEventVideoShareStateChanged(
        EventVideoShareStateChangedCallback cb);
    private static native long jniSubscribeEventIncomingVideoShare(
        EventIncomingVideoShareCallback cb);
    private static native long jniSubscribeFilteredEventVideoShareStateChanged(
        EventVideoShareStateChangedCallback cb, URI filter);
    private static native long jniSubscribeFilteredIncomingEventVideoShare(
        EventIncomingVideoShareCallback cb, URI filter);
    
    /**
     * Each unsubscribe takes the handle produced by the matching subscribe call, not the callback.
     */
    private static native void jniUnsubscribeEventVideoShareStateChanged(long ref);
    private static native void jniUnsubscribeFilteredEventVideoShareStateChanged(long ref);
    private static native void jniUnsubscribeEventIncomingVideoShare(long ref);
    private static native void jniUnsubscribeFilteredIncomingEventVideoShare(long ref);
}
