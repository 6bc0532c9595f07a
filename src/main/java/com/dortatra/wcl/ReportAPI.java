package com.dortatra.wcl;

import java.util.HashMap;

/**
 * Native bridge. Callers pass a report ID as the ordinal of ReportDefinitions.ReportID.
 */
public class ReportAPI {

    /**
     * Reports a new event, identified by the ordinal of its ReportID, together with its key/value data.
     *
     * @see ReportDefinitions
     */
    public static native void report(int nReportID, HashMap<ReportDefinitions.ReportKey, Object> mapBundle);

    /**
     * Adds a common reporting field, given as a key and a value.
     *
     * @see ReportDefinitions
     */
    public static native void addCommonPayload(String key, String value);

}
