/*
 * Resolves the SIM slot of a call from the system's default voice subscription and ignores the
 * intent itself. The static getDefaultVoiceSubId is looked up by reflection once at construction
 * and invoked on each call. The subscription id it returns is then mapped to a slot through the
 * device controller's subscription manager.
 */
package com.dortatra.wcl.sdk.platform.device.intentreader.call;

import android.content.Intent;
import android.os.Build;
import android.telephony.SubscriptionManager;

import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sdk.platform.device.utils.ReflectionMethod;

import java.util.ArrayList;
import java.util.HashMap;

/*package*/ class CallIntentReaderByDefaultVoiceSubId
						extends CallIntentReaderBase {

    private final DeviceController mDeviceController;
    private final ReflectionMethod<SubscriptionManager, ? extends Number> mGetDefaultVoiceSubId;

	public CallIntentReaderByDefaultVoiceSubId(
            DeviceController deviceController,
			HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig)
                    throws Exception {

		// The config constructor requires this key to be present, but it does not read the entries
		// under it.
		if (!deviceConfig.containsKey("/telephony/call-provider/dual-sim/intent/default-voice-subid")) {
			throw new Exception("not supported");
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			mGetDefaultVoiceSubId = ReflectionMethod.loadStaticMethod(
                    SubscriptionManager.class,
					"getDefaultVoiceSubId", int.class);
        } else {
			mGetDefaultVoiceSubId = ReflectionMethod.loadStaticMethod(
                    SubscriptionManager.class, "getDefaultVoiceSubId",
					long.class);
		}

        mDeviceController = deviceController;
	}

    /*package*/ CallIntentReaderByDefaultVoiceSubId(
                                        DeviceController deviceController)
                                                            throws Exception {

        // Same lookup without the config check, for callers that build this reader directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mGetDefaultVoiceSubId = ReflectionMethod.loadStaticMethod(
                    SubscriptionManager.class, "getDefaultVoiceSubId", int.class);
        } else {
            mGetDefaultVoiceSubId = ReflectionMethod.loadStaticMethod(
                    SubscriptionManager.class, "getDefaultVoiceSubId", long.class);
        }
        mDeviceController = deviceController;
    }

    @Override
	public final Integer getSlotIdFromIntent(Intent i) {
		// Both return types are read as int through Number. A negative id yields null before any
		// slot lookup.
		int subId = mGetDefaultVoiceSubId.invoke().intValue();
		if (subId < 0) {
			return null;
		}

		// A slot of -1 from the lookup also yields null.
		int slotId = mDeviceController.getSubscriptionManager().getSlotId(subId);
		if (slotId == -1) {
			return null;
		}
		return slotId;
	}
}
