/*
 * Holds one process-wide ILogger that set replaces and get returns, null until set is first
 * called.
 */
package com.calmetra.logger;

public class Logger {

    private static ILogger sLogger;

    private Logger() {
        //disabled
    }

    public static void set(ILogger watscriptLog) {
        sLogger = watscriptLog;
    }

    public static ILogger get() {
        return sLogger;
    }
}
