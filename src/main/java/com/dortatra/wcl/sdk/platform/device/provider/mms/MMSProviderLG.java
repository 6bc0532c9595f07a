package com.dortatra.wcl.sdk.platform.device.provider.mms;

import android.text.TextUtils;

import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Implementation of {@link IMMSProvider} that uses LG-specific ID to map a MMS
 * record to a SIM.
 */
class MMSProviderLG extends MMSProviderBase {

    /**
     * The database column name to use to store the LG-specific ID.
     */
    private final String mLGIdColumn;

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
    public MMSProviderLG(DeviceController deviceController, HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig, Set<String> mmsColumns)
            throws Exception {
        super("MMSProviderLG", deviceController);

        // This fails when the lg key is missing or none of its columns exists in the MMS table, so
        // the factory moves on.
        DeviceConfigEntry entry = findValidConfigEntry(
                deviceConfig.get("/telephony/mms-provider/dual-sim/db/lg"),
                mmsColumns);

        mLGIdColumn = entry.get("column");

        mDeviceController = deviceController;
    }

    @Override
    public String convertSlotIdToDBValue(int slotId) {
        String imsi = mDeviceController.getTelephonyManager().getIMSI(slotId);
        String simSerialNumber = mDeviceController.getTelephonyManager().getSIMSerialNumber(slotId);
        // Both parts are needed. The stored ID is the SIM serial number followed by the IMSI, so
        // serial "S1" and IMSI "I1" give "S1I1". If either part is empty, the result is null.
        if (!TextUtils.isEmpty(imsi) && !TextUtils.isEmpty(simSerialNumber)) {
            return simSerialNumber + imsi;
        }

        return null;
    }

    @Override
    public Integer convertSlotIdFromDBValue(String lgId) {
        Integer allSlotId = null;
        if (!TextUtils.isEmpty(lgId)) {
            // The whole serial-plus-IMSI string is matched; -1 means no current SIM matches, which
            // gives null.
            int slotId = mDeviceController.getTelephonyManager().getSlotIdBySIMSerialNumberIMSI(lgId);
            if (slotId != -1) {
                allSlotId = slotId;
            }
        }
        return allSlotId;
    }

    @Override
    public final String getSlotIdDBColumnName() {
        return mLGIdColumn;
    }
}
