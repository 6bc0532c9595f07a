/*
 * Maps SMS rows to SIM slots through a configured column that holds the SIM's subscriber id, using
 * the telephony manager's IMSI lookups in both directions. The constructor throws unless the
 * subscriber-id config names a column present in the SMS table, so the factory then tries its next
 * provider.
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
 * ISMSProvider that stores the subscriber id (IMSI) of the SIM.
 */
class SMSProviderBySubscriberId extends SMSProviderBase {

    private final String mSubscriberIdColumn;
    private final DeviceController mDeviceController;

    public SMSProviderBySubscriberId(DeviceController deviceController, HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig, Set<String> smsColumns) throws Exception {
        super("SMSProviderBySubscriberId", deviceController, deviceConfig, "/telephony/sms-provider/dual-sim/db/subscriber-id");
        DeviceConfigEntry subscriberIdEntry = findValidConfigEntry(deviceConfig.get("/telephony/sms-provider/dual-sim/db/subscriber-id"), smsColumns);
        if (subscriberIdEntry == null) {
            throw new Exception("not supported");
        }
        mSubscriberIdColumn = subscriberIdEntry.get("column");
        mDeviceController = deviceController;
    }

    @Override
    public final String getSlotIdDBColumnName() {
        return mSubscriberIdColumn;
    }

    /**
     * Looks up the slot that owns the stored IMSI; null, empty, or an IMSI with no slot (-1) gives
     * null.
     */
    @Override
    public Integer convertSlotIdFromDBValue(String value) {
        Integer result = null;
        if (!TextUtils.isEmpty(value)) {
            int slotId = mDeviceController.getTelephonyManager().getSlotIdByIMSI(value);
            if (slotId != -1) {
                result = slotId;
            }
        }
        return result;
    }

    /**
     * Only hard SIMs get a value: for other SIM types or an unknown slot the result is null, and
     * otherwise it is whatever IMSI the telephony manager reports for that slot.
     */
    @Override
    public String convertSlotIdToDBValue(int slotId) {
        SIMSlotInfo simSlotInfo = mDeviceController.getTelephonyManager().getSIMSlotInfo(slotId);
        return simSlotInfo != null && simSlotInfo.getType() == SIMSlotInfo.SIMType.TYPE_HARD_SIM ? mDeviceController.getTelephonyManager().getIMSI(slotId) : null;
    }

}
