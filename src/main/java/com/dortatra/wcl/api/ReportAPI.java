package com.dortatra.wcl.api;

import com.dortatra.wcl.ReportDefinitions;
import com.dortatra.wcl.api.report.ReportGenericData;

import java.util.HashMap;

/**
 * Sends reports.
 */
public class ReportAPI {

  /*****************************************************
   * Native methods
   *******************************************/

  /**
   * Sends the custom report.
   *
   * @param reportId Id of the report.
   *
   * @param report Report data by key.
   */
  public native void report(int reportId, HashMap<ReportDefinitions.ReportKey, Object> report);

  /**
   * Sends the custom report with a custom data object.
   *
   * @param customReportData The report data.
   */
  public native void reportGeneric(ReportGenericData customReportData);

  /**
   * Add data which will be sent with every report as key value pair.
   *
   * @param key Payload key.
   *
   * @param value Payload value.
   */
  public native void addCommonPayload(String key, String value);

  private COMLib m_comlib;

  /**
   * The constructor is package-private, so instances are created only from within com.dortatra.wcl.api.
   */
  ReportAPI(COMLib comlib) {
    m_comlib = comlib;
  }
}
