/*
 * Checks for API 23 (Marshmallow) and reads the default dialer package from the telecom service.
 * It returns "" below that version or when no dialer is set.
 */
package com.dortatra.wcl.util;

import android.content.Context;
import android.os.Build;
import android.telecom.TelecomManager;

public class MarshmallowHelper {

    public static boolean supportsMarshmallow() {
        return (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    public static String getDefaultDialerPackage(Context ctx) {
        if (supportsMarshmallow()) {
            TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            String packageName = tm.getDefaultDialerPackage();
            if (packageName != null) {
                return packageName;
            }
        }
        return "";
    }

}
