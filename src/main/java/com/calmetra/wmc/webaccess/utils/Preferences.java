/*
 * Stores web access tokens and flags in one private SharedPreferences file, reached through static
 * helpers. Each public getter and setter pair shares a fixed key. Every write builds a new editor
 * and commits it at once, so a value set here is seen by the next read in the same process. A
 * missing key reads as an empty string for tokens and as false for flags.
 */
package com.calmetra.wmc.webaccess.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    private static String preferencesName = "web_access_shared_preferences";

    /* Preferences util */

    private static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE keeps the file to this app's user ID, and every helper goes through this
        // one name, so all keys live in the same file.
        return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    private static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    private static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(key, value);
        // commit writes synchronously, and its boolean success result is dropped here; the boolean
        // setter below does the same.
        editor.commit();
    }

    private static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(key, value);
        editor.commit();
    }

    /* Preferences */

    public static String getWebAccessToken(Context context) {
        // An unset token reads as an empty string rather than null because of this default.
        return getString(context, "web_access_token", "");
    }

    public static void setWebAccessToken(Context context, String token) {
        putString(context, "web_access_token", token);
    }

    public static boolean isWebAccessTokenValid(Context context) {
        return getBoolean(context, "web_access_token_valid", false);
    }

    public static void setWebAccessTokenValid(Context context, boolean valid) {
        putBoolean(context, "web_access_token_valid", valid);
    }

    public static String getWebAccessAuthToken(Context context) {
        return getString(context, "web_access_auth_token", "");
    }

    public static void setWebAccessAuthToken(Context context, String authToken) {
        putString(context, "web_access_auth_token", authToken);
    }


    public static boolean isWebAccessTokenRefreshNeeded(Context context) {
        return getBoolean(context, "web_access_token_refresh_needed", false);
    }


    public static void setWebAccessTokenRefreshNeeded(Context context, boolean needed) {
        putBoolean(context, "web_access_token_refresh_needed", needed);
    }

}
