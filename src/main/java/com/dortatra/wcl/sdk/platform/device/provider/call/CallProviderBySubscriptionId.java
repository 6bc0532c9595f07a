/*
 * Identifies a call's SIM by the subscription id stored in a call-log column named by the config.
 * Slot-to-subscription mapping goes through the device controller's subscription manager. Unlike
 * the API 22 provider, the column name comes from the config instead of being fixed.
 */
package com.dortatra.wcl.sdk.platform.device.provider.call;

import android.telephony.SubscriptionManager;
import android.text.TextUtils;

import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

class CallProviderBySubscriptionId extends CallProviderBase {
	private final String mSubscriptionIdColumn;
	private final DeviceController mDeviceController;
	
	public CallProviderBySubscriptionId(DeviceController deviceController, HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig,
	                                    Set<String> callDBColumns) throws Exception {
		super("CallProviderBySubscriptionId");
		
		// Without an entry naming an existing call-log column, construction throws and the factory
		// moves on.
		ArrayList<DeviceConfigEntry> subscriptionIdEntryList = deviceConfig.get("/telephony/call-provider/dual-sim/db/subscription-id");
		DeviceConfigEntry subscriptionIdEntry = findValidConfigEntry(subscriptionIdEntryList, callDBColumns);
		if (subscriptionIdEntry == null) {
			throw new Exception("not supported");
		}
		mSubscriptionIdColumn = subscriptionIdEntry.get("column");
		mDeviceController = deviceController;
	}
	
	@Override
	public String convertSlotIdToDBValue(int slotId) {
		// A slot without a subscription gives the invalid id, which is returned as null.
		int subscriptionId = mDeviceController.getSubscriptionManager().getSubscriptionId(slotId);
		String value = null;
		if (subscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
			value = String.valueOf(subscriptionId);
		}
		return value;
	}
	
	@Override
	public Integer convertSlotIdFromDBValue(String value) {
		Integer slotId = null;
		if (!TextUtils.isEmpty(value)) {
			// A non-numeric value throws NumberFormatException to the caller; it is not caught
			// here.
			int subscriptionId = Integer.parseInt(value);
			if (subscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
				// If subscription 5 is in slot 0, the result is 0. A return of -1 means the
				// subscription has no slot, and null is returned.
				int simSlotId = mDeviceController.getSubscriptionManager().getSlotId(subscriptionId);
				if (simSlotId != -1) {
					slotId = simSlotId;
				}
			}
		}
		return slotId;
	}
	
	@Override
	public final String getSlotIdDBColumnName() {
		return mSubscriptionIdColumn;
	}
}
