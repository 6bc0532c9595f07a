/*
 * Maps SIM slot numbers to and from the value kept in the call log's "subscription_id" column,
 * using the device controller's subscription manager in both directions. The constructor throws
 * when the first entry under any dual-sim database config key is a full match. In that case the
 * factory's enumeration, which tries this provider first, moves on to the other providers.
 */
package com.dortatra.wcl.sdk.platform.device.provider.call;

import android.annotation.TargetApi;
import android.telephony.SubscriptionManager;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(22)
class CallProviderAPI22 extends CallProviderBase {
	private final DeviceController mDeviceController;
	
	public CallProviderAPI22(DeviceController deviceController, HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig) throws Exception {
		super("CallProviderAPI22");
		
		// The check runs before the controller is stored, so a rejected config never yields an
		// instance.
		for (String key : deviceConfig.keySet()) {
			if (key.startsWith("/telephony/call-provider/dual-sim/db/")) {
				ArrayList<DeviceConfigEntry> value = deviceConfig.get(key);
				if (!value.isEmpty() && value.get(0).isFullMatch()) {
					throw new Exception("not available");
				}
			}
		}
		
		mDeviceController = deviceController;
	}
	
	@Override
	public Integer convertSlotIdFromDBValue(String value) {
		// Null is returned when the value is not a number, when it equals the invalid subscription
		// id, or when no slot holds the subscription.
		Integer slotId = null;
		int subscriptionId;
		try {
			subscriptionId = Integer.parseInt(value);
			if (subscriptionId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
				return slotId;
			}
		} catch (NumberFormatException e) {
			// Unparseable values are logged and give null rather than throwing. The
			// subscription-id provider lets the exception escape instead.
			ReportManagerAPI.warn(mTag, "unable to convert slot id value: " + value + " -- " + e.getMessage());
			return slotId;
		}
		// If subscription "3" is in slot 1, the result is 1. A return of -1 means no slot, so the
		// result stays null.
		int slot = mDeviceController.getSubscriptionManager().getSlotId(subscriptionId);
		if (slot != -1) {
			slotId = slot;
		}
		return slotId;
	}
	
	@Override
	public String convertSlotIdToDBValue(int slotId) {
		// A slot with no subscription gives the invalid id, which becomes null instead of a stored
		// string.
		int subscriptionId = mDeviceController.getSubscriptionManager().getSubscriptionId(slotId);
		String converted = null;
		if (subscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
			converted = Integer.toString(subscriptionId);
		}
		return converted;
	}
	
	@Override
	public String getSlotIdDBColumnName() {
		return "subscription_id";
	}
}
