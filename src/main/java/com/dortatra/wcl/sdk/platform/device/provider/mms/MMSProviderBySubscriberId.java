package com.dortatra.wcl.sdk.platform.device.provider.mms;

import android.text.TextUtils;

import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Implementation of {@link IMMSProvider} that uses IMSI to map a MMS record to
 * a SIM.
 */
class MMSProviderBySubscriberId extends MMSProviderBase {

    /**
     * The database column name to use to store the IMSI.
     */
    private final String mSubscriberIdColumn;

    /**
     * The device controller.
     */
    private final DeviceController mDeviceController;

    /**
     * Constructor.
     * @param deviceController the device controller
     * @param deviceConfig the complete device configuration
     * @param mmsColumns the list of MMS database columns
     * @throws Exception if the device configuration does not support this class
     */
    public MMSProviderBySubscriberId(DeviceController deviceController,
            HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig, Set<String> mmsColumns) throws Exception {
        super("MMSProviderBySubscriberId", deviceController);

        // This fails when the subscriber-id key is missing or none of its columns exists in the
        // MMS table, so the factory moves on.
        DeviceConfigEntry entry = findValidConfigEntry(
                deviceConfig.get("/telephony/mms-provider/dual-sim/db/subscriber-id"),
                mmsColumns);

        mSubscriberIdColumn = entry.get("column");

        mDeviceController = deviceController;
    }

    @Override
    public String convertSlotIdToDBValue(int slotId) {
        // The stored value is the slot's IMSI as reported by the telephony manager.
        return mDeviceController.getTelephonyManager().getIMSI(slotId);
    }

    @Override
    public Integer convertSlotIdFromDBValue(String subscriberId) {
        Integer allSlotId = null;
        if (!TextUtils.isEmpty(subscriberId)) {
            int slotId = mDeviceController.getTelephonyManager().getSlotIdByIMSI(subscriberId);
            // -1 means no current SIM has this IMSI, and that gives null.
            if (slotId != -1) {
                allSlotId = slotId;
            }
        }
        return allSlotId;
    }

    @Override
    public final String getSlotIdDBColumnName() {
        return mSubscriberIdColumn;
    }
}
