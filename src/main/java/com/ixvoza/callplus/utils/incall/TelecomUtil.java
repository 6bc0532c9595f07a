/*
 * Silences the ringer through the system TelecomManager. The TargetApi annotation for M only
 * suppresses lint and does not check the running platform version.
 */
package com.ixvoza.callplus.utils.incall;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telecom.TelecomManager;

public class TelecomUtil {
    @TargetApi(Build.VERSION_CODES.M)
    public static void silenceRinger(Context context) {
        TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        tm.silenceRinger();
    }
}
