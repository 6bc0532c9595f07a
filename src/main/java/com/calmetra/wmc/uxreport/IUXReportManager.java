package com.calmetra.wmc.uxreport;

import com.dortatra.wcl.ReportDefinitions;

/**
 * UXReportManager Interface. Abstracts access to {@link com.dortatra.wcl.ReportOrganizer} and {@link com.dortatra.wcl.ReportManagerAPI} and its logging functionalities.
 * @see com.dortatra.wcl.ReportOrganizer
 * @see com.dortatra.wcl.ReportManagerAPI
 */
public abstract interface IUXReportManager {
    /**
     * \brief Creates a new report.
     *
     * @param reportId ID of the report originating the occurred event.
     */
    void createReport(ReportDefinitions.ReportID reportId);

    /**
     * \brief Deletes a report instance.
     *
     * @param reportId ID of the report originating the occurred event.
     */
    void deleteReport(ReportDefinitions.ReportID reportId);

    /**
     * \brief Sends the report.
     *
     * @param reportId ID of the report originating the occurred event.
     */
    void sendReport(ReportDefinitions.ReportID reportId);

    /**
     * \brief Removes a key of the report.
     *
     * @param reportId ID of the report originating the occurred event.
     * @param reportKey Report key, platform specific, to be removed.
     */
    void removeReportKey(ReportDefinitions.ReportID reportId, ReportDefinitions.ReportKey reportKey);

    /**
     * \brief Sets a boolean value in the report, stored as a key.
     *
     * @param reportId ID of the report originating the occurred event.
     * @param reportKey Report key, platform specific, that will hold boolean \p value.
     * @param value Value to set, of type boolean, associated with \p reportKey in the report.
     */
    void setReportKeyAsBoolean(ReportDefinitions.ReportID reportId, ReportDefinitions.ReportKey reportKey, boolean value);

    /**
     * \brief Sets a double value in the report, stored as a key.
     *
     * @param reportId ID of the report originating the occurred event.
     * @param reportKey Report key, platform specific, that will hold double \p value.
     * @param value Value to set, of type double, associated with \p reportKey in the report.
     */
    void setReportKeyAsDouble(ReportDefinitions.ReportID reportId, ReportDefinitions.ReportKey reportKey, double value);

    /**
     * \brief Sets an integer value in the report, stored as a key.
     *
     * @param reportId ID of the report originating the occurred event.
     * @param reportKey Report key, platform specific, that will hold integer \ref value.
     * @param value Value to set, of type integer, associated with \p reportKey in the report.
     */
    void setReportKeyAsInteger(ReportDefinitions.ReportID reportId, ReportDefinitions.ReportKey reportKey, int value);

    /**
     * \brief Sets a string value in the report, stored as a key.

     * @param reportId ID of the report originating the occurred event.
     * @param reportKey Report key, platform specific, that will hold string \ref value.
     * @param value Value to set, of type string, associated with \p reportKey in the report.
     */
    void setReportKeyAsString(ReportDefinitions.ReportID reportId, ReportDefinitions.ReportKey reportKey, String value);

    /**
     * \brief Gets a boolean value from the report, stored as a key.
     *
     * @param reportId ID of the report originating the occurred event.
     * @param reportKey Report key, platform specific, that holds boolean \ref defaultValue.
     * @param defaultValue Value associated with \ref reportKey which will be used if a value isn't currently set.
     * @return Value associated with \ref reportKey in the report or \ref defaultValue if there isn't a value set yet.
     */
    boolean getReportKeyAsBoolean(ReportDefinitions.ReportID reportId, ReportDefinitions.ReportKey reportKey, boolean defaultValue);

    /**
     * \brief Gets a double value from the report, stored as a key.
     *
     * @param reportId ID of the report originating the occurred event.
     * @param reportKey Report key, platform specific, that holds double \ref defaultValue.
     * @param defaultValue Value associated with \ref reportKey which will be used if a value isn't currently set.
     * @return Value associated with \ref reportKey in the report or \ref defaultValue if there isn't a value set yet.
     */
    double getReportKeyAsDouble(ReportDefinitions.ReportID reportId, ReportDefinitions.ReportKey reportKey, double defaultValue);

    /**
     * \brief Gets an integer value from the report, stored as a key.
     *
     * @param reportId ID of the report originating the occurred event.
     * @param reportKey Report key, platform specific, that holds integer \ref defaultValue.
     * @param defaultValue Value associated with \ref reportKey which will be used if a value isn't currently set.
     * @return Value associated with \ref reportKey in the report or \ref defaultValue if there isn't a value set yet.
     */
    int getReportKeyAsInteger(ReportDefinitions.ReportID reportId, ReportDefinitions.ReportKey reportKey, int defaultValue);

    /**
     * \brief Gets a string value from the report, stored as a key.
     *
     * @param reportId ID of the report originating the occurred event.
     * @param reportKey Report key, platform specific, that holds string \ref defaultValue.
     * @param defaultValue Value associated with \ref reportKey which will be used if a value isn't currently set.
     * @return Value associated with \ref reportKey in the report or \ref defaultValue if there isn't a value set yet.
     */
    String getReportKeyAsString(ReportDefinitions.ReportID reportId, ReportDefinitions.ReportKey reportKey, String defaultValue);

    /**
     * \brief Gets elapsed time of \p reportId in seconds since it was created.
     *
     * @param reportId ID of the report originating the occurred event.
     * @return Seconds elapsed since the report was created.
     */
    double getReportElapsedTimeSeconds(ReportDefinitions.ReportID reportId);

    /**
     * \brief Gets elapsed time of \p reportId in milliseconds since it was created.
     *
     * @param reportId ID of the report originating the occurred event.
     * @return Milliseconds elapsed since the report was created.
     */
    long getReportElapsedTimeMilliSeconds(ReportDefinitions.ReportID reportId);

    /**
     * \brief Checks if \p reportId exists.
     *
     * @param reportId ID of the report originating the occurred event.
     * @return True if report exists, false otherwise.
     */
    boolean reportExists(ReportDefinitions.ReportID reportId);

    /**
     * \brief Checks if \p reportKey exists in \p reportId.
     *
     * @param reportId ID of the report originating the occurred event.
     * @param reportKey Report key, platform specific, to be checked.
     * @return True if key exists in report, false otherwise.
     */
    boolean reportKeyExists(ReportDefinitions.ReportID reportId, ReportDefinitions.ReportKey reportKey);

    /**
     * \brief Adds a new common report parameter to all the reports.
     *
     * @param key Name of the parameter to be added to the report.
     * @param value Value of the parameter associated with the \p key.
     */
    void addCommonPayload(String key, String value);
}
