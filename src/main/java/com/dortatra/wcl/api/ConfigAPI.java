/*
 * Loads the configuration and manages configuration event subscriptions through native methods on
 * an instance created with a COMLib handle; loadConfig hands the Configuration to a callback,
 * while each subscribe method returns an EventSubscription that is later passed to unsubscribe.
 */
package com.dortatra.wcl.api;

import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.EventSubscription;

public class ConfigAPI {
	
	private COMLib m_comlib;

	ConfigAPI(COMLib comlib) {
		m_comlib = comlib;
	}

	/**
	 * Receives the configuration once it has been loaded.
	 */
	public interface ConfigLoadedCallback {
		void onConfigLoaded(Configuration config);
	}
	
	public native void loadConfig(ConfigLoadedCallback callback);

	/**
	 * Notified when post-configuration is done.
	 */
	public interface PostConfigDoneEventCallback {
		void onPostConfigDone(Configuration config, boolean bSuccess);
	}

	public native EventSubscription subscribePostConfigDoneEvent(PostConfigDoneEventCallback callback);

	/**
	 * Notified when the configuration has changed.
	 */
	public interface ConfigChangedEventCallback {
		void onConfigChangedEvent(Configuration config, boolean bChangeIsLocal);
	}

	public native EventSubscription subscribeConfigChangedEvent(ConfigChangedEventCallback callback);

	/**
	 * Ends the subscription given by an EventSubscription returned from either subscribe method
	 * above.
	 */
	public native void unsubscribe(EventSubscription eventSubscription);

}
