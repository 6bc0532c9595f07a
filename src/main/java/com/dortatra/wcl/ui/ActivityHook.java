/*
 * Tracks app state across activities as 0 before any call, 1 after a pause and 2 after a resume.
 * PlatformService is told only when the state actually changes. Once enableEvents has been called,
 * the SMS, MMS and call sync modules get foreground events on every call, even when the state is
 * unchanged.
 */
package com.dortatra.wcl.ui;

import com.dortatra.wcl.sdk.mms.module.MmsModule;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.sms.SMSModule;
import com.dortatra.wcl.sdk.sync.CallSyncManager;

public class ActivityHook {

	private static final Object sLocker = new Object();

	private static boolean sEnableEvents = false;

	private static int sAppState = 0;

	/**
	 * Method invoked on an activity pause.
	 */
	public static void onPause() {
		boolean newState = false;
		// Only the caller that changes the state gets newState, so each change is reported once,
		// outside the lock.
		synchronized (sLocker) {
			if (sAppState != 1) {
				sAppState = 1;
				newState = true;
			}
		}
		if (newState) {
			PlatformService.getInstance().appStateChanged(1);
		}

		if (sEnableEvents) {
			SMSModule.onLeaveForeground();
			MmsModule.onLeaveForeground();
			CallSyncManager.onLeaveForeground();
		}
	}

	/**
	 * Method invoked on an activity resume.
	 */
	public static void onResume() {
		boolean newState = false;
		synchronized (sLocker) {
			if (sAppState != 2) {
				sAppState = 2;
				newState = true;
			}
		}
		if (newState) {
			PlatformService.getInstance().appStateChanged(2);
		}

		if (sEnableEvents) {
			SMSModule.onEnterForeground();
			MmsModule.onEnterForeground();
			CallSyncManager.onEnterForeground();
		}
	}

	/**
	 * Method to enable SDK events
	 */
	public static void enableEvents() {
		sEnableEvents = true;
	}

}
