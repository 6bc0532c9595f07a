/*
 * Builds the payload for a "permission-granted" event, which records which permission was granted,
 * what opened the request (the trigger) and the screen context. The constructor stores the three
 * values, and getPayloadMap adds them to the base event's entries together with the module name
 * and, when one is available, the RCS identity. The public constants are the accepted values for
 * those fields. SmapiManager.sendAllPermissionGrantedEvents chooses them and passes each event to
 * SmapiManager.addEvent.
 */
package com.ixvoza.callplus.smapi;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.utils.Logger;

import java.util.Map;

public class EventPermissionGranted extends BaseEvent {
  /**
   * Action name handed to BaseEvent. SmapiManager uses it as the event's action when logging.
   */
  private static final String SMAPI_ACTION_PERMISSION_GRANTED = "permission-granted";

  private static final String LOGTAG = EventPermissionGranted.class.getName();

  /**
   * Payload keys under which permission, trigger and context are written.
   */
  public static final String PAYLOAD_PERMISSION_NAME="permission";
  public static final String PAYLOAD_TRIGGER="trigger";
  public static final String PAYLOAD_CONTEXT="context";
  
  /**
   * Values for the permission field. SmapiManager maps several Android permissions onto one value,
   * so READ_CONTACTS and WRITE_CONTACTS both become "contacts".
   */
  public  static final String PERMISSION_TELEPHONE="telephone";
  public  static final String PERMISSION_CONTACTS="contacts";
  public  static final String PERMISSION_CAMERA="camera";
  public  static final String PERMISSION_LOCATION="location";
  public  static final String PERMISSION_MICROPHONE="microphone";
  public  static final String PERMISSION_SMS="sms";
  public  static final String PERMISSION_STORAGE="storage";
  
  /**
   * Trigger values. SmapiManager splits the combined ones read from preferences, turning
   * "sticky-bar-call-log" into trigger "sticky-bar" and context "in-call-logs". Values it does not
   * split, such as "full-screen-call-phone" or "sticky-bar-call-composer", are sent as stored.
   */
  public static final String TRIGGER_FULL_SCREEN="full-screen";
  public static final String TRIGGER_FULL_SCREEN_DIALER="full-screen-dialer";
  public static final String TRIGGER_FULL_SCREEN_CALL_LOG="full-screen-call-log";
  public static final String TRIGGER_FULL_SCREEN_CONTACTS="full-screen-contacts";
  public static final String TRIGGER_FULL_SCREEN_FAVORITES="full-screen-favorites";
  public static final String TRIGGER_FULL_SCREEN_CALL_PHONE="full-screen-call-phone";
  public static final String TRIGGER_STICKY_BAR="sticky-bar";
  public static final String TRIGGER_STICKY_BAR_CALL_LOG="sticky-bar-call-log";
  public static final String TRIGGER_STICKY_BAR_CONTACTS="sticky-bar-contacts";
  public static final String TRIGGER_STICKY_BAR_FAVORITES="sticky-bar-favorites";
  public static final String TRIGGER_STICKY_CALL_COMPOSER="sticky-bar-call-composer";
  
  /**
   * Values written under PAYLOAD_CONTEXT. SmapiManager either passes the caller's context through
   * or replaces it with one of these.
   */
  public static final String CONTEXT_DIALER="dialer";
  public static final String CONTEXT_CALL_LOG="in-call-logs";
  public static final String CONTEXT_CONTACTS="contacts";
  public static final String CONTEXT_FAVORITES="favorites";
  public static final String CONTEXT_INCALL_POPUP="in-call-popup";
  public static final String CONTEXT_CALL_COMPOSER="call-composer";
  public static final String CONTEXT_ADD_REASON_POPUP="add-reason-popup";
  
  private String permission;
  private String trigger;
  private String eventContext;
  private SharedPreferences mPrefs;
  private Context mContext;

  private static final long serialVersionUID = -3252341559470686054L;
  

  /**
   * The arguments are stored without checks, so a null argument is put into the payload map as is.
   */
  public EventPermissionGranted(Context context, String trigger, String permission, String eventContext) {
    super(SMAPI_ACTION_PERMISSION_GRANTED);
    this.permission = permission;
    this.eventContext = eventContext;
    this.mContext=context;
    this.trigger=trigger;
  }

  @Override
  public Map<String, String> getPayloadMap() {
    // Starts from the base event's entries so the fields below sit alongside them. A key that the
    // base map already holds is overwritten by these puts.
    Map<String, String> payloadMap = super.getPayloadMap();
    payloadMap.put(PAYLOAD_PERMISSION_NAME, permission);
    payloadMap.put("trigger", trigger);
    payloadMap.put(PAYLOAD_CONTEXT, eventContext);
    payloadMap.put("module", GeneralEventValues.CALLPLUS_MODULE);
    // The RCS identity is added only when one is available; otherwise the key is left out rather
    // than sent empty.
    if(ICPlusInitImpl.getRcsIdentity()!=null){
    	payloadMap.put("rcs-identity", ICPlusInitImpl.getRcsIdentity());
    }    
    Logger.d(LOGTAG, "Smapi EventPermissionGranted: permission:"+permission+", trigger:"+trigger+", eventContext:"+eventContext);
    return payloadMap;
  }

}
