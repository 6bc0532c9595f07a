/*
 * Maps SMS rows to SIM slots through a configured column that holds the slot index shifted by a
 * minimum value. The constructor throws unless the slot-id config names a column present in the
 * SMS table, which makes the factory move on to its next provider.
 */
package com.dortatra.wcl.sdk.platform.device.provider.sms;

import android.text.TextUtils;

import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * ISMSProvider that stores the SIM slot index, offset by the configured minimum value.
 */
class SMSProviderBySlotId extends SMSProviderBase {

    private final DeviceController mDeviceController;
    private final String mSlotIdColumn;
    private final int mMinValue;

    public SMSProviderBySlotId(DeviceController deviceController, HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig, Set<String> smsColumns) throws Exception {
        super("SMSProviderBySlotId", deviceController, deviceConfig, "/telephony/sms-provider/dual-sim/db/slot-id");
        DeviceConfigEntry slotIdEntry = findValidConfigEntry(deviceConfig.get("/telephony/sms-provider/dual-sim/db/slot-id"), smsColumns);
        if (slotIdEntry == null) {
            throw new Exception("not supported");
        }
        mSlotIdColumn = slotIdEntry.get("column");
        mDeviceController = deviceController;
        // Optional "min" attribute, 0 when absent; a non-numeric value throws
        // NumberFormatException out of the constructor.
        String minValue = slotIdEntry.get("min");
        if (minValue != null) {
            mMinValue = Integer.parseInt(minValue);
        } else {
            mMinValue = 0;
        }
    }

    @Override
    public final String getSlotIdDBColumnName() {
        return mSlotIdColumn;
    }

    /**
     * Subtracts the minimum: with min 1, stored "2" gives slot 1; null or empty gives null, while
     * non-numeric text throws.
     */
    @Override
    public Integer convertSlotIdFromDBValue(String value) {
        return TextUtils.isEmpty(value) ? null : Integer.valueOf(Integer.parseInt(value) - mMinValue);
    }

    /**
     * Written only for hard SIMs: with min 1, slot 0 gives "1"; other SIM types or an unknown slot
     * give null.
     */
    @Override
    public String convertSlotIdToDBValue(int slotId) {
        SIMSlotInfo simSlotInfo = mDeviceController.getTelephonyManager().getSIMSlotInfo(slotId);
        return simSlotInfo != null && simSlotInfo.getType() == SIMSlotInfo.SIMType.TYPE_HARD_SIM ? String.valueOf(mMinValue + slotId) : null;
    }

}
