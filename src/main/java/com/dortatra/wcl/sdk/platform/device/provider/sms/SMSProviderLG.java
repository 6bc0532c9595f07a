/*
 * Maps SMS rows to SIM slots through a configured column that holds a SIM serial number joined
 * with the IMSI. The constructor throws unless the LG config names a column present in the SMS
 * table, which makes the factory try its next provider.
 */
package com.dortatra.wcl.sdk.platform.device.provider.sms;

import android.text.TextUtils;

import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * ISMSProvider for LG devices.
 * <p/>
 * Uses the SIM serial number followed by the subscriber id (IMSI).
 */
class SMSProviderLG extends SMSProviderBase {

    private final String mLGIdColumn;

    private final DeviceController mDeviceController;

    public SMSProviderLG(DeviceController deviceController, HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig, Set<String> smsColumns) throws Exception {
        super("SMSProviderLG", deviceController, deviceConfig, "/telephony/sms-provider/dual-sim/db/lg");
        DeviceConfigEntry lgEntry = findValidConfigEntry(deviceConfig.get("/telephony/sms-provider/dual-sim/db/lg"), smsColumns);
        if (lgEntry == null) {
            throw new Exception("not supported");
        }
        mLGIdColumn = lgEntry.get("column");
        mDeviceController = deviceController;
    }

    @Override
    public final String getSlotIdDBColumnName() {
        return mLGIdColumn;
    }

    /**
     * The telephony manager resolves the combined value to a slot; empty input or a -1 result
     * gives null.
     */
    @Override
    public Integer convertSlotIdFromDBValue(String value) {
        Integer result = null;
        if (!TextUtils.isEmpty(value)) {
            int slotId = mDeviceController.getTelephonyManager().getSlotIdBySIMSerialNumberIMSI(value);
            if (slotId != -1) {
                result = slotId;
            }
        }
        return result;
    }

    /**
     * Joins the serial number and the IMSI with no separator, so serial "A" and IMSI "B" give
     * "AB"; if either is null or empty the result is null.
     */
    @Override
    public String convertSlotIdToDBValue(int slotId) {
        String imsi = mDeviceController.getTelephonyManager().getIMSI(slotId);
        String id = mDeviceController.getTelephonyManager().getSIMSerialNumber(slotId);
        return !TextUtils.isEmpty(imsi) && !TextUtils.isEmpty(id) ? (id + imsi) : null;
    }

}
