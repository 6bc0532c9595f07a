/*
 * Tracks whether call and SMS sync are running for the first time, and stores each kind's
 * last-sync timestamp in COMLibPreferences under a key that UserDatabaseUtils may suffix per user.
 * Whichever query runs first loads the first-time flags once per process, and after that only the
 * setters clear them.
 */
package com.dortatra.wcl.sdk.sync;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.util.COMLibPreferences;

public class NativeSyncUtils {
	private static Object sLocker = new Object();
	/**
	 * Stays true until either query runs, so stored timestamps are read at most once; later
	 * preference changes reach the flags only through the setters.
	 */
	private static boolean sFirstCheck = true;
	private static boolean sFirstSyncSMS = false;
	private static boolean sFirstSyncCall = false;

	public static boolean isFirtsTimeSyncCall() {
		synchronized (sLocker) {
			if (!sFirstCheck) {
				return sFirstSyncCall;
			} else {
				sFirstCheck = false;
				updatePreferences();
				return sFirstSyncCall;
			}
		}		
	}

	public static boolean isFirtsTimeSyncSMS() {	
		synchronized (sLocker) {
			if (!sFirstCheck) {
				return sFirstSyncSMS;
			} else {
				sFirstCheck = false;
				updatePreferences();
				return sFirstSyncSMS;
			}
		}	
	}

	public static long getLastSyncCall() {			
		String key = UserDatabaseUtils.getUserDatabaseWithSuffix("call_last_synch");
		return COMLibPreferences.getLong(COMLib.getContext(), key, 0);
	}

	public static long getLastSyncSMS() {			
		String key = UserDatabaseUtils.getUserDatabaseWithSuffix("sms_last_synch");
		return COMLibPreferences.getLong(COMLib.getContext(), key, 0);
	}

	public static void setLastSyncCall(long lastSync) {			
		String key = UserDatabaseUtils.getUserDatabaseWithSuffix("call_last_synch");
		COMLibPreferences.putLong(COMLib.getContext(), key, lastSync);
		synchronized (sLocker) {
			// A zero or negative value is stored but leaves the flag set; for example,
			// setLastSyncCall(0) keeps a first-time call sync pending.
			if ((lastSync > 0) && sFirstSyncCall) {
				sFirstSyncCall = false;
			}
		}
	}

	public static void setLastSyncSMS(long lastSync) {			
		String key = UserDatabaseUtils.getUserDatabaseWithSuffix("sms_last_synch");
		COMLibPreferences.putLong(COMLib.getContext(), key, lastSync);	
		synchronized (sLocker) {
			if ((lastSync > 0) && sFirstSyncSMS) {
				sFirstSyncSMS = false;
			}
		}
	}

	// Called in mutex (sLocker)
	private static void updatePreferences() {
		String key = UserDatabaseUtils.getUserDatabaseWithSuffix("sms_last_synch");
		long lastSyncSMS = COMLibPreferences.getLong(COMLib.getContext(), key, 0);
		key = UserDatabaseUtils.getUserDatabaseWithSuffix("call_last_synch");
		long lastSyncCALL = COMLibPreferences.getLong(COMLib.getContext(), key, 0);

		// Both flags become true only when neither kind has synced; a stored SMS value of 0 with a
		// call value of 500 leaves both false.
		if (lastSyncSMS == 0 && lastSyncCALL == 0) {
			sFirstSyncCall = true;
			sFirstSyncSMS = true;
		}
	}
}
