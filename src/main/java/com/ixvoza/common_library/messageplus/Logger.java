package com.ixvoza.common_library.messageplus;

import android.util.Log;

/**
 * Logging class of the message-plus side: hands every entry to the ReportManager, falling back to
 * the Android log when the engine's library is not linked.
 */
public class Logger {

    private Logger() {
    }

    public static void trace(String tag, String msg) {
        try {
            ReportManager.trace(tag, msg);
        } catch (UnsatisfiedLinkError e) {
            Log.v(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        try {
            ReportManager.debug(tag, msg);
        } catch (UnsatisfiedLinkError e) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        try {
            ReportManager.info(tag, msg);
        } catch (UnsatisfiedLinkError e) {
            Log.i(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        try {
            ReportManager.warn(tag, msg);
        } catch (UnsatisfiedLinkError e) {
            Log.w(tag, msg);
        }
    }

    public static void warn(String tag, String msg, Throwable tr) {
        try {
            ReportManager.warn(tag, msg + '\n' + Log.getStackTraceString(tr));
        } catch (UnsatisfiedLinkError e) {
            Log.w(tag, msg, tr);
        }
    }

    public static void error(String tag, String msg) {
        try {
            ReportManager.error(tag, msg);
        } catch (UnsatisfiedLinkError e) {
            Log.e(tag, msg);
        }
    }

    public static void error(String tag, String msg, Throwable tr) {
        try {
            ReportManager.error(tag, msg, tr);
        } catch (UnsatisfiedLinkError e) {
            Log.e(tag, msg, tr);
        }
    }

    public static void fatal(String tag, String msg) {
        try {
            ReportManager.fatal(tag, msg);
        } catch (UnsatisfiedLinkError e) {
            Log.wtf(tag, msg);
        }
    }
}
