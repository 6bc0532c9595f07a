/*
 * Declares a log tag, private static duration and start-time fields, and a public STOP_ANIMATION
 * flag fixed at false.
 */
package com.ixvoza.callplus.component;

public class OobeAnimation {

    private static final String LOGTAG = OobeAnimation.class.getName();

    private static int mDuration;
    private static long startInitialAnimationTime = 0;
    private static long startFirstOobeTime = 0;
    public static final boolean STOP_ANIMATION = false;
}
