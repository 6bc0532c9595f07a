package com.calmetra.wmc.utils;

/**
 * Simple flag utils class
 */
public abstract class FlagUtils {

    /**
     * Check if flag is enabled
     */
    public static boolean isEnabled(long value, long flag) {
        // True if any bit of flag is set in value. A flag of 0 always gives false.
        return (value & flag) != 0;
    }

}
