/*
 * Stand-in (host): a phone maker's telephony class, present only on that maker's devices and not
 * served as a library. Called members only; it answers like a device with one idle SIM slot.
 */
package com.mediatek.telephony;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import java.util.ArrayList;

public class SmsManagerEx {
    private static final SmsManagerEx sDefault = new SmsManagerEx();

    public static SmsManagerEx getDefault() { return sDefault; }

    public void sendTextMessage(String destinationAddress, String scAddress, String text,
            PendingIntent sentIntent, PendingIntent deliveryIntent, int slot) {
        SmsManager.getDefault().sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
    }

    public void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents, int slot) {
        SmsManager.getDefault().sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
    }
}
