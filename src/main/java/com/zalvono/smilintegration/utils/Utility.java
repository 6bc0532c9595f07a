/*
 * Formats a timestamp as minute and second, and reports a fixed version string.
 */
package com.zalvono.smilintegration.utils;

import java.util.Calendar;

public class Utility {
    private static final String VERSION = "1.5";

    /**
     * Reads the default time zone's clock fields, so hours are dropped and minutes are not padded:
     * in UTC, 125000 ms gives "2:05", and so does 3725000 ms.
     */
    public static String getTimeMinSec(long timestamp){
        Calendar toConvert = Calendar.getInstance();
        toConvert.setTimeInMillis(timestamp);

        String sec = String.valueOf(toConvert.get(Calendar.SECOND));
        if (sec.length() == 1){
            sec = "0" + sec;
        }

        return toConvert.get(Calendar.MINUTE) + ":" + sec;
    }

    public static String getVersion() {
        return VERSION;
    }
}
