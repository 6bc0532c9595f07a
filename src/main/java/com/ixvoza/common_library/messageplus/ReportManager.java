/*
 * Forwards log messages to ReportManagerAPI, passing the fixed app name "APIAndroid.MPlus." in
 * front of each call. log picks the per-level API method from an int level, while the single-level
 * methods call their API counterpart directly. A throwable reaches the API only at debug, warn and
 * error levels through log, and only at error through the shortcut methods.
 */
package com.ixvoza.common_library.messageplus;

import com.dortatra.wcl.ReportManagerAPI;

public class ReportManager
{
    /**
     * Passed as the app name argument on every forwarded call.
     */
    private static final String DefaultAppName = "APIAndroid.MPlus.";

    public static void log(@ReportManagerAPI.LogLevel int pLevel, String pSubmodule, String pMessage)
    {
        // Delegates with a null throwable, so the switch behaves as for a message without an
        // exception.
        log(pLevel, pSubmodule, pMessage, null);
    }

    public static void log(@ReportManagerAPI.LogLevel int pLevel, String pSubmodule, String pMessage, Throwable pThrowable)
    {
        // The API takes the app name only through its per-level methods.
        switch (pLevel) {
            case ReportManagerAPI.LogLevel.LL_TRACE:
                // Trace, info and fatal calls take no throwable, so one given to log is dropped at
                // these levels.
                ReportManagerAPI.trace(DefaultAppName, pSubmodule, pMessage);
                break;
            case ReportManagerAPI.LogLevel.LL_DEBUG:
                ReportManagerAPI.debug(DefaultAppName, pSubmodule, pMessage, pThrowable);
                break;
            case ReportManagerAPI.LogLevel.LL_INFO:
                ReportManagerAPI.info(DefaultAppName, pSubmodule, pMessage);
                break;
            case ReportManagerAPI.LogLevel.LL_WARN:
                ReportManagerAPI.warn(DefaultAppName, pSubmodule, pMessage, pThrowable);
                break;
            case ReportManagerAPI.LogLevel.LL_ERROR:
                ReportManagerAPI.error(DefaultAppName, pSubmodule, pMessage, pThrowable);
                break;
            // Any unmatched level, for example 99, is logged as fatal and its throwable is
            // dropped.
            default:
                ReportManagerAPI.fatal(DefaultAppName, pSubmodule, pMessage);
                break;
        }
    }

    public static void trace(String pSubmodule, String pMessage)
    {
        ReportManagerAPI.trace(DefaultAppName, pSubmodule, pMessage);
    }

    public static void debug(String pSubmodule, String pMessage)
    {
        ReportManagerAPI.debug(DefaultAppName, pSubmodule, pMessage);
    }

    public static void info(String pSubmodule, String pMessage)
    {
        ReportManagerAPI.info(DefaultAppName, pSubmodule, pMessage);
    }

    public static void warn(String pSubmodule, String pMessage)
    {
        ReportManagerAPI.warn(DefaultAppName, pSubmodule, pMessage);
    }

    public static void error(String pSubmodule, String pMessage)
    {
        ReportManagerAPI.error(DefaultAppName, pSubmodule, pMessage);
    }

    public static void error(String pSubmodule, String pMessage, Throwable pThrowable)
    {
        ReportManagerAPI.error(DefaultAppName, pSubmodule, pMessage, pThrowable);
    }

    public static void fatal(String pSubmodule, String pMessage)
    {
        ReportManagerAPI.fatal(DefaultAppName, pSubmodule, pMessage);
    }

    /**
     * Analytic messages have no case in the log switch and can only be sent through this method.
     */
    public static void analytic(String pSubmodule, String pMessage)
    {
        ReportManagerAPI.analytic(DefaultAppName, pSubmodule, pMessage);
    }

}
