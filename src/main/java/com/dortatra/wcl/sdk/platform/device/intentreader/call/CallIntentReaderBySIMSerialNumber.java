/*
 * Resolves a call's SIM slot from a SIM serial number string carried in the intent. Extra names
 * come from device config or from the caller. The first name present is read, and the telephony
 * manager wrapper maps the serial number to a slot.
 */
package com.dortatra.wcl.sdk.platform.device.intentreader.call;

import android.content.Intent;

import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*package*/ class CallIntentReaderBySIMSerialNumber
											extends CallIntentReaderBase {

	private final List<String> mExtraKeyList;
    private final DeviceController mDeviceController;

    public CallIntentReaderBySIMSerialNumber(
            DeviceController deviceController,
            HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig)
                                                        throws Exception {

		// A missing, empty or incomplete config list gives null, and the constructor then refuses
		// with an exception.
		mExtraKeyList = genExtraKeyList(deviceConfig.get("/telephony/call-provider/dual-sim/intent/sim-serial-number"), "extra");
    	if (mExtraKeyList == null) {
            throw new Exception("not supported");
        }
        mDeviceController = deviceController;
    }

    /*package*/ CallIntentReaderBySIMSerialNumber(
                                DeviceController deviceController, String extraKey) {
        mExtraKeyList = new ArrayList<String>(1);
        mExtraKeyList.add(extraKey);
        mDeviceController = deviceController;
	}

    /*package*/ CallIntentReaderBySIMSerialNumber(
                    DeviceController deviceController, List<String> extraKeyList) {
        mExtraKeyList = extraKeyList;
        mDeviceController = deviceController;
    }

	@Override
	public Integer getSlotIdFromIntent(Intent i) {

	    String extraKey = findExtraKey(i, mExtraKeyList);
	    if (extraKey == null) {
			return null;
		}

        // A key that is present with a non-string value also gives null here.
        String sn = i.getStringExtra(extraKey);
        if (sn == null) {
			return null;
        }

		// A result of -1 from the lookup means no slot matched, and it becomes null.
		int slotId = mDeviceController.getTelephonyManager().getSlotIdBySIMSerialNumber(sn);
		if (slotId == -1) {
			return null;
		}
		return slotId;
    }
}
