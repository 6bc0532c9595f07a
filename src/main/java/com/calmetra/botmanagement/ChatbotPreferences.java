/*
 * Wraps one process-wide SharedPreferences file, opened in private mode, for reading and writing
 * long values such as the one stored under BASE_CATALOG_LAST_REQUEST.
 */
package com.calmetra.botmanagement;

import android.content.Context;
import android.content.SharedPreferences;

final class ChatbotPreferences {

    static final String BASE_CATALOG_LAST_REQUEST = "base_catalog_last_request";

    private static ChatbotPreferences sInstance;

    private SharedPreferences mSharedPreferences;

    /**
     * Creates the single instance lazily, checking again inside a class lock. Only the first
     * call's context and file name are used; later calls return that instance whatever arguments
     * they pass.
     */
    static ChatbotPreferences getPreferences(final Context context, final String preferencesFile) {
        if (sInstance == null) {
            synchronized (ChatbotPreferences.class) {
                if (sInstance == null) {
                    sInstance = new ChatbotPreferences(context, preferencesFile);
                }
            }
        }

        return sInstance;
    }

    private ChatbotPreferences(final Context context, final String preferencesFile) {
        mSharedPreferences = context.getSharedPreferences(preferencesFile, Context.MODE_PRIVATE);
    }

    long getLong(final String key, final long defaultValue) {
        return mSharedPreferences.getLong(key, defaultValue);
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a
     * getLong right after this call already sees the new value.
     */
    void putLong(final String key, final long value) {
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }
}
