/*
 * Bridges native configuration notifications to Java callbacks. Each subscribe method registers a
 * callback with native code once and keeps the returned long reference in a static map keyed by
 * that callback. The matching unsubscribe method removes the map entry and passes the same
 * reference back to native code. Each map is locked on itself, so subscribe and unsubscribe calls
 * for the same event type run one at a time. loadConfig is a separate native call that takes a
 * ConfigLoadedCallback.
 */
package com.dortatra.wcl;

import java.util.HashMap;

/**
 * Configuration control API.
 */
public class ConfigAPI {
	
	public static interface ConfigChangedEventCallback {
		/**
		 * callback
		 * @param config - reference to new configuration
		 * @param forcedUpdate - true if the configurational aspects taking place are a part of a force udpdate (ex: si_config_fetch())
		 */
		public void onConfigChangedEvent(Configuration config, boolean forcedUpdate);
	}

	public static interface UtilsConfigurationChangedEventCallback {
		/**
		 * callback
		 * @param utilsConfiguration - reference to new utils configuration
		 */
		public void onUtilsConfigurationChangedEvent(UtilsConfiguration utilsConfiguration);
	}
	
	public static interface ConfigLoadedCallback {
		/**
		 * Callback
		 * @param config reference to the new config object
		 */
		public void onConfigLoaded(Configuration config);
	}
	
	
	/**
	 * Maps each subscribed callback to the reference returned by its native subscription; keys
	 * match by the callback's equals and hashCode.
	 */
	private static HashMap<ConfigChangedEventCallback, Long> configChangedEventSubscriptions = new HashMap<ConfigChangedEventCallback, Long>();
	private static HashMap<UtilsConfigurationChangedEventCallback, Long> utilsConfigurationChangedEventSubscriptions = new HashMap<UtilsConfigurationChangedEventCallback, Long>();



	public static void subscribeConfigChangedEvent(ConfigChangedEventCallback cb) {
		synchronized(configChangedEventSubscriptions) {
			// A repeated subscribe does nothing, so a callback has at most one native subscription
			// and its stored reference is never overwritten and lost for unsubscribing.
			if (configChangedEventSubscriptions.containsKey(cb) == false) {
				configChangedEventSubscriptions.put(cb, jniSubscribeConfigChangedEvent(cb));
			}
		}
	}


	public static void subscribeUtilsConfigurationChangedEvent(UtilsConfigurationChangedEventCallback cb) {
		synchronized(utilsConfigurationChangedEventSubscriptions) {
			if (utilsConfigurationChangedEventSubscriptions.containsKey(cb) == false) {
				utilsConfigurationChangedEventSubscriptions.put(cb, jniSubscribeUtilsConfigurationChangedEvent(cb));
			}
		}
	}


	public static void unsubscribeConfigChangedEvent(ConfigChangedEventCallback cb) {
		synchronized (configChangedEventSubscriptions) {
			// remove returns null when cb was never subscribed or was already removed, and then no
			// native call is made.
			Long ref = configChangedEventSubscriptions.remove(cb);
			if(ref != null) {
				jniUnsubscribeConfigChangedEvent(ref);
			}
		}
	}


	public static void unsubscribeUtilsConfigurationChangedEvent(UtilsConfigurationChangedEventCallback cb) {
		synchronized (utilsConfigurationChangedEventSubscriptions) {
			Long ref = utilsConfigurationChangedEventSubscriptions.remove(cb);
			if(ref != null) {
				jniUnsubscribeUtilsConfigurationChangedEvent(ref);
			}
		}
	}





	/**
	 * get_config
	 * @param callback
	 */
	public native static void loadConfig(ConfigLoadedCallback callback);

	/**
	 * The returned reference is what unsubscribeConfigChangedEvent later passes to
	 * jniUnsubscribeConfigChangedEvent.
	 */
	public native static long jniSubscribeConfigChangedEvent(ConfigChangedEventCallback callback);

	public native static void jniUnsubscribeConfigChangedEvent(long subscriptionRef);

	public native static long jniSubscribeUtilsConfigurationChangedEvent(UtilsConfigurationChangedEventCallback callback);

	public native static void jniUnsubscribeUtilsConfigurationChangedEvent(long subscriptionRef);
}
