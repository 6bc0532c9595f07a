/*
 * Thin logging facade that forwards each call to ReportManagerAPI with the application name fixed
 * to CPlus, so callers pass only a module name and a message.
 */
package com.ixvoza.common_library.callplus;

import com.dortatra.wcl.ReportManagerAPI;

public class ReportManager {

    /**
     * Passed as the first argument of every forwarded call; changing it changes the application
     * name sent with every entry.
     */
    private static final String DefaultAppName = "CPlus";

    public static void trace(String moduleName, String msg) {
        ReportManagerAPI.trace(DefaultAppName, moduleName, msg);
    }

    public static void debug(String moduleName, String msg) {
        ReportManagerAPI.debug(DefaultAppName, moduleName, msg);
    }

    public static void debug(String moduleName, String msg, Throwable e) {
        ReportManagerAPI.debug(DefaultAppName, moduleName, msg, e);
    }

    public static void info(String moduleName, String msg) {
        ReportManagerAPI.info(DefaultAppName, moduleName, msg);
    }

    public static void warn(String moduleName, String msg) {
        ReportManagerAPI.warn(DefaultAppName, moduleName, msg);
    }

    public static void warn(String moduleName, String msg, Throwable e) {
        ReportManagerAPI.warn(DefaultAppName, moduleName, msg, e);
    }

    public static void error(String moduleName, String msg) {
        ReportManagerAPI.error(DefaultAppName, moduleName, msg);
    }

    public static void error(String moduleName, String msg, Throwable e) {
        ReportManagerAPI.error(DefaultAppName, moduleName, msg, e);
    }

    /**
     * Like trace and info, fatal has no Throwable overload; only debug, warn and error accept one.
     */
    public static void fatal(String moduleName, String msg) {
        ReportManagerAPI.fatal(DefaultAppName, moduleName, msg);
    }

}
