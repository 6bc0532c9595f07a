/*
 * Holds number-handling settings read through getters: home and network MCC and country code,
 * default domain, number URI schemas, dial-prefix lists, a short-code pattern and boolean
 * switches. With protected fields and no setters, subclasses or package code fill them; unset
 * fields read as null or false.
 */
package com.dortatra.wcl;

import java.util.List;

public class UtilsConfiguration {
  public String getMCC() { return m_mcc; }
  public String getCountryCode() { return m_countryCode; }
  public String getDefaultDomain() { return m_defaultDomain; }
  public URI.Schema getIntNumberSchema() { return m_intNumberSchema; }
  public URI.Schema getNatNumberSchema() { return m_natNumberSchema; }
  public String getNetworkCountryCode() { return m_networkCountryCode; }
  public String getNetworkMCC() { return m_networkMCC; }
  /**
   * This returns m_enforceTelURIInternational, and the next getter returns
   * m_phoneNumberAllowNatStartZero, despite the differing names.
   */
  public boolean getUriEnforceInternationalFormat() { return m_enforceTelURIInternational; }
  public boolean getPhoneNumberAllowNatFmtStartZero() { return m_phoneNumberAllowNatStartZero; }
  /**
   * Lists are returned as the field itself, so a caller's change alters this configuration.
   */
  public List<String> getInternationalDialPrefixes() { return m_internationalDialPrefixes; }
  public List<String> getInternationalReplaceByCountryCode() { return m_internationalReplaceByCountryCode; }
  public String getShortCodeRegex() { return m_shortCodeRegex; }
  public boolean getAllowCountryCodeDup() { return m_allowCountryCodeDup; }

  protected String    m_mcc;
  protected String    m_countryCode;
  protected String    m_defaultDomain;
  protected boolean   m_enforceTelURIInternational;
  protected URI.Schema  m_intNumberSchema;
  protected URI.Schema  m_natNumberSchema;
  protected String    m_networkMCC;
  protected String    m_networkCountryCode;
  protected boolean   m_phoneNumberAllowNatStartZero;
  protected List<String> m_internationalDialPrefixes;
  protected List<String> m_internationalReplaceByCountryCode;
  protected String m_shortCodeRegex;
  protected boolean m_allowCountryCodeDup;
}
