/*
 * Reads the SIM slot index directly from an integer intent extra, trying configured or given extra
 * names in order. No device lookup is needed.
 */
package com.dortatra.wcl.sdk.platform.device.intentreader.call;

import android.content.Intent;

import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*package*/ class CallIntentReaderBySlotId extends CallIntentReaderBase {

    private final List<String> mExtraKeyList;

    public CallIntentReaderBySlotId(
                    HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig)
                                                            throws Exception {

        // Null here, for a missing or incomplete config list, makes the constructor throw.
        mExtraKeyList = genExtraKeyList(
                                deviceConfig.get("/telephony/call-provider/dual-sim/intent/slot-id"), "extra");
        if (mExtraKeyList == null) {
            throw new Exception("not supported");
        }
    }

    /*package*/ CallIntentReaderBySlotId(String extraKey) {
        mExtraKeyList = new ArrayList<String>(1);
        mExtraKeyList.add(extraKey);
    }

    /*package*/ CallIntentReaderBySlotId(List<String> extraKeyList) {
        mExtraKeyList = extraKeyList;
    }

    @Override
    public Integer getSlotIdFromIntent(Intent i) {

        String extraKey = findExtraKey(i, mExtraKeyList);
        if (extraKey == null) {
            return null;
        }

        // Missing or non-int values fall back to -1, so they and an explicit -1 all give null.
        // Slot 0 or 1 is returned as is.
        int slotId = i.getIntExtra(extraKey, -1);
        if (slotId == -1) {
            return null;
        }

        return slotId;
    }
}
