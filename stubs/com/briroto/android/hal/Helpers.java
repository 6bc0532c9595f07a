// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.hal;

import android.util.Log;

/** Small helpers of the SDK. */
public final class Helpers {
    private Helpers() {
    }

    /** The SDK hands out wrappers of its objects; here an object is its own wrapper. */
    public static <T> T wrapThis(T object) {
        return object;
    }

    public static String staticString(String value) {
        return value;
    }

    public static String emptyString() {
        return "";
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static String toString(long value) {
        return Long.toString(value);
    }

    /** The value rounded to the given number of decimals. */
    public static String toString(double value, int decimals) {
        return java.math.BigDecimal.valueOf(value).setScale(decimals, java.math.RoundingMode.HALF_UP).toPlainString();
    }

    public static void log(int level, String message) {
        Log.println(level <= 1 ? Log.VERBOSE : level >= 5 ? Log.ERROR : level + 1, "Briroto", String.valueOf(message));
    }
}
