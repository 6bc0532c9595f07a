package com.ixvoza.lib.sec.utils;

import android.content.SharedPreferences;

/**
 * Saves preference edits.
 */
public final class SharedPreferencesUtils {

    private SharedPreferencesUtils() {
    }

    /**
     * Writes the edit to memory at once and to disk in the background.
     */
    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
