package com.dortatra.wcl.sdk.platform.device.mms.utils;

import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.mms.MMSManagerBase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * For devices whose device information says the MMS connectivity is always on: nothing has to be
 * brought up, every request is active at once.
 */
public class MMSManagerConnectivityAlwaysOn extends MMSManagerBase {
    private static final String TAG = "COMLib.MMSManagerConnectivityAlwaysOn";

    public MMSManagerConnectivityAlwaysOn(HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig) throws Exception {
        super(TAG);
        if (deviceConfig == null || deviceConfig.get("/telephony/mms-manager/connectivity-always-on") == null) {
            throw new Exception("not supported");
        }
    }

    @Override
    public int startConnectivity(int slotId) {
        return CONNECTIVITY_RESULT_ACTIVE;
    }

    @Override
    public int endConnectivity(int slotId) {
        return CONNECTIVITY_RESULT_ACTIVE;
    }
}
