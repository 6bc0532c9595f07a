/*
 * Forwards screen-on and screen-off broadcasts to the owning PlatformService as a true or false
 * screen state. No events arrive until registerReceiver has been called, and unregisterReceiver
 * stops them; both go through COMLibApp rather than a Context.
 */
package com.dortatra.wcl.sdk.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.util.ObjectPrinter;

public class ScreenBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "ScreenBroadcastReceiver";

	private final PlatformService mService;

	ScreenBroadcastReceiver(PlatformService serviceRef) {
		mService = serviceRef;
	}

	public void registerReceiver() {
		final IntentFilter screenIntentFilter = new IntentFilter();
		screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);

		// Registration goes through the application wrapper, and unregisterReceiver removes it
		// through the same wrapper.
		COMLibApp.register(this, screenIntentFilter);
	}

	public void unregisterReceiver() {
		COMLibApp.unregister(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		ReportManagerAPI.trace(TAG, "onReceive | intent=" + ObjectPrinter.toString(intent));
		// A null service or intent is ignored, and any action other than the two in the filter
		// produces no callback.
		if (mService != null && intent != null) {
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				mService.onScreenStateChanged(true);
			} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				mService.onScreenStateChanged(false);
			}

		}
	}
}
