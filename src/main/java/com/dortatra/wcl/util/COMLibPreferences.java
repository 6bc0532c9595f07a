package com.dortatra.wcl.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own key/value store (a private SharedPreferences file): last seen SIM, IMSI and
 * network operator, sync timestamps, push token data and stored keys.
 */
public final class COMLibPreferences {

    private static final String PREFERENCES_NAME = "comlib_preferences";

    public static final String PREFERENCES_LAST_IMSI = "last_imsi";
    public static final String PREFERENCES_LAST_SIMOPERATOR = "last_simoperator";
    public static final String PREFERENCES_LAST_NETWORKOPERATOR = "last_networkoperator";
    public static final String PREFERENCES_LAST_USER_DATABASE = "last_user_database";
    public static final String PREFERENCES_REQUESTED_IMSI = "requested_imsi";
    public static final String PREFERENCES_APP_IMSI = "app_imsi";
    public static final String PREFERENCES_APP_SIMOPERATOR = "app_simoperator";

    private COMLibPreferences() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
