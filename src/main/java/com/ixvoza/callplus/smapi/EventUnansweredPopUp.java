/*
 * Describes a "popup-after-call" event that records which popup action was chosen, with
 * ACTION_RECALL and ACTION_ADD_MESSAGE as the published values. getPayloadMap writes the action
 * under "action" with the module name and an optional RCS identity.
 */
package com.ixvoza.callplus.smapi;

import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.utils.Logger;

import java.util.Map;

public class EventUnansweredPopUp extends BaseEvent {

  private static final String SMAPI_ACTION_UNANSWERED_POPUP = "popup-after-call";

  private static final String LOGTAG = EventUnansweredPopUp.class.getName();

  private static final String UNANSWERED_POPUP_ACTION = "action";

  /**
   * Values for popupAction. The constructor accepts any string, so these values are not enforced.
   */
  public static final String ACTION_RECALL = "re-call";
  public static final String ACTION_ADD_MESSAGE = "add-message";
  private static final long serialVersionUID = 78728L;
  
  private String popupAction;

  public EventUnansweredPopUp(String popupAction) {
    super(SMAPI_ACTION_UNANSWERED_POPUP);
    this.popupAction = popupAction;
  }
  
  @Override
  public Map<String, String> getPayloadMap() {
    Logger.d(LOGTAG, "Smapi EventUnansweredPopUp getPayloadMap");
    Map<String, String> payloadMap = super.getPayloadMap();
    payloadMap.put(UNANSWERED_POPUP_ACTION, popupAction);
    payloadMap.put("module", GeneralEventValues.CALLPLUS_MODULE);
    // The identity is omitted rather than sent as null when none is available.
    if(ICPlusInitImpl.getRcsIdentity()!=null){
    	payloadMap.put("rcs-identity", ICPlusInitImpl.getRcsIdentity());
    }
    return payloadMap;
  }
}
