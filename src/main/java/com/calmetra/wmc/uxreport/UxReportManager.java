/*
 * Adds debug logging around the library's report organizer. Each overridden method logs its name
 * and arguments, then calls the superclass method with the same arguments and returns its result
 * unchanged. addCommonPayload is the exception: it sends the pair straight to the library's report
 * API and, if library setup has not finished, defers that call until it has. Instances are
 * obtained through UxReportProvider, which exposes only the UxReportApi methods.
 */
package com.calmetra.wmc.uxreport;

import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportDefinitions;
import com.dortatra.wcl.api.report.ReportOrganizer;

/**
 * Package-private, so code outside this package gets it only as the UxReportApi returned by
 * UxReportProvider.
 */
class UxReportManager extends ReportOrganizer implements UxReportApi {

    private static final String TAG = "UXReportManager";

    /**
     * Logging always happens before the delegated call, so a logged line does not show that the
     * library accepted the request.
     */
    @Override
    public void createReport(ReportDefinitions.ReportID reportId) {
        Logger.debug(TAG, "Create report " + "| reportId=" + reportId + ";");
        super.createReport(reportId);
    }

    @Override
    public void deleteReport(ReportDefinitions.ReportID reportId) {
        Logger.debug(TAG, "Delete report " + "| reportId=" + reportId + ";");
        super.deleteReport(reportId);
    }

    @Override
    public void sendReport(ReportDefinitions.ReportID reportId) {
        Logger.debug(TAG, "Send report " + "| reportId=" + reportId + ";");
        super.sendReport(reportId);
    }

    @Override
    public void removeReportKey(ReportDefinitions.ReportID reportId, ReportDefinitions.ReportKey reportKey) {
        Logger.debug(TAG, "Remove report key " + "| reportId=" + reportId + "; reportKey=" + reportKey + ";");
        super.removeReportKey(reportId, reportKey);
    }

    @Override
    public void setReportKeyAsBoolean(ReportDefinitions.ReportID reportId, ReportDefinitions.ReportKey reportKey, boolean boolValue) {
        Logger.debug(TAG, "Set report key " + "| reportId=" + reportId + "; reportKey=" + reportKey + "; value=" + boolValue + ";");
        super.setReportKeyAsBoolean(reportId, reportKey, boolValue);
    }

    @Override
    public void setReportKeyAsDouble(ReportDefinitions.ReportID reportId, ReportDefinitions.ReportKey reportKey, double doubleValue) {
        Logger.debug(TAG, "Set report key " + "| reportId=" + reportId + "; reportKey=" + reportKey + "; value=" + doubleValue + ";");
        super.setReportKeyAsDouble(reportId, reportKey, doubleValue);
    }

    @Override
    public void setReportKeyAsInteger(ReportDefinitions.ReportID reportId, ReportDefinitions.ReportKey reportKey, int intValue) {
        Logger.debug(TAG, "Set report key " + "| reportId=" + reportId + "; reportKey=" + reportKey + "; value=" + intValue + ";");
        super.setReportKeyAsInteger(reportId, reportKey, intValue);
    }

    /**
     * Logs the whole value, which for Apdex keys can be a long comma-separated list built in
     * sendReports.
     */
    @Override
    public void setReportKeyAsString(ReportDefinitions.ReportID reportId, ReportDefinitions.ReportKey reportKey, String strValue) {
        Logger.debug(TAG, "Set report key " + "| reportId=" + reportId + "; reportKey=" + reportKey + "; value=" + strValue + ";");
        super.setReportKeyAsString(reportId, reportKey, strValue);
    }

    /**
     * The getters log the default that was passed in, not the value they return.
     */
    @Override
    public boolean getReportKeyAsBoolean(ReportDefinitions.ReportID reportId, ReportDefinitions.ReportKey reportKey, boolean defaultValue) {
        Logger.debug(TAG, "Get report key " + "| reportId=" + reportId + "; reportKey=" + reportKey + "; defaultValue=" + defaultValue + ";");
        return super.getReportKeyAsBoolean(reportId, reportKey, defaultValue);
    }

    @Override
    public double getReportKeyAsDouble(ReportDefinitions.ReportID reportId, ReportDefinitions.ReportKey reportKey, double defaultValue) {
        Logger.debug(TAG, "Get report key " + "| reportId=" + reportId + "; reportKey=" + reportKey + "; defaultValue=" + defaultValue + ";");
        return super.getReportKeyAsDouble(reportId, reportKey, defaultValue);
    }

    @Override
    public int getReportKeyAsInteger(ReportDefinitions.ReportID reportId, ReportDefinitions.ReportKey reportKey, int defaultValue) {
        Logger.debug(TAG, "Get report key " + "| reportId=" + reportId + "; reportKey=" + reportKey + "; defaultValue=" + defaultValue + ";");
        return super.getReportKeyAsInteger(reportId, reportKey, defaultValue);
    }

    @Override
    public String getReportKeyAsString(ReportDefinitions.ReportID reportId, ReportDefinitions.ReportKey reportKey, String defaultValue) {
        Logger.debug(TAG, "Get report key " + "| reportId=" + reportId + "; reportKey=" + reportKey + "; defaultValue=" + defaultValue + ";");
        return super.getReportKeyAsString(reportId, reportKey, defaultValue);
    }

    @Override
    public double getReportElapsedTimeSeconds(ReportDefinitions.ReportID reportId) {
        Logger.debug(TAG, "Get report elapsed time " + "| reportId=" + reportId + ";");
        return super.getReportElapsedTimeSeconds(reportId);
    }

    /**
     * Logs the same text as the seconds variant, so the log does not show which unit was
     * requested.
     */
    @Override
    public long getReportElapsedTimeMilliSeconds(ReportDefinitions.ReportID reportId) {
        Logger.debug(TAG, "Get report elapsed time " + "| reportId=" + reportId + ";");
        return super.getReportElapsedTimeMilliSeconds(reportId);
    }

    @Override
    public boolean reportExists(ReportDefinitions.ReportID reportId) {
        Logger.debug(TAG, "Check if report exists " + "| reportId=" + reportId + ";");
        return super.reportExists(reportId);
    }

    @Override
    public boolean reportKeyExists(ReportDefinitions.ReportID reportId, ReportDefinitions.ReportKey reportKey) {
        Logger.debug(TAG, "Check if report key exists " + "| reportId=" + reportId + "; key=" + reportKey + ";");
        return super.reportKeyExists(reportId, reportKey);
    }

    /**
     * key and value are final because the anonymous callback captures them for use after setup
     * completes.
     */
    @Override
    public void addCommonPayload(final String key, final String value) {
        // If setup has already completed, the payload is added at once. Otherwise a callback is
        // subscribed, and the add runs from onCOMLibSetupComplete with the same log line, on
        // whatever thread the library calls it from.
        if (COMLibImpl.isCOMLibSetupCompleted()) {
            Logger.debug(TAG, "Add common report parameter " + "| key=" + key + "; value=" + value + ";");
            COMLibApp.comLibInstance().apis().report().addCommonPayload(key, value);
        } else {
            // Each call made before setup subscribes a separate callback object.
            COMLibImpl.subscribeCOMLibSetup(new COMLibImpl.ICOMBLibInitializationCallback() {
                @Override
                public void onCOMLibSetupComplete() {
                    Logger.debug(TAG, "Add common report parameter " + "| key=" + key + "; value=" + value + ";");
                    COMLibApp.comLibInstance().apis().report().addCommonPayload(key, value);
                }
            });
        }
    }

}
