/*
 * Stores the slot index directly in a call-log column named by the config, shifted by an optional
 * "min" offset. Writing adds the offset and reading subtracts it.
 */
package com.dortatra.wcl.sdk.platform.device.provider.call;

import android.text.TextUtils;

import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

class CallProviderBySlotId extends CallProviderBase {
	private final String mSlotIdColumn;
	private final int mMinValue;
	private final DeviceController mDeviceController;
	
	public CallProviderBySlotId(DeviceController deviceController, HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig,
	                            Set<String> callDBColumns) throws Exception {
		super("CallProviderBySlotId");
		
		ArrayList<DeviceConfigEntry> slotIdEntryList = deviceConfig.get("/telephony/call-provider/dual-sim/db/slot-id");
		DeviceConfigEntry slotIdEntry = findValidConfigEntry(slotIdEntryList, callDBColumns);
		if (slotIdEntry == null) {
			throw new Exception("not supported");
		}
		mSlotIdColumn = slotIdEntry.get("column");
		mDeviceController = deviceController;
		
		// "min" defaults to 0. With "1", slot 0 is written as "1". A non-numeric min makes
		// parseInt throw, and construction fails.
		int min = 0;
		String minStr = slotIdEntry.get("min");
		if (minStr != null) {
			min = Integer.parseInt(minStr);
		}
		mMinValue = min;
	}
	
	@Override
	public String convertSlotIdToDBValue(int slotId) {
		// Only slots holding a hard SIM produce a value. Others give null.
		SIMSlotInfo simSlotInfo = mDeviceController.getTelephonyManager().getSIMSlotInfo(slotId);
		String value = null;
		if (simSlotInfo != null) {
			SIMSlotInfo.SIMType type = simSlotInfo.getType();
			if (type == SIMSlotInfo.SIMType.TYPE_HARD_SIM) {
				value = String.valueOf(mMinValue + slotId);
			}
		}
		return value;
	}
	
	@Override
	public Integer convertSlotIdFromDBValue(String value) {
		// Inverse of the write: with min 1, "1" gives slot 0. A non-numeric value throws
		// NumberFormatException, and no slot check is made, so a value below min gives a negative
		// slot.
		return TextUtils.isEmpty(value) ? null : Integer.valueOf(Integer.parseInt(value) - mMinValue);
	}
	
	@Override
	public final String getSlotIdDBColumnName() {
		return mSlotIdColumn;
	}
}
