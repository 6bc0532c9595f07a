/*
 * Stand-in (engine): see EngineStandIn. The static form of the engine's reports keeps them as the
 * account's does (ShadowReportAPI).
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.ReportAPI;
import com.dortatra.wcl.ReportDefinitions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;

@Implements(value = ReportAPI.class, isInAndroidSdk = false)
public class ShadowStaticReportAPI {
    @Implementation
    protected static void report(int nReportID, HashMap<ReportDefinitions.ReportKey, Object> mapBundle) {
        ShadowReportAPI.keep(nReportID, mapBundle);
    }

    @Implementation
    protected static void addCommonPayload(String key, String value) {
        ShadowReportAPI.keepCommonPayload(key, value);
    }
}
