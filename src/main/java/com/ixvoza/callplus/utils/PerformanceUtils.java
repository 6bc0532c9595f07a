/*
 * Timing helpers for logging durations. As written, the start, mark and end methods ignore their
 * arguments and return 0 without reading the clock, so only getTiming gives a real time.
 */
package com.ixvoza.callplus.utils;

import android.os.SystemClock;

public final class PerformanceUtils {
    private static final String KEYWORD_START = "%s (start - took)";
    private static final String KEYWORD_END = "%s (end - took %d)";
    private static final String KEYWORD_MARK = "%s (mark - took %d)";
    private static final String KEYWORD_END_ITER = "%s (end - took %d, avg %.3f, %d iteration(s))";

    public static long startPerf(String logtag, String comment) {
        return 0L;
    }

    public static long markPerf(String logtag, String comment, long startTime) {
        return 0L;
    }

    public static long endPerf(String logtag, String comment, long startTime) {
        return 0L;
    }

    public static long endPerf(String logtag, String comment, long startTime, int iterations) {
        return 0L;
    }

    /**
     * Milliseconds since boot, including deep sleep, taken from SystemClock.elapsedRealtime.
     * Changes to the wall clock do not affect it.
     */
    public static long getTiming() {
        return SystemClock.elapsedRealtime();
    }
}
