/*
 * Records that the in-call share menu was displayed, with the call type, call direction and popup
 * delay given at construction. getPayloadMap turns these into strings and adds the module name,
 * plus the RCS identity when one is available.
 */
package com.ixvoza.callplus.smapi;

import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.utils.Logger;

import java.util.Map;

public class EventInCallShareMenuDisplayed extends BaseEvent {
    private static final long serialVersionUID = 78730L;
    private static final String LOGTAG = EventInCallShareMenuDisplayed.class.getName();
    private static final String SMAPI_ACTION_IN_CALL_SHARE_MENU_DISPLAYED = "in-call-menu-displayed";
    private static final String INCALL_CALL_TYPE = "call-type";
    private static final String INCALL_DIRECTION = "call-direction";
    private static final String INCALL_POPUP_DELAY = "popup-delay";
    private String callType;
    private String callDirection;
    private long delay;

    public EventInCallShareMenuDisplayed(String callType, String callDirection, long delay) {
        super(SMAPI_ACTION_IN_CALL_SHARE_MENU_DISPLAYED);
        this.callType = callType;
        this.callDirection = callDirection;
        this.delay = delay;
    }

    @Override
    public Map<String, String> getPayloadMap() {
        Logger.d(LOGTAG, "Smapi EventInCallShareMenuDisplayed getPayloadMap");
        Map<String, String> payloadMap = super.getPayloadMap();
        payloadMap.put(INCALL_CALL_TYPE, this.callType);
        payloadMap.put(INCALL_DIRECTION, this.callDirection);
        // The delay is sent as a decimal string, so 1500 becomes "1500".
        payloadMap.put(INCALL_POPUP_DELAY, String.valueOf(delay));
        payloadMap.put(MODULE, "ux-cplus");
        // The rcs-identity key is left out when no identity is available.
        if (ICPlusInitImpl.getRcsIdentity() != null) {
            payloadMap.put(BaseEvent.RCS_IDENTITY, ICPlusInitImpl.getRcsIdentity());
        }
        return payloadMap;
    }
}
