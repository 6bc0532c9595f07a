/*
 * Resolves a call's SIM slot from a PhoneAccountHandle carried as an intent extra. The candidate
 * extra names come from device config entries or from the caller. The first name present is read,
 * the handle's id is parsed as a subscription id, and the subscription manager maps that id to a
 * slot.
 */
package com.dortatra.wcl.sdk.platform.device.intentreader.call;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.telecom.PhoneAccountHandle;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*package*/ class CallIntentReaderByPhoneAccount
											extends CallIntentReaderBase {

	private static final String TAG = "COMLib.CallIntentReaderByPhoneAccount";

    private final List<String> mExtraKeyList;
    private final DeviceController mDeviceController;

    public CallIntentReaderByPhoneAccount(
            DeviceController deviceController,
            HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig)
                                                        throws Exception {

        // genExtraKeyList returns null for a missing, empty or incomplete config list, and that
        // makes this reader unavailable to the factory.
        mExtraKeyList = genExtraKeyList(deviceConfig.get("/telephony/call-provider/dual-sim/intent/phone-acount"), "extra");
        if (mExtraKeyList == null) {
            throw new Exception("not supported");
        }
        mDeviceController = deviceController;
    }

    /*package*/ CallIntentReaderByPhoneAccount(
                                DeviceController deviceController, String extraKey) {

        mExtraKeyList = new ArrayList<String>(1);
        mExtraKeyList.add(extraKey);
        mDeviceController = deviceController;
    }

    /*package*/ CallIntentReaderByPhoneAccount(
                DeviceController deviceController, List<String> extraKeyList) {

        mExtraKeyList = extraKeyList;
        mDeviceController = deviceController;
    }

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public Integer getSlotIdFromIntent(Intent i) {

	    String extraKey = findExtraKey(i, mExtraKeyList);
	    if (extraKey == null) {
			return null;
		}

		int subId;
		try {
			// An extra of the wrong type raises ClassCastException and a non-numeric handle id
			// raises NumberFormatException. Both are caught below, logged as a warning, and give
			// null.
			PhoneAccountHandle parcel = (PhoneAccountHandle) i.getParcelableExtra(extraKey);
			if (parcel == null) {
				return null;
			}

			subId = Integer.parseInt(parcel.getId());
			// An id of -1 is treated as no subscription.
			if (subId == -1) {
				return null;
			}
		} catch (Exception e) {
			ReportManagerAPI.warn(TAG, "Not able to retrieve object: " + e.getMessage());
			return null;
		}

		// For example, a handle id of "2" gives subscription 2, which the manager turns into a
		// slot; a slot of -1 becomes null.
		int slotId = mDeviceController.getSubscriptionManager().getSlotId(subId);
		if (slotId == -1) {
			return null;
		}
		return slotId;
	}
}
