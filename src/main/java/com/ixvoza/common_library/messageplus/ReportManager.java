package com.ixvoza.common_library.messageplus;

import com.dortatra.wcl.ReportManagerAPI;

/**
 * Every call passes the same fixed app name, so callers supply only a submodule and message.
 */
public class ReportManager
{
    /**
     * Changing this changes the app name on every entry logged through this class.
     */
    private static final String DefaultAppName = "APIAndroid.MPlus.";

    public static void log(ReportManagerAPI.LogLevel pLevel, String pSubmodule, String pMessage)
    {
        ReportManagerAPI.log(pLevel, DefaultAppName, pSubmodule, pMessage);
    }

    public static void log(ReportManagerAPI.LogLevel pLevel, String pSubmodule, String pMessage, Throwable pThrowable)
    {
        ReportManagerAPI.log(pLevel, DefaultAppName, pSubmodule, pMessage, pThrowable);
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

    public static void analytic(String pSubmodule, String pMessage)
    {
        ReportManagerAPI.analytic(DefaultAppName, pSubmodule, pMessage);
    }

}
