/*
 * Maps SMS rows to SIM slots through a configured column that holds subscription ids, converting
 * with the subscription manager. The constructor throws unless the subscription-id config names a
 * column present in the SMS table, so the factory then tries its next provider.
 */
package com.dortatra.wcl.sdk.platform.device.provider.sms;

import android.text.TextUtils;

import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * ISMSProvider that stores the subscription id of the SIM.
 */
class SMSProviderBySubscriptionId extends SMSProviderBase {

    private final DeviceController mDeviceController;
    private final String mSubscriptionIdColumn;

    public SMSProviderBySubscriptionId(DeviceController deviceController, HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig, Set<String> smsColumns) throws Exception {
        super("SMSProviderBySubscriptionId", deviceController, deviceConfig, "/telephony/sms-provider/dual-sim/db/subscription-id");
        DeviceConfigEntry subscriptionIdEntry = findValidConfigEntry(deviceConfig.get("/telephony/sms-provider/dual-sim/db/subscription-id"), smsColumns);
        if (subscriptionIdEntry == null) {
            throw new Exception("not supported");
        }
        mSubscriptionIdColumn = subscriptionIdEntry.get("column");
        mDeviceController = deviceController;
    }

    @Override
    public final String getSlotIdDBColumnName() {
        return mSubscriptionIdColumn;
    }

    /**
     * Parses the id and resolves its slot; empty input, id -1, or an id with no slot gives null.
     * Unlike the API 22 provider, non-numeric text is not caught here and throws
     * NumberFormatException.
     */
    @Override
    public Integer convertSlotIdFromDBValue(String value) {
        Integer result = null;
        if (!TextUtils.isEmpty(value)) {
            int subId = Integer.parseInt(value);
            if (subId != -1) {
                int subscriptionId = mDeviceController.getSubscriptionManager().getSlotId(subId);
                if (subscriptionId != -1) {
                    result = subscriptionId;
                }
            }
        }
        return result;
    }

    /**
     * Example: slot 0 holding subscription id 5 gives "5"; a slot without a subscription (-1)
     * gives null.
     */
    @Override
    public String convertSlotIdToDBValue(int slotId) {
        int subId = mDeviceController.getSubscriptionManager().getSubscriptionId(slotId);
        return subId == -1 ? null : String.valueOf(subId);
    }

}
