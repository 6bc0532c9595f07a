package com.dortatra.wcl.api;

import com.dortatra.wcl.EventSubscription;

/**
 * Reads core settings by integer ID and reports changes to them. No value is kept on the Java
 * side, so every read goes through native code.
 */
public class CoreSettingsAPI {

	/**
	 * Assigned only in the constructor.
	 */
	private COMLibCore mCore;

	/**
	 * Creates a new instance of the CoreSettingsAPI.
	 *
	 * @param comlibCore
	 *            reference to the one and only COMLibCore
	 */
	CoreSettingsAPI(COMLibCore comlibCore) {
		mCore = comlibCore;
	}

	/**
	 * Gets a specific core setting and returns it as a String.
	 *
	 * @param coreSettingId
	 *            ID of the setting can be defined in
	 *            {@link com.dortatra.wcl.CoreDefinitions.CoreSetting CoreSetting}
	 *            namespace
	 * @return the value of the setting requested as a String
	 */
	native public String getStringValue(int coreSettingId);

	/**
	 * Gets a specific core setting and returns it as a String.
	 *
	 * @param coreSettingId
	 *            ID of the setting can be defined in
	 *            {@link com.dortatra.wcl.CoreDefinitions.CoreSetting CoreSetting}
	 *            namespace
	 * @param defaultValue
	 *            default value to be returned if the setting requested is not configured
	 * @return the value of the setting requested as a String
	 */
	native public String getStringValue(int coreSettingId, String defaultValue);

	/**
	 * Gets a specific core setting and returns it as a boolean.
	 *
	 * @param coreSettingId
	 *            ID of the setting can be defined in
	 *            {@link com.dortatra.wcl.CoreDefinitions.CoreSetting CoreSetting}
	 *            namespace
	 * @return the value of the setting requested as a Boolean
	 */
	native public boolean getBooleanValue(int coreSettingId);

	/**
	 * Gets a specific core setting and returns it as a boolean.
	 *
	 * @param coreSettingId
	 *            ID of the setting can be defined in
	 *            {@link com.dortatra.wcl.CoreDefinitions.CoreSetting CoreSetting}
	 *            namespace
	 * @return the value of the setting requested as a Boolean
	 */
	native public boolean getBooleanValue(int coreSettingId, String defaultValue);

	/**
	 * Callback called when a setting which the application subscribed to has
	 * its value changed.
	 */
	public interface CoreSettingChangedCallback {
		/**
		 * Event fired when a core setting has its value changed.
		 *
		 * @param coreSettingId
		 *            identifier of the core setting which was changed
		 * @param value
		 *            value of the core setting
		 */
		public void onCoreSettingChanged(int coreSettingId, String value);
	}

	/**
	 * This event is fired when a core setting related to a subject has its
	 * value changed (or it's created if it wasn't defined before)
	 *
	 * @param coreSettingId
	 *            id of the core setting which changed
	 * @return EventSubscription
	 */
	public EventSubscription subscribeCoreSettingChanged(CoreSettingChangedCallback cb, int coreSettingId) {
		// The overload without a subject forwards null for it. Callers that want to scope a
		// subscription to a subject use the three-argument form.
		return subscribeCoreSettingChanged(cb, coreSettingId, null);
	}

	/**
	 * The native form takes an optional subject that this class passes through unchanged.
	 */
	native public EventSubscription subscribeCoreSettingChanged(CoreSettingChangedCallback cb, int coreSettingId,
			String subject);

	/**
	 * Unsubscribe to a previously subscribed event
	 *
	 * @param subscription
	 *            An EventSubscription object that was previously returned by a call to one of the subscribeEvent... method
	 */
	native public void unsubscribe(EventSubscription subscription);
}
