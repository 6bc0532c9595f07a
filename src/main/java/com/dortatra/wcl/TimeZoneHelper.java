package com.dortatra.wcl;

/**
 * Time helper.
 * <br>
 * Gives the local and network time in GMT.
 */
public class TimeZoneHelper
{
    /**
     * Both values come from native code.
     */
    public static native long localTimeGMT();

    public static native long networkTimeGMT();
}
