package com.dortatra.wcl.sdk.platform.device.provider.mms;

import android.text.TextUtils;

import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Implementation of {@link IMMSProvider} to use subscription-based API.
 */
class MMSProviderBySubscriptionId extends MMSProviderBase {

    /**
     * The database column name to use to store the subscription ID.
     */
    private final String mSubscriptionIdColumn;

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
    public MMSProviderBySubscriptionId(DeviceController deviceController,
            HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig, Set<String> mmsColumns) throws Exception {
        super("MMSProviderBySubscriptionId", deviceController);

        // This fails when the subscription-id key is missing or none of its columns exists in the
        // MMS table, so the factory moves on.
        DeviceConfigEntry entry = findValidConfigEntry(
                deviceConfig.get("/telephony/mms-provider/dual-sim/db/subscription-id"),
                mmsColumns);

        mSubscriptionIdColumn = entry.get("column");
        if (mSubscriptionIdColumn == null) {
            throw new Exception("not supported");
        }

        mDeviceController = deviceController;
    }

    @Override
    public String convertSlotIdToDBValue(int slotId) {

        int subscriptionId = mDeviceController.getSubscriptionManager().getSubscriptionId(slotId);
        // -1 means the slot has no subscription, so no value is written.
        if (subscriptionId == -1) {
            return null;
        }
        return String.valueOf(subscriptionId);
    }

    @Override
    public Integer convertSlotIdFromDBValue(String value) {

        Integer allSlotId = null;
        if (!TextUtils.isEmpty(value)) {
            // A non-numeric value throws NumberFormatException. A stored "-1" gives null without a
            // lookup.
            int subscriptionId = Integer.parseInt(value);
            if (subscriptionId != -1) {
                int slotId  = mDeviceController.getSubscriptionManager().getSlotId(subscriptionId);
                // A subscription that has no current slot also gives null.
                if (slotId != -1) {
                    allSlotId = slotId;
                }
            }
        }
        return allSlotId;
    }

    @Override
    public final String getSlotIdDBColumnName() {
        return mSubscriptionIdColumn;
    }
}
