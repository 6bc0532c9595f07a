/*
 * Stand-in (engine): see EngineStandIn. The engine's reports (usage reports, crash dumps) are kept,
 * not uploaded, in reports(): a report as "<report id's name>:<its keys and values>", a value the app adds
 * to every report as "payload:<key>:<value>", for both forms of the API (ShadowStaticReportAPI
 * hands on to this one). They are kept apart from EngineStandIn.events(), as the app sends them at
 * any time.
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.ReportDefinitions;
import com.dortatra.wcl.api.ReportAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Implements(value = ReportAPI.class, isInAndroidSdk = false)
public class ShadowReportAPI {
    private static final List<String> sReports = new ArrayList<String>();

    /** The reports kept so far (a copy). */
    public static List<String> reports() {
        synchronized (sReports) {
            return new ArrayList<String>(sReports);
        }
    }

    static void keep(int reportId, HashMap<ReportDefinitions.ReportKey, Object> report) {
        synchronized (sReports) {
            ReportDefinitions.ReportID[] ids = ReportDefinitions.ReportID.values();
            sReports.add((reportId >= 0 && reportId < ids.length ? ids[reportId] : reportId) + ":" + report);
        }
    }

    static void keepCommonPayload(String key, String value) {
        synchronized (sReports) {
            sReports.add("payload:" + key + ":" + value);
        }
    }

    @Implementation
    protected void report(int reportId, HashMap<ReportDefinitions.ReportKey, Object> report) {
        keep(reportId, report);
    }

    @Implementation
    protected void addCommonPayload(String key, String value) {
        keepCommonPayload(key, value);
    }
}
