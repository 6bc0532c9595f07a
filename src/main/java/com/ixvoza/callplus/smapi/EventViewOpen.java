/*
 * Describes a "view-open" event that records which screen was opened and what led to it. The
 * constructor translates known trigger constants from GeneralEventValues into the form sent in the
 * event. getPayloadMap then writes the view and the translated trigger onto the base event's map,
 * with the module name and an optional RCS identity.
 */
package com.ixvoza.callplus.smapi;

import android.text.TextUtils;

import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.utils.Logger;

import java.util.Map;

public class EventViewOpen extends BaseEvent {

  private static final String SMAPI_ACTION_VIEW_OPEN = "view-open";

  private static final String LOGTAG = EventViewOpen.class.getName();

  private static final String VIEW = "view";

  private static final String TRIGGER = "trigger";

  /**
   * Public view values for the view argument; the constructor stores whichever string is passed.
   */
  public static final String IN_CALL_SHARING_PAGE = "in-call-sharing";

  public static final String LEAVE_A_MESSAGE_PAGE = "after-call-sharing";

  public static final String WIZARD_PAGE = "wizard";

  public static final String CALL_LOG_PAGE = "call-log";

  public static final String FAVOURITES_PAGE = "favourites";

  public static final String CONTACTS_PAGE = "contacts";
  
  public static final String CALL_COMPOSER_PAGE = "call-composer";

  public static final String CONTACT_MEDIA_GALLERY_PAGE = "contact_media_gallery";
  
  /**
   * This value has no entry in the conversion table, so a caller that passes it gets it sent
   * unchanged.
   */
  public static final String VIEW_OPEN_TRIGGER_NAVIGATION = "internal-navigation";
  
  public static final String CALL_DETAILS_PAGE = "call-details";

  public static final String MPLUS_PAGE = "mplus";
  
  public static final String TERMS_AND_CONDITIONS_PAGE = "terms-and-conditions";

  public static final String FAQS_PAGE = "faqs";

  /**
   * Outgoing trigger values, produced only by convertTriggerForViewOpenEvents.
   */
  private static final String VIEW_OPEN_TRIGGER_OTHER_APP = "other-app";

  private static final String VIEW_OPEN_TRIGGER_APP_CONTACTS = "app-contacts";

  private static final String VIEW_OPEN_TRIGGER_APP_CALL_LOG = "app-call-log";

  private static final String VIEW_OPEN_TRIGGER_APP_DIALER = "app-dialer";

  private static final String VIEW_OPEN_TRIGGER_APP_CALL_DETAILS = "app-call-details";

  private static final String VIEW_OPEN_TRIGGER_APP_FAVORITES = "app-favorites";

  private static final String VIEW_OPEN_TRIGGER_MESSAGE_PLUS = "mplus";

  private static final String VIEW_OPEN_TRIGGER_NOTIFICATIONS = "notifications";

  private static final String VIEW_OPEN_TRIGGER_ICON = "icon";

  private static final String VIEW_OPEN_TRIGGER_SETTINGS_REQUEST = "settings-request";
  
  private static final long serialVersionUID = 7686901438176878727L;

  private String view;

  private String trigger;

  public EventViewOpen(String view, String trigger) {
    super(SMAPI_ACTION_VIEW_OPEN);
    this.view = view;
    // Conversion happens once here, so the trigger field always holds the outgoing form and
    // getPayloadMap sends it without further work.
    this.trigger = convertTriggerForViewOpenEvents(trigger);
  }

  /**
   * Maps an incoming trigger to its outgoing value through a chain of case-sensitive equals
   * checks. For example, GeneralEventValues.TRIGGER_DIALER ("TRIGGER_DIALER") becomes
   * "app-dialer". A null or empty input yields "", so the payload then holds an empty string
   * rather than null.
   */
  private String convertTriggerForViewOpenEvents(String originOfTheCall) {
    String convertedTrigger = "";
    // TextUtils.isEmpty also returns true for null, so the equals calls below are never made on a
    // null reference.
    if (!TextUtils.isEmpty(originOfTheCall)) {
      if (originOfTheCall.equals(GeneralEventValues.TRIGGER_CALL_DETAILS)) {
        convertedTrigger = VIEW_OPEN_TRIGGER_APP_CALL_DETAILS;
      } else if (originOfTheCall.equals(GeneralEventValues.TRIGGER_CONTACTS)) {
        convertedTrigger = VIEW_OPEN_TRIGGER_APP_CONTACTS;
      } else if (originOfTheCall.equals(GeneralEventValues.TRIGGER_CALL_LOG)) {
        convertedTrigger = VIEW_OPEN_TRIGGER_APP_CALL_LOG;
      } else if (originOfTheCall.equals(GeneralEventValues.TRIGGER_DIALER)) {
        convertedTrigger = VIEW_OPEN_TRIGGER_APP_DIALER;
      } else if (originOfTheCall.equals(GeneralEventValues.TRIGGER_FAVORITES)) {
        convertedTrigger = VIEW_OPEN_TRIGGER_APP_FAVORITES;
      } else if (originOfTheCall.equals(GeneralEventValues.TRIGGER_OTHER_APP)) {
          convertedTrigger = VIEW_OPEN_TRIGGER_OTHER_APP;
      } else if (originOfTheCall.equals(GeneralEventValues.TRIGGER_MESSAGE_PLUS)) {
          convertedTrigger = VIEW_OPEN_TRIGGER_MESSAGE_PLUS;
      } else if (originOfTheCall.equals(GeneralEventValues.TRIGGER_ICON)) {
          convertedTrigger = VIEW_OPEN_TRIGGER_ICON;
      } else if (originOfTheCall.equals(GeneralEventValues.TRIGGER_NOTIFICATIONS)) {
        convertedTrigger = VIEW_OPEN_TRIGGER_NOTIFICATIONS;
      } else if (originOfTheCall.equals(GeneralEventValues.TRIGGER_SETTINGS_REQUEST)) {
        convertedTrigger = VIEW_OPEN_TRIGGER_SETTINGS_REQUEST;
      } else {
        // Values not in the table, such as TRIGGER_INCOMING, TRIGGER_WEB_INTERFACE or
        // "internal-navigation", pass through unchanged.
        convertedTrigger = originOfTheCall;
      }
    }
    return convertedTrigger;
  }

  @Override
  public Map<String, String> getPayloadMap() {
    Logger.d(LOGTAG, "Smapi EventViewOpen getPayloadMap -> view:"+view+" trigger:"+trigger);
    Map<String, String> payloadMap = super.getPayloadMap();
    payloadMap.put(VIEW, view);
    payloadMap.put(TRIGGER, trigger);
    payloadMap.put("module", GeneralEventValues.CALLPLUS_MODULE);
    // The identity key is added only when an identity is available.
    if(ICPlusInitImpl.getRcsIdentity()!=null){
    	payloadMap.put("rcs-identity", ICPlusInitImpl.getRcsIdentity());
    }
    return payloadMap;
  }
}
