/*
 * Combines several readers and returns the first slot any of them finds, using fixed extra names
 * instead of device config. Readers are queried in the order they were added: subscription id, SIM
 * serial number and slot index, then phone account and default voice subscription on API 21 and
 * above.
 */
package com.dortatra.wcl.sdk.platform.device.intentreader.call;

import android.content.Intent;
import android.os.Build;
import android.telecom.TelecomManager;

import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sdk.platform.device.ICallIntentReader;

import java.util.ArrayList;
import java.util.Arrays;

/*package*/ class CallIntentReaderFallback
											extends CallIntentReaderBase {

	private final ArrayList<ICallIntentReader> mParsers
    													= new ArrayList<ICallIntentReader>(4);

    public CallIntentReaderFallback(DeviceController deviceController) {

        mParsers.add(new CallIntentReaderBySubscriptionId(
                                                    deviceController,
                                                    Arrays.asList("subscription", "phone_type")));

        mParsers.add(new CallIntentReaderBySIMSerialNumber(
                                                    deviceController, "simSerialNumber"));

        mParsers.add(new CallIntentReaderBySlotId(
	            Arrays.asList("slot", "com.android.phone.extra.slot")));

        // If the default voice subscription lookup throws, the phone account reader added just
        // before it stays in the list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                mParsers.add(new CallIntentReaderByPhoneAccount(
                                                deviceController,
                                                TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));

                mParsers.add(new CallIntentReaderByDefaultVoiceSubId(deviceController));
            } catch (Exception e) {
                // optional readers; skipped when unavailable
            }
        }
    }

	@Override
	public final Integer getSlotIdFromIntent(Intent i) {

		// The default voice reader does not read the intent. When it is present, it answers for
		// any intent the earlier readers could not resolve, as long as a default subscription maps
		// to a slot.
		for (ICallIntentReader r : mParsers) {
			Integer ret = r.getSlotIdFromIntent(i);
			if (ret != null) {
				return ret;
			}
		}

		return null;
	}
}
