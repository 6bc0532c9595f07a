package com.dortatra.wcl.api;

import com.dortatra.wcl.Capabilities;
import com.dortatra.wcl.CapabilitiesDefinitions;
import com.dortatra.wcl.Feature;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.util.FilteredEventCallbackCollection;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Capabilities management API.
 * Retrieves capabilities of other users and lets clients subscribe to capabilities events.
 */
public class CapabilityAPI {
    private COMLib m_comlib;

    /**
     * Maps a handler to its native subscription handle. Each map also serves as the lock for its
     * own subscribe and unsubscribe, so the two event kinds never contend with each other.
     */
    private HashMap<EventCapabilitiesUpdatedCallback, Long> capabilitiesUpdatedEventSubscriptions = new HashMap<EventCapabilitiesUpdatedCallback, Long>();
    /**
     * A handler registered here is distinct from one in capabilitiesUpdatedEventSubscriptions,
     * even if the same object implements both interfaces. Each needs its own unsubscribe.
     */
    private HashMap<EventCapabilitiesListUpdatedCallback, Long> capabilitiesListUpdatedEventSubscriptions = new HashMap<EventCapabilitiesListUpdatedCallback, Long>();
    /**
     * One native handle per handler and technology pair, so one handler can follow polling
     * progress for several technologies at once.
     */
    private FilteredEventCallbackCollection<EventPollingProgressCallback, CapabilitiesDefinitions.CapabilitiesTech, Void> pollingProgressEventSubscriptions = new FilteredEventCallbackCollection<EventPollingProgressCallback, CapabilitiesDefinitions.CapabilitiesTech, Void>();

    /**
     * Package-private: only code in com.dortatra.wcl.api creates this object, and the given COMLib is
     * kept for its lifetime.
     */
    CapabilityAPI(COMLib comlib) {
        m_comlib = comlib;
    }

    /**
     * Handles asynchronous callback
     */
    public interface CapabilitiesListCallback {
        /**
         * @param capabilities Capabilities of the requested users.
         */
        void onCapabilitiesList(List<Capabilities> capabilities);
    }

    /**
     * Delivers only URIs, not full Capabilities; retrieveUrisWithFeature uses it.
     */
    public interface CapabilitiesUrisListCallback {
        void onCapabilitiesUrisList(List<URI> capabilitiesUri);
    }

    /**
     * Handle asynchronous get capabilities event callback.
     */
    public interface CapabilitiesCallback {
        /**
         * @param capabilities Capabilities of requested user.
         */
        void onCapabilities(Capabilities capabilities);
    }

    /**
     * Handles asynchronous event callback
     */
    public interface EventCapabilitiesListUpdatedCallback {
        /**
         * @param capabilities Updated capabilities.
         */
        void onEventCapabilitiesListUpdated(List<Capabilities> capabilities);
    }

    /**
     * Handles asynchronous event callback.
     */
    public interface EventCapabilitiesUpdatedCallback {
        /**
         * @param capabilities  Up to date capabilities for specified URI.
         */
        void onEventCapabilitiesUpdated(Capabilities capabilities);
    }

    /**
     * Handles asynchronous event callback.
     */
    public interface EventPollingProgressCallback {
        /**
         * @param capabilitiesTech Technology.
         * @param pollingProgress  The entity's polling progress.
         * @param remaingEntities  The Number of entities waiting to be polled for specified technology
         */
        void onEventPollingProgress(CapabilitiesDefinitions.CapabilitiesTech capabilitiesTech, long pollingProgress, long remaingEntities);
    }

    /**
     * Handles asynchronous event callback.
     */
    public interface CapabilitiesPollingProgressCallback {
        /**
         * Handle event polling progress
         * @param capabilitiesTech Polling progress technology
         * @param done Number of polling queries that are done
         * @param remaining Number of polling queries that are remaining
         */
        void onCapabilitiesPollingProgress(CapabilitiesDefinitions.CapabilitiesTech capabilitiesTech, long done, long remaining);
    }

    /**
     * Each jniSubscribe call returns a long handle that must be handed to the matching
     * jniUnsubscribe call. They are private, so handles pass only through the synchronized
     * wrappers below.
     */
    private native long jniSubscribeCapabilitiesUpdatedEvent(EventCapabilitiesUpdatedCallback callback);
    private native void jniUnsubscribeCapabilitiesUpdatedEvent(long subscription);

    private native long jniSubscribeCapabilitiesListUpdatedEvent(EventCapabilitiesListUpdatedCallback callback);
    private native void jniUnsubscribeCapabilitiesListUpdatedEvent(long subscription);

    /**
     * The tech argument is the filter; it is stored alongside the handle in
     * pollingProgressEventSubscriptions.
     */
    private native long jniSubscribePollingProgressEvent(EventPollingProgressCallback callback, CapabilitiesDefinitions.CapabilitiesTech tech);
    private native void jniUnsubscribePollingProgressEvent(long subscription);

    private native void jniUnsubscribeFastContactsDiscoveryProgressEvent(long subscription);

    /**
     * Get capabilities for specific URI.
     * @param capabilitiesCallback handler is used to return the requested URI's capabilities
     * @param capabilitiesUri Target capabilities
     * @param forceDatabaseBypass true to retrieve capabilities immediately from the server or false to use the database if possible.
     * @param capabilitiesReason Reason for which this capabilities is requested
     */
    public native void fetchCapabilitiesWithCallback(CapabilitiesCallback capabilitiesCallback, URI capabilitiesUri, boolean forceDatabaseBypass, CapabilitiesDefinitions.CapabilitiesReason capabilitiesReason);

    /**
     * Get capabilities for specific list of URIs.
     * @param capabilitiesListCallback handler is used to return the requested list of URIs capabilities
     * @param capabilitiesUri Target list capabilities
     * @param forceDatabaseBypass true to retrieve capabilities immediately from the server or false to use the database if possible.
     * @param capabilitiesReason Reason for which this capabilities is requested
     */
    public native void fetchCapabilitiesListWithCallback(CapabilitiesListCallback capabilitiesListCallback, List<URI> capabilitiesUri, boolean forceDatabaseBypass, CapabilitiesDefinitions.CapabilitiesReason capabilitiesReason);

    /**
     * Get capabilities for specific URI, capabilities will be received by event callbacks.
     * @param capabilitiesUri Target capabilities.
     * @param forceDatabaseBypass true to retrieve capabilities immediately from the server or false to use the database if possible.
     * @param capabilitiesReason Reason for which this capabilities is requested.
     */
    public native void fetchCapabilities(URI capabilitiesUri, boolean forceDatabaseBypass, CapabilitiesDefinitions.CapabilitiesReason capabilitiesReason);

    /**
     * Get capabilities for specific List of URI,  capabilities will be received by event callbacks.
     * @param capabilitiesUri Target capabilities.
     * @param forceDatabaseBypass true to retrieve capabilities immediately from the server or false to use the database if possible.
     * @param capabilitiesReason Reason for which this capabilities is requested.
     */
    public native void fetchCapabilitiesList(List<URI> capabilitiesUri, boolean forceDatabaseBypass, CapabilitiesDefinitions.CapabilitiesReason capabilitiesReason);

    /**
     * Get capabilities for specific URI.
     * @param capabilitiesCallback Handler is used to return the requested URI's capabilities
     * @param capabilitiesUri Target capabilities
     */
    public native void retrieveCapabilities(CapabilitiesCallback capabilitiesCallback, URI capabilitiesUri);

    /**
     * Get capabilities for specific list of URIs.
     * @param capabilitiesListCallback Handler is used to return the requested list of URIs capabilities
     * @param capabilitiesUri Target list capabilities
     */
    public native void retrieveCapabilitiesList(CapabilitiesListCallback capabilitiesListCallback, List<URI> capabilitiesUri);

    /**
     * Get new capabilities that are RSC enabled.
     * @param capabilitiesUrisListCallback Handler is used to return the capabilities list.
     * @param since The list of capabilities that have been enabled since this date
     */
    public native void retrieveNewRSCEnabledCapabilitiesList(CapabilitiesListCallback capabilitiesUrisListCallback, Date since);

    /**
     * Retrieves the URIs whose capabilities contain the given feature.
     * @param capabilitiesUrisListCallback Handler is used to return the URIs found
     * @param filter Feature used to select the URIs
     */
    public native void retrieveUrisWithFeature(CapabilitiesUrisListCallback capabilitiesUrisListCallback, String filter);

    /**
     * Get the polling progress for a specified technology.
     * @param capabilitiesPollingProgressCallback Received progress callback
     * @param capabilitiesTech Technology used to filter the progress.
     */
    public native void loadPollingProgress(CapabilitiesPollingProgressCallback capabilitiesPollingProgressCallback, CapabilitiesDefinitions.CapabilitiesTech capabilitiesTech);

    /**
     * Starts the polling in the specified CapabilitiesTech
     * @param capabilitiesTech Technology used to start polling.
     */
    public native void runPolling(CapabilitiesDefinitions.CapabilitiesTech capabilitiesTech);

    /**
     * Stop and then start the polling with the capabilities technology
     * @param capabilitiesTech Technology used to start or stop the polling.
     */
    public native void restartPooling(CapabilitiesDefinitions.CapabilitiesTech capabilitiesTech);

    /**
     * Check the current state of the polling engine.
     * @param capabilitiesTech Technology having polling in progress
     * @return Boolean value representing if the polling is in progress
     */
    public native boolean isPollingInProgress(CapabilitiesDefinitions.CapabilitiesTech capabilitiesTech);

    /**
     * Register features to be used in capabilities
     * @param features The list of features to register
     */
    public native void registerFeatures(List<Feature> features);

    /**
     * Register feature to be used in capabilities
     * @param feature The feature to register
     */
    public native void registerFeature(Feature feature);

    /**
     * Unregister a list of features. Stop applying them to the incoming capabilities
     * @param features The list of features to unregister
     */
    public native void unregisterFeatures(List<Feature> features);

    /**
     * Unregister a feature. Stop applying them to the incoming capabilities
     * @param feature The feature to unregister
     */
    public native void unregisterFeature(Feature feature);


    /**
     * Reloads the capabilities database.
     */
    public native void reloadDatabase();

    /**
     * Subscribe to capabilities updates.
     * Capabilities will be returned only when they are received. The method subscribeCapabilitiesUpdatedEvent does not trigger the capabilities exchange.
     * @param capabilitiesUpdatedEventCallback Received callback handler.
     */
    public void subscribeCapabilitiesUpdatedEvent(EventCapabilitiesUpdatedCallback capabilitiesUpdatedEventCallback) {
        // The duplicate check and the native subscribe share one lock. A second subscribe with an
        // equal handler is therefore ignored, rather than overwriting and losing a live handle.
        synchronized (capabilitiesUpdatedEventSubscriptions) {
            if (!capabilitiesUpdatedEventSubscriptions.containsKey(capabilitiesUpdatedEventCallback)) {
                capabilitiesUpdatedEventSubscriptions.put(capabilitiesUpdatedEventCallback, jniSubscribeCapabilitiesUpdatedEvent(capabilitiesUpdatedEventCallback));
            }
        }
    }

    /**
     * Unsubscribe to capabilities updates.
     * Unsubscribing has no effect if the class was not previously subscribed.
     * @param capabilitiesUpdatedEventCallback Received callback handler.
     */
    public void unsubscribeCapabilitiesUpdatedEvent(EventCapabilitiesUpdatedCallback capabilitiesUpdatedEventCallback) {
        synchronized (capabilitiesUpdatedEventSubscriptions) {
            // A null result means the handler was not subscribed, so nothing native is released
            // and repeated calls do nothing. The release runs under the same lock as subscribe, so
            // the two cannot interleave for this map.
            Long subscription = capabilitiesUpdatedEventSubscriptions.remove(capabilitiesUpdatedEventCallback);
            if (subscription != null) {
                jniUnsubscribeCapabilitiesUpdatedEvent(subscription);
            }
        }
    }

    /**
     * Subscribe to capabilities list updates.
     * Capabilities will be returned only when they are received. The method subscribeCapabilitiesListUpdatedEvent does not trigger the capabilities exchange.
     * @param capabilitiesListUpdatedEventCallback Received callback handler.
     */
    public void subscribeCapabilitiesListUpdatedEvent(EventCapabilitiesListUpdatedCallback capabilitiesListUpdatedEventCallback) {
        synchronized (capabilitiesListUpdatedEventSubscriptions) {
            // Same rule as the single-capabilities event: one native subscription per equal
            // handler, with repeats ignored.
            if (!capabilitiesListUpdatedEventSubscriptions.containsKey(capabilitiesListUpdatedEventCallback)) {
                capabilitiesListUpdatedEventSubscriptions.put(capabilitiesListUpdatedEventCallback, jniSubscribeCapabilitiesListUpdatedEvent(capabilitiesListUpdatedEventCallback));
            }
        }
    }

    /**
     * Unsubscribe to capabilities list updates.
     * Unsubscribing has no effect if the class was not previously subscribed.
     * @param capabilitiesListUpdatedEventCallback Received callback handler.
     */
    public void unsubscribeCapabilitiesListUpdatedEvent(EventCapabilitiesListUpdatedCallback capabilitiesListUpdatedEventCallback) {
        synchronized (capabilitiesListUpdatedEventSubscriptions) {
            // Null means there is no handle to release; otherwise the handle is released before
            // the lock is let go.
            Long subscription = capabilitiesListUpdatedEventSubscriptions.remove(capabilitiesListUpdatedEventCallback);
            if (subscription != null) {
                jniUnsubscribeCapabilitiesListUpdatedEvent(subscription);
            }
        }
    }

    /**
     * Subscribe to polling status updates.
     * @param pollingProgressEventCallback Received callback handler.
     * @param tech Technology used to filter the polling progress.
     */
    public void subscribePollingProgressEvent(EventPollingProgressCallback pollingProgressEventCallback, CapabilitiesDefinitions.CapabilitiesTech tech) {
        synchronized (pollingProgressEventSubscriptions) {
            // The duplicate check is per handler and technology pair; a new technology for the
            // same handler adds another native subscription.
            if (!pollingProgressEventSubscriptions.contains(pollingProgressEventCallback, tech)) {
                pollingProgressEventSubscriptions.put(pollingProgressEventCallback, tech, jniSubscribePollingProgressEvent(pollingProgressEventCallback, tech));
            }
        }
    }

    /**
     * Unsubscribe polling status updates.
     * Unsubscribing has no effect if the class was not previously subscribed.
     * @param pollingProgressEventCallback Received callback handler.
     */
    public void unsubscribePollingProgressEvent(EventPollingProgressCallback pollingProgressEventCallback) {
        synchronized (pollingProgressEventSubscriptions) {
            // No per-technology unsubscribe exists. remove returns every handle this handler holds
            // across all technologies, and each one is released inside the lock.
            for (Long subscription : pollingProgressEventSubscriptions.remove(pollingProgressEventCallback)) {
                jniUnsubscribePollingProgressEvent(subscription);
            }
        }
    }
}
