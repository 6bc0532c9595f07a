/*
 * Picks one call intent reader for the device by trying each strategy in the private enum's
 * declaration order and keeping the first that builds. Config-based constructors throw when their
 * entries are missing. Such failures are logged at debug level, and the next strategy is tried.
 * FALLBACK comes last and needs no config, so it is reached only when every earlier strategy is
 * unavailable.
 */
package com.dortatra.wcl.sdk.platform.device.intentreader.call;

import android.content.Context;
import android.os.Build;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import java.util.ArrayList;
import java.util.HashMap;

public class CallIntentReaderFactory {

	private CallIntentReaderFactory() {
	}

	private static enum CallIntentReader {

		/**
		 * Declaration order is the order of preference, so DEFAULT_VOICE_SUBID is tried first.
		 */
		DEFAULT_VOICE_SUBID,
		INTENT_SLOT_ID,
		INTENT_SUBSCRIPTION_ID,
		INTENT_SIM_SERIAL_NUMBER,
		INTENT_PHONE_ACCOUNT,
		INTENT_HTC,
		FALLBACK
	}

	public static CallIntentReaderBase newCallIntentReader(
                                                            Context context,
                                                            DeviceController deviceController,
			                                                HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig) {
		CallIntentReaderBase ret = null;

		for (CallIntentReader type : CallIntentReader.values()) {
			try {
				switch (type) {
                case INTENT_SLOT_ID:
                    ret = new CallIntentReaderBySlotId(deviceConfig);
                    break;
				case INTENT_SUBSCRIPTION_ID:
                    ret = new CallIntentReaderBySubscriptionId(deviceController, deviceConfig);
					break;
				case INTENT_SIM_SERIAL_NUMBER:
                    ret = new CallIntentReaderBySIMSerialNumber(deviceController, deviceConfig);
					break;
				case DEFAULT_VOICE_SUBID:
					// Below API 21 these cases leave ret null, so the loop moves on without
					// logging a failure.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ret = new CallIntentReaderByDefaultVoiceSubId(deviceController, deviceConfig);
					}
					break;
				case INTENT_PHONE_ACCOUNT:
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ret = new CallIntentReaderByPhoneAccount(deviceController, deviceConfig);
					}
					break;
				case INTENT_HTC:
                    ret = new CallIntentReaderHtc(deviceController, deviceConfig);
					break;
				// Only FALLBACK reaches the default branch.
				default:
					ret = new CallIntentReaderFallback(deviceController);
					break;
				}
			} catch (Throwable t) {
				ReportManagerAPI.debug("CallIntentReaderFactory",
                                                "failed to load " + type + ": " + t.getMessage());
			}
			// ret is still null after a throw, because the loop exits on the first non-null
			// result.
			if (ret != null) {
				ReportManagerAPI.info("CallIntentReaderFactory", "loaded " + type);
				break;
			}
		}

		return ret;
	}
}
