package com.ixvoza.callplus.utils.incall;

/**
 * Turns null into the literal text "null" and returns any other string unchanged.
 */
public class MoreStrings {
    public static String toSafeString(String string) {
        if (string == null)
            return "null";

        return string;
    }
}
