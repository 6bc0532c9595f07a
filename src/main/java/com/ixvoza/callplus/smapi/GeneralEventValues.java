/*
 * Holds string constants shared by the event classes: the module tag that every payload in this
 * package carries, the true/false text used for flags, and sets of values for call technologies,
 * content bearers, call directions and trigger sources.
 */
package com.ixvoza.callplus.smapi;

public class GeneralEventValues {
  
  public static final String CALLPLUS_MODULE= "ux-cplus";
  
  /**
   * Flag text; EventUnanswered turns its boolean into one of these two strings.
   */
  public static final String VALUE_TRUE="true";
  
  public static final String VALUE_FALSE="false";
  
  public static final String CALL_VOWIFI="vowifi";
  
  public static final String CALL_VOLTE="volte";
  
  public static final String CALL_VILTE="vilte";
  
  public static final String CALL_VIIP="viip";
  
  public static final String CALL_VOIP="voip";
  
  public static final String CALL_CS="cs";
  
  public static final String CONTENT_BEARER_CALLPLUS="cplus";
  
  public static final String CONTENT_BEARER_SMS="sms";
  
  public static final String CONTENT_BEARER_RCS="rcs";
  
  /**
   * The TRIGGER_* values are internal identifiers that EventViewOpen converts into the lowercase
   * form it sends. TRIGGER_INCOMING and TRIGGER_WEB_INTERFACE have no entry there and would be
   * sent exactly as written.
   */
  public static final String TRIGGER_ICON="TRIGGER_ICON";
  
  public static final String TRIGGER_INCOMING="TRIGGER_INCOMING";
  
  public static final String TRIGGER_MESSAGE_PLUS="TRIGGER_MESSAGE_PLUS";
  
  public static final String TRIGGER_NOTIFICATIONS="TRIGGER_NOTIFICATIONS";
  
  public static final String TRIGGER_SETTINGS_REQUEST="TRIGGER_SETTINGS_REQUEST";
  
  public static final String TRIGGER_DIALER="TRIGGER_DIALER";
  
  public static final String TRIGGER_OTHER_APP="TRIGGER_OTHER_APP";
  
  public static final String TRIGGER_CALL_LOG="TRIGGER_CALL_LOG";
  
  public static final String TRIGGER_WEB_INTERFACE="TRIGGER_WEB_INTERFACE";

  public static final String WEB_INTERFACE_VALUE="web-interface";
  
  public static final String NONE_VALUE="none";
  
  public static final String TRIGGER_CONTACTS="TRIGGER_CONTACTS";
  
  public static final String TRIGGER_FAVORITES="TRIGGER_FAVORITES";
  
  public static final String TRIGGER_CALL_DETAILS="TRIGGER_CALL_DETAILS";
  
  public static final String WEARABLE_VALUE="wearable";
  
  public static final String CALL_INCOMING="incoming";
  
  public static final String CALL_OUTGOING="outgoing";
  
}
