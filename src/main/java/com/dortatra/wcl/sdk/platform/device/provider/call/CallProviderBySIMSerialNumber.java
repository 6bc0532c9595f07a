/*
 * Identifies a call's SIM by the SIM serial number stored in a call-log column named by the
 * config. Both directions go through the device controller's telephony manager.
 */
package com.dortatra.wcl.sdk.platform.device.provider.call;

import android.text.TextUtils;

import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

class CallProviderBySIMSerialNumber extends CallProviderBase {
	private final String mSIMSerialNumberColumn;
	private final DeviceController mDeviceController;
	
	public CallProviderBySIMSerialNumber(DeviceController deviceController, HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig,
	                                     Set<String> callDBColumns) throws Exception {
		super("CallProviderBySIMSerialNumber");
		
		// If no entry names an existing call-log column, construction fails with "not supported"
		// and the factory moves on.
		ArrayList<DeviceConfigEntry> slotIdEntryList = deviceConfig.get("/telephony/call-provider/dual-sim/db/sim-serial-number");
		DeviceConfigEntry simSerialNumberEntry = findValidConfigEntry(slotIdEntryList, callDBColumns);
		if (simSerialNumberEntry == null) {
			throw new Exception("not supported");
		}
		mSIMSerialNumberColumn = simSerialNumberEntry.get("column");
		mDeviceController = deviceController;
	}
	
	@Override
	public String convertSlotIdToDBValue(int slotId) {
		// Only hard SIMs yield a serial. Other SIM types, or a slot without info, give null, so
		// those calls get no value.
		SIMSlotInfo simSlotInfo = mDeviceController.getTelephonyManager().getSIMSlotInfo(slotId);
		String serialNumber = null;
		if (simSlotInfo != null) {
			SIMSlotInfo.SIMType type = simSlotInfo.getType();
			if (type == SIMSlotInfo.SIMType.TYPE_HARD_SIM) {
				serialNumber = mDeviceController.getTelephonyManager().getSIMSerialNumber(slotId);
			}
		}
		return serialNumber;
	}
	
	@Override
	public Integer convertSlotIdFromDBValue(String value) {
		Integer slotId = null;
		// Empty or null values skip the lookup. A lookup result of -1 means no slot holds that
		// serial, and null is returned.
		if (!TextUtils.isEmpty(value)) {
			int simSlotId = mDeviceController.getTelephonyManager().getSlotIdBySIMSerialNumber(value);
			if (simSlotId != -1) {
				slotId = simSlotId;
			}
		}
		return slotId;
	}
	
	@Override
	public final String getSlotIdDBColumnName() {
		return mSIMSerialNumberColumn;
	}
}
