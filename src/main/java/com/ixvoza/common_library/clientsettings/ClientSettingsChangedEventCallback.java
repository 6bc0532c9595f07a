package com.ixvoza.common_library.clientsettings;

/**
 * A callback interface to be implemented by the instances that want to be notified about RCS Client configuration change events.
 */
public interface ClientSettingsChangedEventCallback {
	/**
	 * Called when an RCS Client configuration change event occurs.
	 */
	void onConfigurationChangedEvent();
}
