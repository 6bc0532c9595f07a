/*
 * Stand-in (engine): see EngineStandIn. The engine's log goes to the platform log.
 */
package com.dortatra.wcl.standin;

import android.util.Log;

import com.dortatra.wcl.ReportManagerAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ReportManagerAPI.class, isInAndroidSdk = false)
public class ShadowReportManagerAPI {
    private static final int[] PRIORITIES = {Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ASSERT};

    @Implementation
    protected static void jniLog(int level, String app, String module, String msg, Throwable t) {
        int priority = level >= 0 && level < PRIORITIES.length ? PRIORITIES[level] : Log.INFO;
        String tag = module != null ? module : (app != null ? app : "COMLib");
        Log.println(priority, tag, t != null ? msg + "\n" + Log.getStackTraceString(t) : String.valueOf(msg));
    }

    @Implementation
    protected static boolean configure(String name, String value, int origins) {
        return true;
    }
}
