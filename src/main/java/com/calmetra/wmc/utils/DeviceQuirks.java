package com.calmetra.wmc.utils;

import android.os.Build;

/**
 * This class is supposed to detect some specific devices' issues.
 */
public class DeviceQuirks {

    public static boolean waitForKeyboard() {
        // True only for one exact manufacturer and model pair, compared case-insensitively.
        if (Build.MANUFACTURER.equalsIgnoreCase("htc") && Build.MODEL.equalsIgnoreCase("htc one x")) {
            return true;
        }

        return false;
    }

}
