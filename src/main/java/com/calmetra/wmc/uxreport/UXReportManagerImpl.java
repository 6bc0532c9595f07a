package com.calmetra.wmc.uxreport;

import com.dortatra.wcl.ReportAPI;
import com.dortatra.wcl.ReportDefinitions.ReportID;
import com.dortatra.wcl.ReportDefinitions.ReportKey;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportOrganizer;

/**
 * Each method writes a debug log line and then hands the call to ReportOrganizer. Return values
 * pass through unchanged, so behaviour beyond logging comes from the superclass.
 */
public class UXReportManagerImpl extends ReportOrganizer implements IUXReportManager {

    /**
     * Log tag shared by every message this class writes, so all report activity can be filtered
     * under one tag.
     */
    private static final String TAG = "UXReportManager";

    /**
     * Creates a new report.
     *
     * @param reportId ReportID used to identify the report.
     */
    @Override
    public void createReport(ReportID reportId) {
        // The log line is written before the superclass call, so it still appears when that call
        // throws.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Create report | " +
                "reportId=" + reportId + ";");
        super.createReport(reportId);
    }

    /**
     * Deletes the report.
     *
     * @param reportId ReportID used to identify the report.
     */
    @Override
    public void deleteReport(ReportID reportId) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Delete report | " +
                "reportId=" + reportId + ";");
        super.deleteReport(reportId);
    }

    /**
     * Sends the report.
     *
     * @param reportId ReportID used to identify the report.
     */
    @Override
    public void sendReport(ReportID reportId) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Send report | " +
                "reportId=" + reportId + ";");
        super.sendReport(reportId);
    }

    /**
     * Removes a report key or data model entry.
     *
     * @param reportId  ReportID used to identify the report.
     * @param reportKey Report key to remove.
     */
    @Override
    public void removeReportKey(ReportID reportId, ReportKey reportKey) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Remove report key | " +
                "reportId=" + reportId +
                "; reportKey=" + reportKey + ";");
        super.removeReportKey(reportId, reportKey);
    }

    /**
     * Sets a report key or data model entry as boolean.
     *
     * @param reportId  ReportID used to identify the report.
     * @param reportKey Name of the report key to be inserted.
     * @param value     Value of the report key to be inserted as boolean.
     */
    @Override
    public void setReportKeyAsBoolean(ReportID reportId, ReportKey reportKey, boolean value) {
        // The value is logged through string concatenation, so the log shows Java's default text
        // form, for example true or false.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Set report key | " +
                "reportId=" + reportId +
                "; reportKey=" + reportKey +
                "; value=" + value + ";");
        super.setReportKeyAsBoolean(reportId, reportKey, value);
    }

    /**
     * Sets a report key or data model entry as double.
     *
     * @param reportId  ReportID used to identify the report.
     * @param reportKey Name of the report key to be inserted.
     * @param value     Value of the report key to be inserted as double.
     */
    @Override
    public void setReportKeyAsDouble(ReportID reportId, ReportKey reportKey, double value) {
        // Doubles print in Java's default form, for example 0.5 as 0.5 and 10000000.0 as 1.0E7.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Set report key | " +
                "reportId=" + reportId +
                "; reportKey=" + reportKey +
                "; value=" + value + ";");
        super.setReportKeyAsDouble(reportId, reportKey, value);
    }

    /**
     * Sets a report key or data model entry as int.
     *
     * @param reportId  ReportID used to identify the report.
     * @param reportKey Name of the report key to be inserted.
     * @param value     Value of the report key to be inserted as int.
     */
    @Override
    public void setReportKeyAsInteger(ReportID reportId, ReportKey reportKey, int value) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Set report key | " +
                "reportId=" + reportId +
                "; reportKey=" + reportKey +
                "; value=" + value + ";");
        super.setReportKeyAsInteger(reportId, reportKey, value);
    }

    /**
     * Sets a report key or data model entry as String.
     *
     * @param reportId  ReportID used to identify the report.
     * @param reportKey Name of the report key to be inserted.
     * @param value     Value of the report key to be inserted as String.
     */
    @Override
    public void setReportKeyAsString(ReportID reportId, ReportKey reportKey, String value) {
        // A null value is logged as the text null, while the null reference itself is still passed
        // to the superclass.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Set report key | " +
                "reportId=" + reportId +
                "; reportKey=" + reportKey +
                "; value=" + value + ";");
        super.setReportKeyAsString(reportId, reportKey, value);
    }

    /**
     * Gets the value of the report key as boolean.
     *
     * @param reportId     ReportID used to identify the report.
     * @param reportKey    Name of the report key to be retrieved.
     * @param defaultValue Default value that will be returned if no report key is found.
     * @return Value of the report key retrieved as boolean and if no report key is found associated to this reportKey, the defaultValue is returned.
     */
    @Override
    public boolean getReportKeyAsBoolean(ReportID reportId, ReportKey reportKey, boolean defaultValue) {
        // Only the default value is logged, not the value that is returned, so the log cannot show
        // what was actually read.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Get report key | " +
                "reportId=" + reportId +
                "; reportKey=" + reportKey +
                "; defaultValue=" + defaultValue + ";");
        return super.getReportKeyAsBoolean(reportId, reportKey, defaultValue);
    }

    /**
     * Gets the value of the report key as double.
     *
     * @param reportId     ReportID used to identify the report.
     * @param reportKey    Name of the report key to be retrieved.
     * @param defaultValue Default value that will be returned if no report key is found.
     * @return Value of the report key retrieved as double and if no report key is found associated to this reportKey, the defaultValue is returned.
     */
    @Override
    public double getReportKeyAsDouble(ReportID reportId, ReportKey reportKey, double defaultValue) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Get report key | " +
                "reportId=" + reportId +
                "; reportKey=" + reportKey +
                "; defaultValue=" + defaultValue + ";");
        return super.getReportKeyAsDouble(reportId, reportKey, defaultValue);
    }

    /**
     * Gets the value of the report key as int.
     *
     * @param reportId     ReportID used to identify the report.
     * @param reportKey    Name of the report key to be retrieved.
     * @param defaultValue Default value that will be returned if no report key is found.
     * @return Value of the report key retrieved as int and if no report key is found associated to this reportKey, the defaultValue is returned.
     */
    @Override
    public int getReportKeyAsInteger(ReportID reportId, ReportKey reportKey, int defaultValue) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Get report key | " +
                "reportId=" + reportId +
                "; reportKey=" + reportKey +
                "; defaultValue=" + defaultValue + ";");
        return super.getReportKeyAsInteger(reportId, reportKey, defaultValue);
    }

    /**
     * Gets the value of the report key as String.
     *
     * @param reportId     ReportID used to identify the report.
     * @param reportKey    Name of the report key to be retrieved.
     * @param defaultValue Default value that will be returned if no report key is found.
     * @return Value of the report key retrieved as String and if no report key is found associated to this reportKey, the defaultValue is returned.
     */
    @Override
    public String getReportKeyAsString(ReportID reportId, ReportKey reportKey, String defaultValue) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Get report key | " +
                "reportId=" + reportId +
                "; reportKey=" + reportKey +
                "; defaultValue=" + defaultValue + ";");
        return super.getReportKeyAsString(reportId, reportKey, defaultValue);
    }

    /**
     * Gets the elapsed time in seconds.
     *
     * @param reportId ReportID used to identify the report.
     * @return Elapsed time in seconds.
     */
    @Override
    public double getReportElapsedTimeSeconds(ReportID reportId) {
        // This message is identical to the one in the milliseconds getter, so the log does not
        // show which unit was requested.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Get report elapsed time | " +
                "reportId=" + reportId + ";");
        return super.getReportElapsedTimeSeconds(reportId);
    }

    /**
     * Gets the elapsed time in milliseconds.
     *
     * @param reportId ReportID used to identify the report.
     * @return Elapsed time in milliseconds.
     */
    @Override
    public long getReportElapsedTimeMilliSeconds(ReportID reportId) {
        // The milliseconds result is a long, so any fraction of a millisecond is lost, unlike the
        // double returned by the seconds getter.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Get report elapsed time | " +
                "reportId=" + reportId + ";");
        return super.getReportElapsedTimeMilliSeconds(reportId);
    }

    /**
     * Checks if the report exists.
     *
     * @param reportId ReportID used to identify the report.
     * @return If report exists.
     */
    @Override
    public boolean reportExists(ReportID reportId) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Check if report exists | " +
                "reportId=" + reportId + ";");
        return super.reportExists(reportId);
    }

    /**
     * Checks if the report key exists.
     *
     * @param reportId  ReportID used to identify the report.
     * @param reportKey Name of the report key to be checked.
     * @return If report key exists.
     */
    @Override
    public boolean reportKeyExists(ReportID reportId, ReportKey reportKey) {
        // The key is labelled key= here rather than reportKey= as in the other messages, which
        // matters when searching the logs.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Check if report key exists | " +
                "reportId=" + reportId +
                "; key=" + reportKey + ";");
        return super.reportKeyExists(reportId, reportKey);
    }

    /**
     * Adds a new common report parameter to all the reports.
     *
     * @param key   Name of the parameter to be added to the report.
     * @param value Value of the parameter to be added to the report.
     */
    @Override
    public void addCommonPayload(String key, String value) {
        // No ReportID is involved, so the log line has no reportId field.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Add common report parameter | " +
                "key=" + key +
                "; value=" + value + ";");
        // Unlike the other methods, this calls the static ReportAPI and not the superclass, and it
        // takes no ReportID.
        ReportAPI.addCommonPayload(key, value);
    }
}
