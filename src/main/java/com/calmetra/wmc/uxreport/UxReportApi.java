package com.calmetra.wmc.uxreport;

import com.dortatra.wcl.ReportDefinitions;

/**
 * The report operations used by the Apdex sender: create a report, set string keys, send, delete,
 * and add common payload.
 */
public interface UxReportApi {

    void createReport(ReportDefinitions.ReportID reportId);

    /**
     * Delete a previous created report
     *
     * @param reportId the report identifier
     */
    void deleteReport(ReportDefinitions.ReportID reportId);

    /**
     * Send a previous created report
     *
     * @param reportId the report identifier
     */
    void sendReport(ReportDefinitions.ReportID reportId);

    /**
     * Set a specific report key as string.
     *
     * @param reportId  the report identifier
     * @param reportKey the key identifier
     * @param strValue  the report key value represented as string
     */
    void setReportKeyAsString(ReportDefinitions.ReportID reportId,
                              ReportDefinitions.ReportKey reportKey,
                              String strValue);

    /**
     * Adds a key and value to the common report payload. UxReportManager defers this until COMLib
     * setup has completed.
     */
    void addCommonPayload(String key, String value);
}
