/*
 * Describes an event logged under the action "after-call-share" that carries four fields: a
 * service, a reason type, a content bearer and whether SMS was used. The constructor fixes all
 * four, and getPayloadMap writes them onto the base event's map along with the module name and,
 * when one exists, the RCS identity.
 */
package com.ixvoza.callplus.smapi;

import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.utils.Logger;

import java.util.Map;

public class EventUnanswered extends BaseEvent {

  private static final String SMAPI_ACTION_UNANSWERED = "after-call-share";

  private static final String LOGTAG = EventUnanswered.class.getName();

  private static final String UNANSWERED_SERVICE = "service";

  private static final String UNANSWERED_CHAT_REASON = "chat-reason";

  private static final String UNANSWERED_CONTENT_BEARER = "content-bearer";

  /**
   * Public values offered to callers for the string fields. The constructor does not check that a
   * passed value is one of them, so any string reaches the payload.
   */
  public static final String UNANSWERED_CHAT = "chat";

  public static final String UNANSWERED_AUDIO = "audio";

  public static final String UNANSWERED_NOT_SET = "not-set";

  public static final String UNANSWERED_PRESET = "preset";

  public static final String UNANSWERED_CUSTOM = "custom";
  
  private static final String UNANSWERED_SMS_API = "sms-api";

  private static final long serialVersionUID = -3252341558680686054L;

  private String service;

  private String reasonType;

  private String contentBearer;

  private String sms;

  public EventUnanswered(String service, String reasonType, String contentBearer, boolean sms) {
    super(SMAPI_ACTION_UNANSWERED);
    this.service = service;
    this.reasonType = reasonType;
    this.contentBearer = contentBearer;
    // The boolean is stored as the text "true" or "false" because the payload map holds only
    // strings.
    this.sms = sms?GeneralEventValues.VALUE_TRUE:GeneralEventValues.VALUE_FALSE;
  }

  @Override
  public Map<String, String> getPayloadMap() {
    Logger.d(LOGTAG, "Smapi EventUnanswered getPayloadMap");
    Map<String, String> payloadMap = super.getPayloadMap();
    payloadMap.put(UNANSWERED_SERVICE, service);
    payloadMap.put(UNANSWERED_CHAT_REASON, reasonType);
    payloadMap.put(UNANSWERED_CONTENT_BEARER, contentBearer);
    payloadMap.put(UNANSWERED_SMS_API, sms);
    payloadMap.put("module", GeneralEventValues.CALLPLUS_MODULE);
    // The identity entry is omitted when none is available, so the payload never carries a null
    // identity.
    if(ICPlusInitImpl.getRcsIdentity()!=null){
    	payloadMap.put("rcs-identity", ICPlusInitImpl.getRcsIdentity());
    }
    return payloadMap;
  }
}
