/*
 * Resolves a call's SIM slot from a subscription id carried as an intent extra, stored as either
 * Integer or Long. The first configured or given extra name present is read, and the subscription
 * manager maps the id to a slot.
 */
package com.dortatra.wcl.sdk.platform.device.intentreader.call;

import android.content.Intent;

import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*package*/ class CallIntentReaderBySubscriptionId
											extends CallIntentReaderBase {

	private final List<String> mExtraKeyList;
    private final DeviceController mDeviceController;

    public CallIntentReaderBySubscriptionId(
            DeviceController deviceController,
            HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig)
                                                        throws Exception {

		mExtraKeyList = genExtraKeyList(deviceConfig.get("/telephony/call-provider/dual-sim/intent/subscription-id"), "extra");
    	if (mExtraKeyList == null) {
            throw new Exception("not supported");
        }
        mDeviceController = deviceController;
    }

    /*package*/ CallIntentReaderBySubscriptionId(
                                DeviceController deviceController, String extraKey) {
        mExtraKeyList = new ArrayList<String>(1);
        mExtraKeyList.add(extraKey);
        mDeviceController = deviceController;
	}

    /*package*/ CallIntentReaderBySubscriptionId(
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

		// The extras bundle is non-null here because findExtraKey already found the key through
		// hasExtra.
		Object obj = i.getExtras().get(extraKey);
		if (obj == null) {
			return null;
		}

		// -1 is the default, so a value of any other type, such as a String, ends as null below.
		int subId = -1;
		if (obj instanceof Integer) {
			subId = ((Integer) obj).intValue();
		} else if (obj instanceof Long) {
			// A Long is narrowed to int, keeping only its low 32 bits; for example, 3L gives 3.
			subId = (int) ((Long) obj).longValue();
		}

		if (subId == -1) {
			return null;
		}

		// A slot of -1 from the manager also gives null.
		int slotId = mDeviceController.getSubscriptionManager().getSlotId(subId);
		if (slotId == -1) {
			return null;
		}
		return slotId;
    }
}
