/*
 * Routes SMS broadcasts to the platform SMS module, matching them by action. It handles incoming
 * messages delivered to the default SMS app as well as this library's own sent and delivered
 * status broadcasts. It logs how long each dispatch took.
 */
package com.dortatra.wcl.sdk.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony.Sms;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sync.live.sms.ILiveSmsOperations;

/**
 * Processes incoming SMS intents and SMS sent/delivered notifications.
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "COMLib.Sync.Live.SMSBroadcastReceiver";

    static final String SENT_ACTION = "com.dortatra.wcl.sdk.sms.SMS_SENT";
    static final String DELIVERED_ACTION = "com.dortatra.wcl.sdk.sms.SMS_DELIVERED";

    @Override
    /**
     * Process the platform Intent
     * @param context The active context.
     * @param intent contains the SMS Intent
     */
    public void onReceive(Context context, Intent intent) {
        ReportManagerAPI.info(TAG, "Received intent=" + intent.toString());
        ILiveSmsOperations smsOperations;

        PlatformService platformService = PlatformService.getInstance();
        smsOperations = platformService.smsModule();

        long start = System.currentTimeMillis();

        // Processing continues even when the module is not ready; the forced permission check only
        // gives later intents a chance to succeed.
        boolean ready = smsOperations.isReady();
        if (!ready) {
            ReportManagerAPI.warn(TAG, "live sms handler is not ready");
            PlatformService.getInstance().forcePermissionCheck();
        }

        String action = intent.getAction();
        if (Sms.Intents.SMS_DELIVER_ACTION.equals(action)) {
            if (smsOperations.processReceivedSms(intent)) {
                // Once the module reports it handled the message, lower-priority receivers stop
                // getting it; this takes effect only on an ordered broadcast.
                abortBroadcast();
            }
        } else if (SENT_ACTION.equals(action)) {
            // Register the resultCode
            intent.putExtra("resultCode", getResultCode());
            // The module reads the send outcome from the resultCode extra added just above,
            // because the intent is all it receives.
            smsOperations.processSentNotification(intent);
        } else if (DELIVERED_ACTION.equals(action)) {
            smsOperations.processDeliveredNotification(intent);
        }

        long time = System.currentTimeMillis() - start;
        ReportManagerAPI.info(TAG, "onReceived(" + action + ") took " + time + " ms");
    }
}
