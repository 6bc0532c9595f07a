/*
 * Turns the shutdown and quick-boot power-off broadcasts into a call to
 * JniPlatformService.onOSShutdown, passing 0 for a normal shutdown and 1 for quick-boot power-off.
 * The filter built in the constructor is exposed through getIntents for whoever registers this
 * receiver.
 */
package com.dortatra.wcl.sdk.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Extends broadcast receiver to process shut down notifications
 */
class ShutdownBroadcastReceiver extends BroadcastReceiver {
	private static final String ANDROID_INTENT_ACTION_SHUTDOWN =
					"android.intent.action.ACTION_SHUTDOWN";

	private static final String ANDROID_INTENT_ACTION_QUICKBOOT_POWEROFF =
					"android.intent.action.QUICKBOOT_POWEROFF";

	private IntentFilter intents = new IntentFilter();

	public ShutdownBroadcastReceiver(Context context) {
		intents.addAction(ANDROID_INTENT_ACTION_SHUTDOWN);
		intents.addAction(ANDROID_INTENT_ACTION_QUICKBOOT_POWEROFF);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Actions are compared against the same two strings placed in the filter; any other action
		// is ignored.
		if (intent.getAction().equals(ANDROID_INTENT_ACTION_SHUTDOWN)) {
			onOSShutdown(context, intent, 0);
		} else if (intent.getAction().equals(ANDROID_INTENT_ACTION_QUICKBOOT_POWEROFF)) {
			onOSShutdown(context, intent, 1);
		}
	}

	/**
	 * Only the flag reaches the native side; the context and intent are not used.
	 */
	private void onOSShutdown(Context context, Intent intent, int reboolean) {
		JniPlatformService.onOSShutdown(reboolean);
	}

	public IntentFilter getIntents() {
		return intents;
	}
}
