package com.dortatra.wcl;

import com.dortatra.wcl.util.FilteredEventCallbackCollection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class exposes the blacklist related api
 */
public class BlacklistAPI {

    /*
     * Blacklist
     */

    /**
     * Callback notified when the blacklist changes
     */
    public interface BlacklistChangedEventCallback {
        /**
         * Specifies which identities were (un)blacklisted
         * @param identity the identity
         * @param tags the current tags applied in the specified identity
         * @param mask the impacted tags
         */
        public abstract void onBlacklistChangedEvent(URI identity, long tags, long mask);
    }

    /**
     * @return a map between the blacklisted identities and the blacklist flags used
     */
    public static native Map<URI, Long> getBlacklist();

    /*
     * Blacklist Events API
     */
    private static HashMap<BlacklistChangedEventCallback,Long> blacklistChangedEventSubscriptions = new HashMap<BlacklistChangedEventCallback,Long>();

    /**
     * Adds a blacklist changed event subscription
     */
    public static void subscribeBlacklistChangedEvent(BlacklistChangedEventCallback cb) {

        // The check and the put share one lock, so a callback is registered with native code only
        // once. Repeat subscriptions are no-ops, and a single unsubscribe undoes the registration.
        // Lookup uses the callback's equals and hashCode.
        synchronized (blacklistChangedEventSubscriptions) {
            if (!blacklistChangedEventSubscriptions.containsKey(cb)) {
                // The handle returned by native code is the only way to cancel this registration
                // later, so it is kept per callback.
                blacklistChangedEventSubscriptions.put(cb, jniSubscribeBlacklistChangedEvent(cb));
            }
        }
    }
    /**
     * Returns the native handle that jniUnsubscribeBlacklistChangedEvent expects.
     */
    private static native long jniSubscribeBlacklistChangedEvent(BlacklistChangedEventCallback cb);

    /**
     * Removes a blacklist changed event subscription
     */
    public static void unsubscribeBlacklistChangedEvent(BlacklistChangedEventCallback cb) {

        synchronized (blacklistChangedEventSubscriptions) {
            // Removing under the lock means a concurrent unsubscribe cannot release the same
            // native handle twice. An unknown callback yields null and makes no native call.
            Long ref = blacklistChangedEventSubscriptions.remove(cb);
            if (ref != null) {
                jniUnsubscribeBlacklistChangedEvent(ref);
            }
        }
    }
    private static native void jniUnsubscribeBlacklistChangedEvent(long ref);

    /**
     * Keyed by callback and identity together. One callback may watch several identities, each
     * with its own native handle.
     */
    private static FilteredEventCallbackCollection<BlacklistChangedEventCallback, URI, Void> blacklistChangedEventFilteredSubscriptions = new FilteredEventCallbackCollection<BlacklistChangedEventCallback, URI, Void>();

    /**
     * Adds a blacklist changed event subscription filtered by identity
     */
    public static void subscribeBlacklistChangedFilteredEvent(BlacklistChangedEventCallback cb, URI identity) {

        synchronized (blacklistChangedEventFilteredSubscriptions) {
            // Only the exact callback and identity pair is checked. The same callback with another
            // identity gets a separate native registration.
            if (!blacklistChangedEventFilteredSubscriptions.contains(cb, identity)) {
                blacklistChangedEventFilteredSubscriptions.put(cb, identity, jniSubscribeBlacklistChangedFilteredEvent(cb, identity));
            }
        }
    }
    private static native long jniSubscribeBlacklistChangedFilteredEvent(BlacklistChangedEventCallback cb, URI identity);

    /**
     * Removes a blacklist changed event subscription filtered by identity
     */
    public static void unsubscribeBlacklistChangedFilteredEvent(BlacklistChangedEventCallback cb) {

        synchronized (blacklistChangedEventFilteredSubscriptions) {
            // Drops every identity filter held by this callback at once. There is no way to remove
            // just one identity.
            List<Long> refs = blacklistChangedEventFilteredSubscriptions.remove(cb);
            for (Long ref : refs) {
                jniUnsubscribeBlacklistChangedFilteredEvent(ref);
            }
        }
    }
    private static native void jniUnsubscribeBlacklistChangedFilteredEvent(long ref);

    /*
     * Blacklist Methods
     */
    /**
     * @return the blacklist flags for the specified identity
     */
    public static native long getBlacklistMask(URI identity);

    /**
     * @return whether the specified identity is blacklisted
     */
    public static native boolean isBlackListed(URI identity, long tags);

    /**
     * Used by the add, remove and set WithCallback variants to report the identity, whether the
     * operation succeeded, and the tags and mask.
     */
    public interface BlacklistOperationCallback {
        /**
         * A callback for the sync or async threading versions of the blacklist api
         */
        public void onBlacklistOperation(URI identity, boolean success, long tags, long mask);
    }

    /**
     * Adds all the specified tags to the existing list of blacklisted tags
     */
    public static native void addToBlacklist(URI identity, long tags);

    /**
     * Adds all the specified tags to the existing list of blacklisted tags
     */
    public static native void addToBlacklistWithCallback(BlacklistOperationCallback cb, URI identity, long tags);

    /**
     * Removes all the specified tags from the existing list of blacklisted tags
     */
    public static native void removeFromBlacklist(URI identity, long tags);

    /**
     * Removes all the specified tags from the existing list of blacklisted tags
     */
    public static native void removeFromBlacklistWithCallback(BlacklistOperationCallback cb, URI identity, long tags);

    /**
     * Sets the specified tags to replace the current list of blacklisted tags
     */
    public static native void setBlacklistTags(URI identity, long tags);

    /**
     * Sets the specified tags to replace the current list of blacklisted tags
     */
    public static native void setBlacklistTagsWithCallback(BlacklistOperationCallback cb, URI identity, long tags);
}
