/*
 * Maps SMS rows to SIM slots through the sub_id column on API 22 and later, converting between
 * stored subscription ids and slot indexes with the device's subscription manager.
 */
package com.dortatra.wcl.sdk.platform.device.provider.sms;

import android.annotation.TargetApi;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * ISMSProvider for Android {@link android.os.Build.VERSION_CODES#LOLLIPOP_MR1}.
 * <p/>
 * Uses the subscription id stored in the sub_id column.
 */
@TargetApi(22)
class SMSProviderAPI22 extends SMSProviderBase {

    private final DeviceController mDeviceController;
    private final String mSubIdColumnName;

    public SMSProviderAPI22(DeviceController deviceController, HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig, Set<String> smsColumns) throws Exception {
        super("SMSProviderAPI22", deviceController, deviceConfig, "");
        mDeviceController = deviceController;
        // Null when the SMS table lacks sub_id; construction still succeeds, so the provider loads
        // but reports no slot column.
        mSubIdColumnName = smsColumns.contains("sub_id") ? "sub_id" : null;
    }

    @Override
    public final String getSlotIdDBColumnName() {
        return mSubIdColumnName;
    }

    /**
     * Parses the stored subscription id and asks the subscription manager for its slot; -1 at
     * either step means unknown and yields null, and a null or non-numeric value is logged and
     * also yields null.
     */
    @Override
    public Integer convertSlotIdFromDBValue(String value) {
        Integer slotId = null;
        try {
            int subId = Integer.parseInt(value);
            if (subId != -1) {
                int subscriptionId = mDeviceController.getSubscriptionManager().getSlotId(subId);
                if (subscriptionId != -1) {
                    slotId = subscriptionId;
                }
            }
        } catch (NumberFormatException e) {
            ReportManagerAPI.warn(mTag, "unable to convert slot id value: " + value + " -- " + e.getMessage());
        }
        return slotId;
    }

    /**
     * Reverse mapping: slot 1 holding subscription id 3 gives "3", and a slot with no subscription
     * (-1) gives null.
     */
    @Override
    public String convertSlotIdToDBValue(int slotId) {
        int subId = mDeviceController.getSubscriptionManager().getSubscriptionId(slotId);
        return subId == -1 ? null : Integer.toString(subId);
    }

}
