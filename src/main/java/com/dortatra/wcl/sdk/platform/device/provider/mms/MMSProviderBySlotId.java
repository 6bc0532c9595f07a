package com.dortatra.wcl.sdk.platform.device.provider.mms;

import android.text.TextUtils;

import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Implementation of {@link IMMSProvider} that relies on SIM slot ID to map a MMS to a
 * SIM card.
 */
class MMSProviderBySlotId extends MMSProviderBase {


    /**
     * The database column name to use to store the slot ID.
     */
    private final String mSlotIdColumn;

    /**
     * The minimum value for the slot ID contained in the MMS record.
     */
    private final int mMinValue;

    /**
     * The device controller instance.
     */
    private final DeviceController mDeviceController;

    /**
     * Constructor.
     * @param deviceController the device controller
     * @param deviceConfig the complete device configuration
     * @param mmsColumns the list of MMS database columns
     * @throws Exception if the device configuration does not support this class
     */
    public MMSProviderBySlotId(DeviceController deviceController,
            HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig, Set<String> mmsColumns) throws Exception {
        super("MMSProviderBySlotId", deviceController);

        // This fails when the slot-id key is missing or none of its columns exists in the MMS
        // table, and the factory then tries the next scheme.
        DeviceConfigEntry entry = findValidConfigEntry(
                deviceConfig.get("/telephony/mms-provider/dual-sim/db/slot-id"),
                mmsColumns);

        mSlotIdColumn = entry.get("column");

        // "min" offsets the stored value. With min 1, slot 0 is stored as "1" and slot 1 as "2".
        // Without it the offset is 0. A non-numeric min makes parseInt throw, which rejects this
        // provider.
        String minValueStr = entry.get("min");
        if (minValueStr != null) {
            mMinValue = Integer.parseInt(minValueStr);
        }
        else {
            mMinValue = 0;
        }

        mDeviceController = deviceController;
    }

    @Override
    public String convertSlotIdToDBValue(int slotId) {
        SIMSlotInfo info = mDeviceController.getTelephonyManager().getSIMSlotInfo(slotId);
        // Only hard SIM slots get a value; other slot types and unknown slots map to null.
        if (info != null && info.getType() == SIMSlotInfo.SIMType.TYPE_HARD_SIM) {
            return String.valueOf(mMinValue + slotId);
        }
        return null;
    }

    @Override
    public Integer convertSlotIdFromDBValue(String value) {

        if (TextUtils.isEmpty(value)) {
            return null;
        }

        // This reverses the offset: with min 1, "2" becomes slot 1. A non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(value) - mMinValue;
    }

    @Override
    public final String getSlotIdDBColumnName() {
        return mSlotIdColumn;
    }
}
