package com.calmetra.wmc.utils;

import android.os.Build;

/**
 * Checks of the platform version the app runs on.
 */
public class VersionUtils {

    private VersionUtils() {
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
