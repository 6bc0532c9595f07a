package com.dortatra.wcl;

import com.dortatra.wcl.util.FilteredEventCallbackCollection;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Entry point for capability fetching, feature registration and polling. Subscriptions are tracked
 * on the Java side by the cookies from native code, so a repeated subscribe makes one native
 * subscription and an unsubscribe can release it.
 */
public class CapabilityAPI {
    /**
     * Maps each update callback to its native cookie. The map is also the lock for subscribing and
     * unsubscribing callbacks of that kind.
     */
    private static HashMap<EventCapabilitiesUpdatedCallback, Long> capabilitiesUpdatedEventSubscriptions = new HashMap<EventCapabilitiesUpdatedCallback, Long>();
    /**
     * List updates have their own map and lock, separate from single updates.
     */
    private static HashMap<EventCapabilitiesListUpdatedCallback, Long> capabilitiesListUpdatedEventSubscriptions = new HashMap<EventCapabilitiesListUpdatedCallback, Long>();
    /**
     * Polling progress subscriptions are keyed on callback and tech, so one callback can follow
     * several techs, with a cookie for each.
     */
    private static FilteredEventCallbackCollection<EventPollingProgressCallback, CapabilitiesDefinitions.CapabilitiesTech, Void> pollingProgressEventSubscriptions = new FilteredEventCallbackCollection<EventPollingProgressCallback, CapabilitiesDefinitions.CapabilitiesTech, Void>();

    /**
     * Do not use
     */
    public CapabilityAPI() {
    }

    /**
     * 
     * Callback interface to receive capabilities for a given peer
     *
     */
    public interface CapabilitiesCallback {
        /**
         * 
         * @param capabilities
         */
        public void onCapabilities(Capabilities capabilities);

    }

    /**
     * 
     * Callback interface to receive a list of capabilities
     *
     */
    public interface CapabilitiesListCallback {
        /**
         * 
         * @param list
         */
        public void onCapabilitiesList(List<Capabilities> list);
    }

    /**
     * 
     * Callback interface to receive polling progression event
     *
     */
    public interface CapabilitiesPollingProgressCallback {
        /**
         * 
         * @param tech
         * @param current
         * @param target
         */
        public void onCapabilitiesPollingProgress(CapabilitiesDefinitions.CapabilitiesTech tech, long current, long target);
    }

    /**
     * 
     * Callback interface to receive a list of URIs that have a given feature
     *
     */
    public interface CapabilitiesUrisListCallback {
        /**
         * 
         * @param list
         */
        public void onCapabilitiesUrisList(List<URI> list);
    }

    /**
     * 
     * Callback interface to receive capabilities update
     *
     */
    public interface EventCapabilitiesUpdatedCallback {
        /**
         * 
         * @param capabilities
         */
        public void onEventCapabilitiesUpdated(Capabilities capabilities);
    }

    /**
     * 
     * Callback interface to receive updates on capabilities list update
     *
     */
    public interface EventCapabilitiesListUpdatedCallback {
        /**
         * 
         * @param list
         */
        public void onEventCapabilitiesListUpdated(List<Capabilities> list);
    }

    /**
     * 
     * Callback interface to subscribe to polling progression event
     *
     */
    public interface EventPollingProgressCallback {
        /**
         * 
         * @param tech
         * @param current
         * @param target
         */
        public void onEventPollingProgress(CapabilitiesDefinitions.CapabilitiesTech tech, long current, long target);
    }

    /**
     * Add a peer to the polling list
     * @param user URI of the peer that must be polled
     */
    public native static void addToPooling(URI user);

    /**
     * Fetch capabilities for a given peer
     * @param user
     * @param fetchAvatars
     * @param reason
     */
    public native static void fetchCapabilities(URI user, boolean fetchAvatars, CapabilitiesDefinitions.CapabilitiesReason reason);

    /**
     * Fetch a list of capabilities for a list of peers
     * @param users
     * @param isForce
     * @param reason
     */
    public native static void fetchCapabilitiesList(List<URI> users, boolean isForce, CapabilitiesDefinitions.CapabilitiesReason reason);

    /**
     * Fetch a list of capabilities for a list of peers
     * @param callback
     * @param users
     * @param isForce
     * @param reason
     */
    public native static void fetchCapabilitiesListWithCallback(CapabilitiesListCallback callback, List<URI> users, boolean isForce, CapabilitiesDefinitions.CapabilitiesReason reason);

    /**
     * Fetch capabilities for a given peer
     * @param callback
     * @param user
     * @param fetchAvatars
     * @param reason
     */
    public native static void fetchCapabilitiesWithCallback(CapabilitiesCallback callback, URI user, boolean fetchAvatars, CapabilitiesDefinitions.CapabilitiesReason reason);

    /**
     * Check whether a features polling is running for a given tech
     * @param tech
     * @return
     */
    public native static boolean isPollingInProgress(CapabilitiesDefinitions.CapabilitiesTech tech);

    /**
     * Each subscribe returns the cookie that the matching jniUnsubscribe call takes. List and
     * single updates use separate cookies and separate release calls.
     */
    private native static long jniSubscribeCapabilitiesListUpdatedEvent(EventCapabilitiesListUpdatedCallback callback);

    private native static long jniSubscribeCapabilitiesUpdatedEvent(EventCapabilitiesUpdatedCallback callback);

    /**
     * Progress subscriptions carry the tech, giving one cookie per pair of callback and tech.
     */
    private native static long jniSubscribePollingProgressEvent(EventPollingProgressCallback callback, CapabilitiesDefinitions.CapabilitiesTech tech);

    private native static void jniUnsubscribeCapabilitiesListUpdatedEvent(long cookie);

    private native static void jniUnsubscribeCapabilitiesUpdatedEvent(long cookie);

    private native static void jniUnsubscribeFastContactsDiscoveryProgressEvent(long cookie);

    /**
     * Takes one cookie per call. A callback that follows several techs needs one call for each.
     */
    private native static void jniUnsubscribePollingProgressEvent(long cookie);

    /**
     * Load the polling progress for a given tech
     * @param callback
     * @param tech
     */
    public native static void loadPollingProgress(CapabilitiesPollingProgressCallback callback, CapabilitiesDefinitions.CapabilitiesTech tech);

    /**
     * Register a feature to make the core aware of it
     * @param feature
     */
    public native static void registerFeature(Feature feature);

    /**
     * Register several features
     * @param features
     */
    public native static void registerFeatures(List<Feature> features);

    public native static void reloadDatabase();

    /**
     * Remove a peer from the polling list
     * @param user
     */
    public native static void removeFromPooling(URI user);

    /**
     * Restart polling for a given tech
     * @param tech
     */
    public native static void restartPooling(CapabilitiesDefinitions.CapabilitiesTech tech);

    /**
     * Retrieve the capabilities of a given peer
     * @param callback
     * @param user
     */
    public native static void retrieveCapabilities(CapabilitiesCallback callback, URI user);

    /**
     * Retrieve a list of capabilities for a list of peers
     * @param callback
     * @param users
     */
    public native static void retrieveCapabilitiesList(CapabilitiesListCallback callback, List<URI> users);

    /**
     * Retrieve the list of capabilities of RSC enabled peers that are younger than date
     * @param callback
     * @param date
     */
    public native static void retrieveNewRSCEnabledCapabilitiesList(CapabilitiesListCallback callback, Date date);

    /**
     * Retrieve the list of URIs that own a given feature
     * @param callback
     * @param feature
     */
    public native static void retrieveUrisWithFeature(CapabilitiesUrisListCallback callback, String feature);

    /**
     * Trigger polling for a given tech
     * @param tech
     */
    public native static void runPolling(CapabilitiesDefinitions.CapabilitiesTech tech);

    /**
     * Set the polling list
     * @param set
     */
    public native static void setPoolingList(Set<URI> set);

    /**
     * Unregister a feature
     * @param feature
     */
    public native static void unregisterFeature(Feature feature);

    /**
     * Unregister several features
     * @param features
     */
    public native static void unregisterFeatures(List<Feature> features);

    /**
     * Subscribe to capabilities updates
     * @param callback
     */
    public static void subscribeCapabilitiesUpdatedEvent(EventCapabilitiesUpdatedCallback callback) {
        // The check and the native subscribe run under one lock, so a repeat subscribe with the
        // same callback keeps the first cookie and makes no second native subscription. Nothing is
        // stored if the native call throws.
        synchronized (capabilitiesUpdatedEventSubscriptions) {
            if ( !capabilitiesUpdatedEventSubscriptions.containsKey(callback) ) {
                capabilitiesUpdatedEventSubscriptions.put( callback, jniSubscribeCapabilitiesUpdatedEvent(callback));
            }
        }
    }

    /**
     * Subscribe to capabilities list updates
     * @param callback
     */
    public static void subscribeCapabilitiesListUpdatedEvent(EventCapabilitiesListUpdatedCallback callback) {
        // Same rule for list updates, with their own map and lock, so an object implementing both
        // interfaces is tracked in both maps.
        synchronized (capabilitiesListUpdatedEventSubscriptions) {
            if ( !capabilitiesListUpdatedEventSubscriptions.containsKey(callback) ) {
                capabilitiesListUpdatedEventSubscriptions.put( callback, jniSubscribeCapabilitiesListUpdatedEvent(callback));
            }
        }
    }

    /**
     * Subscribe to polling progression event
     * @param callback
     * @param tech
     */
    public static void subscribePollingProgressEvent(EventPollingProgressCallback callback, CapabilitiesDefinitions.CapabilitiesTech tech) {
        synchronized (pollingProgressEventSubscriptions) {
            // The duplicate check covers the pair. The same callback with another tech adds a
            // second native subscription.
            if ( !pollingProgressEventSubscriptions.contains(callback, tech) ) {
                pollingProgressEventSubscriptions.put(callback, tech, jniSubscribePollingProgressEvent(callback, tech));
            }
        }
    }


    /**
     * Unsubscribe from capabilities update events
     * @param callback
     */
    public static void unsubscribeCapabilitiesUpdatedEvent(EventCapabilitiesUpdatedCallback callback) {
        synchronized (capabilitiesUpdatedEventSubscriptions) {
            // null means never subscribed or already released. No native call is made then, so
            // repeat unsubscribes do nothing.
            Long cookie = capabilitiesUpdatedEventSubscriptions.remove(callback);
            if (cookie != null) {
                jniUnsubscribeCapabilitiesUpdatedEvent(cookie);
            }
        }
    }

    /**
     * Unsubscribe from capabilities list update events
     * @param callback
     */
    public static void unsubscribeCapabilitiesListUpdatedEvent(EventCapabilitiesListUpdatedCallback callback) {
        synchronized (capabilitiesListUpdatedEventSubscriptions) {
            // Same null handling as single updates. Releasing here leaves any single update
            // subscription of the same object in place.
            Long cookie = capabilitiesListUpdatedEventSubscriptions.remove(callback);
            if (cookie != null) {
                jniUnsubscribeCapabilitiesListUpdatedEvent(cookie);
            }
        }
    }

    /**
     * Unsubscribe from polling progression events
     * @param callback
     */
    public static void unsubscribePollingProgressEvent(EventPollingProgressCallback callback) {
        synchronized (pollingProgressEventSubscriptions) {
            // Releases the callback's subscriptions for every tech at once. The loop iterates the
            // returned list directly, so remove must return a list rather than null.
            List<Long> cookies = pollingProgressEventSubscriptions.remove(callback);
            for (long cookie : cookies) {
                jniUnsubscribePollingProgressEvent(cookie);
            }
        }
    }
}
