package com.dortatra.wcl.sync.live.sms;

import android.content.Intent;

/**
 * What the SMS broadcast receivers ask of the live SMS handler.
 */
public interface ILiveSmsOperations {

    boolean isReady();

    /**
     * @return true when the received SMS was handled
     */
    boolean processReceivedSms(Intent intent);

    void processSentNotification(Intent intent);

    void processDeliveredNotification(Intent intent);
}
