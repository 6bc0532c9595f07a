/*
 * Stores the last security-library flush time in the app's private shared-preferences file.
 */
package com.ixvoza.common_library;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtils {

    private static final String SP_NAME = "common_shared_preferences";

    private static final String P_SECLIB_FLUSH_LAST_TIME = "p_seclib_flush_last_time";

    public static SharedPreferences getSharedPreferences(Context ctx) {
        return ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }


    /**
     * Returns -1 when no time has been stored yet.
     */
    public static long getSecLibFlushLastTime(Context ctx) {
        return PreferencesUtils.getSharedPreferences(ctx).getLong(P_SECLIB_FLUSH_LAST_TIME, -1);
    }

    /**
     * apply() updates memory at once and writes to disk in the background, so no success result
     * comes back.
     */
    public static void setSecLibFlushLastTime(Context ctx, long timestamp) {
        PreferencesUtils.getSharedPreferences(ctx).edit().putLong(P_SECLIB_FLUSH_LAST_TIME, timestamp).apply();
    }

}
