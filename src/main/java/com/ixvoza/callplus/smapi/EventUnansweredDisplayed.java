/*
 * Describes an "after-call-menu-displayed" event whose only field is the call type. getPayloadMap
 * adds that field under "call-type" to the base event's entries, along with the module name and,
 * when one is available, the RCS identity.
 */
package com.ixvoza.callplus.smapi;

import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.utils.Logger;

import java.util.Map;

public class EventUnansweredDisplayed extends BaseEvent {

  private static final String SMAPI_ACTION_UNANSWERED_DISPLAYED = "after-call-menu-displayed";

  private static final String LOGTAG = EventUnansweredDisplayed.class.getName();

  private static final String UNANSWERED_CALL_TYPE = "call-type";

  private static final long serialVersionUID = 78729L;
  
  private String callType;

  /**
   * The call type is stored unchecked and sent exactly as passed.
   */
  public EventUnansweredDisplayed(String callType) {
    super(SMAPI_ACTION_UNANSWERED_DISPLAYED);
    this.callType = callType;
  }
  
  @Override
  public Map<String, String> getPayloadMap() {
    Logger.d(LOGTAG, "Smapi EventUnansweredDisplayed getPayloadMap");
    Map<String, String> payloadMap = super.getPayloadMap();
    payloadMap.put(UNANSWERED_CALL_TYPE, callType);
    
    payloadMap.put("module", GeneralEventValues.CALLPLUS_MODULE);
    // The identity key is left out entirely when no RCS identity is available.
    if(ICPlusInitImpl.getRcsIdentity()!=null){
    	payloadMap.put("rcs-identity", ICPlusInitImpl.getRcsIdentity());
    }
    return payloadMap;
  }
}
