/*
 * Static entry point that forwards this package's events to SecLib. init configures SecLib and
 * sets the user's MSISDN and a region header built from the SIM country code and the
 * configuration's MCC and MNC. addEvent and addEventAsync turn a BaseEvent into a SecLib client
 * event by copying its action and payload map, either on the calling thread or through
 * CallbackManager. sendAllPermissionGrantedEvents reads a trigger stored in the default shared
 * preferences, splits it into a trigger and a context, sends one event per granted permission and
 * then clears the stored trigger.
 */
package com.ixvoza.callplus.smapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ixvoza.callplus.phone.TelephonyUtils;
import com.ixvoza.callplus.utils.CallbackManager;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.lib.sec.Configuration;
import com.ixvoza.lib.sec.Event;
import com.ixvoza.lib.sec.SecLib;

import java.util.Map;

/**
 * SMAPI manager
 */
public class SmapiManager {

  /**
   * SecLib environment passed by every init call; it is fixed here rather than chosen at run time.
   */
  private static final Configuration.Env smapiTestServer = Configuration.Env.REFERENCE;

  /**
   * Passed to SecLib.init as its logging flag.
   */
  private static final boolean smapiLogs = true;

  /**
   * Region header template. Country "es" with mcc 214 and mnc 1 gives
   * "country-code:es,mcc:214,mnc:1"; because mnc is an int, any leading zero is lost.
   */
  private static final String HEADER_VALUE_XVFTRACESUBJECTREGION = "country-code:%s,mcc:%s,mnc:%s";

  private static final String HEADER_VALUE_XVFTRACESUBJECTID_TYPE = "msisdn";

  private static final String LOGTAG = SmapiManager.class.getName();

  /**
   * The private constructor stops instantiation, so the class is used only through its static
   * methods.
   */
  private SmapiManager() {
  };
  
  

  /**
   * Initializes SMAPI to send events
   * 
   * @param user: msidsn of the user 
   */
  public static void init(Context context, String user) {
    // MCC and MNC come from the resource Configuration; Android reports 0 for either when it is
    // undefined, and that 0 then appears in the region header.
    int sim_mcc = context.getResources().getConfiguration().mcc;
    int sim_mnc = context.getResources().getConfiguration().mnc;
    String opco = TelephonyUtils.getSimCountryIso(context);
    SecLib.init(context, smapiTestServer, smapiLogs, true);
    SecLib.setUser(HEADER_VALUE_XVFTRACESUBJECTID_TYPE, user);
    // A null opco is formatted by String.format as the text "null" in the header, whereas the log
    // line below prints "" in that case.
    SecLib.setRegion(String.format(HEADER_VALUE_XVFTRACESUBJECTREGION, opco, sim_mcc, sim_mnc));
    Logger.d(LOGTAG, "Init SmapiManager for user:"+user+" opco:"+(opco!=null?opco:"")+" mcc:"+sim_mcc+" mnc:"+sim_mnc);
  }

  /**
   * Adds in SMAPI the event sended as parameter
   */
  public static void addEvent(final BaseEvent event) {
    // The event must not be null, since getAction is called on it before anything else.
    Logger.d(LOGTAG, "Smapi addEvent "+event.getAction());
    // Builds and logs the event on the calling thread.
    logEvent(event);
  }

  /**
   * Adds in SMAPI the event sended as parameter in a worker thread (not UI thread)
   */
  public static void addEventAsync(final BaseEvent event) {
    Logger.d(LOGTAG, "Smapi addEventAsync "+event.getAction());
    // Logging is handed to CallbackManager.runCallback. The event's getPayloadMap is called only
    // when the runnable runs, not when addEventAsync is called.
    CallbackManager.runCallback(new Runnable() {
      @Override
      public void run() {
        logEvent(event);
      }
    });
  }

  /**
   * Any exception from building or logging the event is caught and logged at debug level. The
   * caller never sees the failure, and that event is not sent.
   */
  private static void logEvent(BaseEvent event) {
    try {
      Event smapiEvent = Event.clientEvent(event.getAction(), null, null);
      setPayloadMap(smapiEvent, event.getPayloadMap());
      SecLib.logEvent(smapiEvent);
    } catch (Exception ex) {
      Logger.d(LOGTAG, "Shouldn't happen, otherwise contact the SecLib team");
    }
  }

  private static void setPayloadMap(Event smapiEvent, Map<String, String> map) {
    // A null event or map means nothing is copied; otherwise each entry is added to the SecLib
    // event and logged one by one.
    if ((smapiEvent != null) && (map != null)) {
      Logger.d(LOGTAG, "Smapi smapiEvent ok! Payload:");
      for (Map.Entry<String, String> entry : map.entrySet()) {
        smapiEvent.addPayload(entry.getKey(), entry.getValue());
        Logger.d(LOGTAG, "Smapi key: "+entry.getKey()+" -> "+entry.getValue());
      }
    }
  }
  
 /**
 * Sends a permission-granted event for each granted permission, using the stored
 * trigger preference to resolve the trigger and context.
 */
public static void sendAllPermissionGrantedEvents(final Context context, final String[] permissions, final int[] grantResults,final String eventContext) {
	
	// All work runs inside CallbackManager.runCallback, and permissions and grantResults are read
	// only then. A caller that changes those arrays after this call changes what gets sent.
	CallbackManager.runCallback(new Runnable() {
	      @Override
	      public void run() {
	    	    // finalEventContext starts as the caller's context and is replaced only when the
	    	    // stored trigger is one of the combined values.
	    	    String finalTrigger="";
	    	    String finalEventContext=eventContext;
	    	  	String finalPermission="";
	  			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	  			// A missing preference falls back to "full-screen". The same key is removed at the
	  			// end, so each stored trigger applies to one batch of results.
	  			finalTrigger = prefs.getString("SMAPI_PERMISSION_TRIGGER", EventPermissionGranted.TRIGGER_FULL_SCREEN);
	  			// Splits combined triggers: a stored "full-screen-contacts" becomes trigger
	  			// "full-screen" with context "contacts", whatever eventContext was passed. Any
	  			// other stored value is sent as is, together with the caller's context.
	  			if(finalTrigger.equals(EventPermissionGranted.TRIGGER_STICKY_BAR_CALL_LOG)){
	  				finalTrigger=EventPermissionGranted.TRIGGER_STICKY_BAR;
	  				finalEventContext=EventPermissionGranted.CONTEXT_CALL_LOG;
	  			}else if(finalTrigger.equals(EventPermissionGranted.TRIGGER_STICKY_BAR_CONTACTS)){
	  				finalTrigger=EventPermissionGranted.TRIGGER_STICKY_BAR;
	  				finalEventContext=EventPermissionGranted.CONTEXT_CONTACTS;
	  			}else if(finalTrigger.equals(EventPermissionGranted.TRIGGER_STICKY_BAR_FAVORITES)){
	  				finalTrigger=EventPermissionGranted.TRIGGER_STICKY_BAR;
	  				finalEventContext=EventPermissionGranted.CONTEXT_FAVORITES;
	  			}else if(finalTrigger.equals(EventPermissionGranted.TRIGGER_FULL_SCREEN_CALL_LOG)){
	  				finalTrigger=EventPermissionGranted.TRIGGER_FULL_SCREEN;
	  				finalEventContext=EventPermissionGranted.CONTEXT_CALL_LOG;
	  			}else if(finalTrigger.equals(EventPermissionGranted.TRIGGER_FULL_SCREEN_CONTACTS)){
	  				finalTrigger=EventPermissionGranted.TRIGGER_FULL_SCREEN;
	  				finalEventContext=EventPermissionGranted.CONTEXT_CONTACTS;
	  			}else if(finalTrigger.equals(EventPermissionGranted.TRIGGER_FULL_SCREEN_FAVORITES)){
	  				finalTrigger=EventPermissionGranted.TRIGGER_FULL_SCREEN;
	  				finalEventContext=EventPermissionGranted.CONTEXT_FAVORITES;
	  			}else if(finalTrigger.equals(EventPermissionGranted.TRIGGER_FULL_SCREEN_DIALER)){
	  				finalTrigger=EventPermissionGranted.TRIGGER_FULL_SCREEN;
	  				finalEventContext=EventPermissionGranted.CONTEXT_DIALER;
	  			}
	        // permissions and grantResults are parallel arrays indexed by x. The loop is bounded
	        // by grantResults.length, so permissions must be at least as long, and only granted
	        // entries produce events.
	        for (int x=0;x<grantResults.length;x++) {
	            if (grantResults[x] == PackageManager.PERMISSION_GRANTED) {
	      			
	      			// Several Android permissions collapse onto one event value, so granting both
	      			// READ_SMS and SEND_SMS in one request sends two separate "sms" events.
	      			if(permissions[x].equals(android.Manifest.permission.READ_CONTACTS)||permissions[x].equals(android.Manifest.permission.WRITE_CONTACTS)){
	      				finalPermission=EventPermissionGranted.PERMISSION_CONTACTS;
	      			}else if(permissions[x].equals(android.Manifest.permission.CALL_PHONE)||permissions[x].equals(android.Manifest.permission.READ_PHONE_STATE)){
	      				finalPermission=EventPermissionGranted.PERMISSION_TELEPHONE;
	      			}else if(permissions[x].equals(android.Manifest.permission.CAMERA)){
	      				finalPermission=EventPermissionGranted.PERMISSION_CAMERA;
	      			}else if(permissions[x].equals(android.Manifest.permission.ACCESS_FINE_LOCATION)||permissions[x].equals(android.Manifest.permission.ACCESS_COARSE_LOCATION)){
	      				finalPermission=EventPermissionGranted.PERMISSION_LOCATION;
	      			}else if(permissions[x].equals(android.Manifest.permission.RECORD_AUDIO)){
	      				finalPermission=EventPermissionGranted.PERMISSION_MICROPHONE;
	      			}else if(permissions[x].equals(android.Manifest.permission.READ_SMS)||permissions[x].equals(android.Manifest.permission.SEND_SMS)||permissions[x].equals(android.Manifest.permission.RECEIVE_SMS)){
	      				finalPermission=EventPermissionGranted.PERMISSION_SMS;
	      			}else if(permissions[x].equals(android.Manifest.permission.READ_EXTERNAL_STORAGE)||permissions[x].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
	      				finalPermission=EventPermissionGranted.PERMISSION_STORAGE;
	      			}else{
	      				// Resetting the value for every granted entry keeps an earlier match from
	      				// being reused; an unrecognised permission stays empty and is skipped
	      				// below.
	      				finalPermission="";
	      			}
	      			
	      			if (!TextUtils.isEmpty(finalPermission)) {
	      			    EventPermissionGranted smapiEvent = new EventPermissionGranted(context, finalTrigger, finalPermission, finalEventContext);
	      			    // addEvent logs synchronously, which here already means inside the
	      			    // runnable rather than on the original caller's thread.
	      			    SmapiManager.addEvent(smapiEvent);
	      			  } else {
	      			    Logger.d(LOGTAG, "Smapi EventPermissionGranted finalPermission is empty or null!");
	      			  }
	            }
	        }
	      	// The stored trigger is removed after the loop, whether or not any event was sent, so
	      	// a later request falls back to "full-screen" unless a new trigger is stored first;
	      	// commit writes the change synchronously.
	      	prefs.edit().remove("SMAPI_PERMISSION_TRIGGER").commit();
	}});
	
}
	
}
