package com.ixvoza.messaging;

import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Implementation;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The device's SMS service, for the start command and every test alike (listed in
 * src/test/resources/robolectric.properties): the host has no telephony SMS service, so the
 * platform's SmsManager (dividing a text, sending it) finds none and refuses. Here the phone sends
 * SMS on its default SMS subscription over the cellular network (no SMS over IMS); Robolectric's
 * ShadowSmsManager keeps what is sent.
 */
@Implements(SmsManager.class)
public class PhoneSmsService extends ShadowSmsManager {
    @Implementation
    protected int getSubscriptionId() {
        return SubscriptionManager.getDefaultSmsSubscriptionId();
    }

    @Implementation
    protected boolean isImsSmsSupported() {
        return false;
    }
}
