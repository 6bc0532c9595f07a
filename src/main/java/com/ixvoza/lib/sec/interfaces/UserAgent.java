package com.ixvoza.lib.sec.interfaces;

import android.os.Build;
import android.text.TextUtils;

/**
 * The User-Agent header the library sends: the platform's HTTP agent string, or one built from the
 * Android version and device model when the platform gives none.
 */
public final class UserAgent {

    private UserAgent() {
    }

    public static String getUserAgent() {
        String agent = System.getProperty("http.agent");
        if (TextUtils.isEmpty(agent)) {
            agent = "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + ")";
        }
        return agent;
    }
}
