/*
 * Handles the platform's respond-via-message intents, such as quick replies to an incoming call,
 * by sending the text without any UI. An intent is processed only when this app is the default SMS
 * app. Recipients come from the comma-separated scheme-specific part of the data URI, and the text
 * comes from EXTRA_TEXT. The URI scheme selects SMS or MMS sending, and each recipient gets a
 * separate send with a fresh random UUID as its identifier.
 */
package com.dortatra.wcl.sdk.sms;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.mms.module.MmsModule;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.util.KitKatHelper;

import java.util.Locale;
import java.util.UUID;

// handles "respond via message" requests from the platform
public class HeadlessSmsSendService extends IntentService {

    /**
     * The name argument is ignored; the worker thread is always named after TAG.
     */
    public HeadlessSmsSendService(String name) {
        super(TAG);
    }

    public HeadlessSmsSendService() {
        super(TAG);
    }

    private static final String TAG = "COMLib.HeadlessSmsSendService";

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && KitKatHelper.isDefaultSmsApp(this) && android.telephony.TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(intent.getAction())) {
            String[] recipient;
            String text = null;
            Uri uri = intent.getData();
            // Example: a scheme-specific part of "a,b" yields two recipients, each sent
            // separately.
            recipient = uri.getSchemeSpecificPart() != null ? uri.getSchemeSpecificPart().split(",") : null;
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                text = bundle.getString(Intent.EXTRA_TEXT);
            }

            String scheme = uri.getScheme();
            if (scheme != null) {
                scheme = scheme.toLowerCase(Locale.US);

                // startsWith also accepts schemes such as smsto and mmsto; any other scheme sends
                // nothing.
                if (scheme.startsWith("sms")) {
                    sendSms(recipient, text);

                } else if (scheme.startsWith("mms")) {
                    sendMms(recipient, text);
                }
            }
        }
    }

    public void sendMms(String[] destination, String message) {
        MmsModule mmsModule = PlatformService.getInstance().mmsModule();

        for (String d : destination) {
            mmsModule.sendHeadlessMms(UUID.randomUUID().toString(), d, message, new MediaType("text/plain"), -1);
        }
    }


    public void sendSms(String[] destination, String message) {
        boolean success = false;
        SMSModule smsModule = PlatformService.getInstance().smsModule();

        for (String d : destination) {
            // The success flag is only logged, so a failure for one recipient does not stop sends
            // to the others.
            success = smsModule.sendHeadlessSms(UUID.randomUUID().toString(), d, message.getBytes(), -1);
            ReportManagerAPI.debug(TAG, "sendHeadlessSms | destination=" + d + " | success=" + success);
        }
    }
}
