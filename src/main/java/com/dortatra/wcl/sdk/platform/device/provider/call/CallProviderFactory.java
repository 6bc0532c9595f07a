/*
 * Picks the call provider for the device. Single-SIM phones get the single-SIM provider directly.
 * For multi-SIM phones it reads the call-log column names, tries the provider whose config key is
 * a full match, then tries every enum value in declaration order, returning the first one built.
 * Provider constructors signal "unsupported" by throwing, and the factory catches, logs and
 * continues.
 */
package com.dortatra.wcl.sdk.platform.device.provider.call;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;
import android.support.v4.content.ContextCompat;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class CallProviderFactory {
	private static final String	TAG	= "COMLib.CallProviderFactory";
	
	/**
	 * Declaration order is the order the fallback loop tries providers. SINGLE_SIM and NONE come
	 * last and both reach the default branch, so a multi-SIM phone whose earlier providers all
	 * fail gets the single-SIM provider.
	 */
	private enum CallProvider {
		API_22("api-22"),
		BY_SLOT_ID("slot-id"),
		BY_PHONE_ACCOUNT("phone-account"),
		BY_SUBSCRIPTION_ID("subscription-id"),
		BY_SIM_SERIAL_NUMBER("sim-serial-number"),
		SINGLE_SIM("single-sim"),
		NONE("none");
		
		private final String callProviderStr;
		
		private CallProvider(String callProviderStr) {
			this.callProviderStr = callProviderStr;
		}
		
		public String getText() {
			return this.callProviderStr;
		}
		
		/**
		 * Returns the provider for the first qualifying key in HashMap iteration order, so with
		 * several full matches the winner is not fixed. Only the four database-based providers can
		 * come back, since keyEndsWith knows no other suffixes.
		 */
		public static CallProvider getCallProviderFullMatch(HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig) {
			CallProvider cp = NONE;
			if (deviceConfig != null) {
				for (String key : deviceConfig.keySet()) {
					if (key.startsWith("/telephony/call-provider/dual-sim/db/")) {
						ArrayList<DeviceConfigEntry> value = deviceConfig.get(key);
						if (!value.isEmpty()) {
							cp = keyEndsWith(key);
							if (cp != NONE && value.get(0).isFullMatch()) {
								return cp;
							}
						}
					}
				}
			}
			return NONE;
		}
		
		/**
		 * The phone-account suffix maps to NONE below Android M, so a full match there is ignored
		 * on older devices.
		 */
		private static CallProvider keyEndsWith(String key) {
			CallProvider cp = NONE;
			if (key.endsWith(BY_SLOT_ID.getText())) {
				cp = BY_SLOT_ID;
			} else if (key.endsWith(BY_PHONE_ACCOUNT.getText())) {
				cp = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? BY_PHONE_ACCOUNT : NONE;
			} else if (key.endsWith(BY_SUBSCRIPTION_ID.getText())) {
				cp = BY_SUBSCRIPTION_ID;
			} else if (key.endsWith(BY_SIM_SERIAL_NUMBER.getText())) {
				cp = BY_SIM_SERIAL_NUMBER;
			}
			return cp;
		}
	}
	
	private static CallProviderBase createCallProvider(CallProvider callProvider, DeviceController deviceController,
			HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig, Set<String> callDBColumns) throws Exception {
		CallProviderBase cp = null;
		switch (callProvider) {
		case API_22:
			cp = new CallProviderAPI22(deviceController, deviceConfig);
			break;
		case BY_SLOT_ID:
			cp = new CallProviderBySlotId(deviceController, deviceConfig, callDBColumns);
			break;
		// Below M this leaves cp null, which the loop treats as "not loaded" and skips.
		case BY_PHONE_ACCOUNT:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				cp = new CallProviderByPhoneAccount(deviceConfig, callDBColumns);
			}
			break;
		case BY_SUBSCRIPTION_ID:
			cp = new CallProviderBySubscriptionId(deviceController, deviceConfig, callDBColumns);
			break;
		case BY_SIM_SERIAL_NUMBER:
			cp = new CallProviderBySIMSerialNumber(deviceController, deviceConfig, callDBColumns);
			break;
		// Covers both SINGLE_SIM and NONE.
		default:
			cp = new CallProviderSingleSIM();
			break;
		
		}
		return cp;
	}
	
	public static CallProviderBase newCallProvider(Context context, DeviceController deviceController,
			HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig, boolean isMultiSimPhone) {
		CallProviderBase cp = null;
		
		if (isMultiSimPhone) {
			Set<String> callDBColumns = getCallDBColumns(context);
			// first, try to find a full config match between the multi-sim phone and the multi-sim API
			CallProvider fullMatch = CallProvider.getCallProviderFullMatch(deviceConfig);
			// A failed full-match provider is only logged at info level. The loop below may then
			// try the same provider again.
			if (fullMatch != CallProvider.NONE) {
				try {
					cp = createCallProvider(fullMatch, deviceController, deviceConfig, callDBColumns);
					return cp;
				} catch (Throwable t) {
					ReportManagerAPI.info(TAG, "failed to load " + fullMatch + ": " + t.getMessage());
				}
			}
			
			// if there's no full match, or the full match failed,
			// enumerate all the providers in declaration order and stop at the first one that works.
			for (CallProvider callProvider : CallProvider.values()) {
				// Each failure is logged at debug level and the loop continues with the next
				// value.
				try {
					cp = createCallProvider(callProvider, deviceController, deviceConfig, callDBColumns);
					if (cp != null) {
						ReportManagerAPI.info(TAG, "loaded " + callProvider);
						return cp;
					}
				} catch (Throwable t) {
					ReportManagerAPI.debug(TAG, "failed to load " + callProvider + ": " + t.getMessage());
				}
			}
		} else {
			cp = new CallProviderSingleSIM();
			ReportManagerAPI.info(TAG, "loaded " + CallProvider.SINGLE_SIM);
			return cp;
		}
		
		// Reached only when no provider in the loop was returned.
		return cp;
	}
	
	private static Set<String> getCallDBColumns(Context context) {
		Set<String> callDBColumns = new HashSet<String>();
		// Without READ_CALL_LOG the set stays empty, so every column-based provider finds no
		// column and throws.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
			Cursor c = null;
			try {
				// The selection "0 <> 0" matches no rows, so the query returns only the column
				// names.
				c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, "0 <> 0", null, null);
				Collections.addAll(callDBColumns, c.getColumnNames());
			} catch (Exception e) {
				ReportManagerAPI.error(TAG, "Failed to get DB column names", e);
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return callDBColumns;
	}
	
	/**
	 * Private so the class is used only through its static methods.
	 */
	private CallProviderFactory() {}
}
