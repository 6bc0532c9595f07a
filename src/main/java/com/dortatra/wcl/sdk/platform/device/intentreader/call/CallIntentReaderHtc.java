package com.dortatra.wcl.sdk.platform.device.intentreader.call;

import android.content.Intent;

import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Read the slot ID using the HTC sim slot intent extra.
 */
class CallIntentReaderHtc extends CallIntentReaderBase {
    private final List<String> mExtraKeyList;
    private final DeviceController mDeviceController;

    /**
     * Create a new CallIntentReaderHtc object.
     *
     * @param deviceController The DeviceController object.
     * @param deviceConfig The device configuration.
     *
     * @throws Exception if failed to create the object.
     */
    public CallIntentReaderHtc(DeviceController deviceController, HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig) throws Exception {
        // A null key list means the config has no HTC sim-slot entry; throwing lets the caller
        // treat this reader as unsupported.
        mExtraKeyList = genExtraKeyList(deviceConfig.get("/telephony/call-provider/dual-sim/intent/htc-sim-slot"), "extra");
        if (mExtraKeyList == null) {
            throw new Exception("not supported");
        }
        mDeviceController = deviceController;
    }

    /**
     * Create a new CallIntentReaderHtc object for a single extra key.
     *
     * @param deviceController The DeviceController object.
     * @param extraKey The extra key.
     */
    CallIntentReaderHtc(DeviceController deviceController, String extraKey) {
        mExtraKeyList = new ArrayList<String>(1);
        mExtraKeyList.add(extraKey);
        mDeviceController = deviceController;
    }

    /**
     * The given list is kept by reference, so later changes to it change which extras are read.
     */
    CallIntentReaderHtc(DeviceController deviceController, List<String> extraKeys) {
        mExtraKeyList = extraKeys;
        mDeviceController = deviceController;
    }

    @Override
    public Integer getSlotIdFromIntent(Intent intent) {
        // Null means none of the keys is present in the intent, which is different from -1.
        Integer slotId = null;
        String extra = findExtraKey(intent, mExtraKeyList);
        if (extra != null) {
            int htcSimSlot = intent.getIntExtra(extra, -1);
            // -1 is the getIntExtra default, so a missing or non-int value is returned as -1
            // without mapping.
            if (htcSimSlot == -1) {
                slotId = -1;
            }
            else {
                slotId = mDeviceController.getTelephonyManager().getSlotIdFromIntentSlot(htcSimSlot);
            }
        }
        return slotId;
    }

}
