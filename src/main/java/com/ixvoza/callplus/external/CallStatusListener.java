package com.ixvoza.callplus.external;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Class to know if a telephone call is taking place.
 *  
 *  Use example :
 *    CallStatusListener callStatusListener = new CallStatusListener(getActivity(), new CallStatusListener.CallStatusListenerInterface() {
 *  
 *		@Override
 *		public void CallStatusChanged(boolean isInCall)  {
 *			if (isInCall)
 *				YOUR_SHARED_PREFERENCES_OBJECT.edit().putBoolean(YOUR_SET, true)).commit();
 *			else 
 *				YOUR_SHARED_PREFERENCES_OBJECT.edit().putBoolean(YOUR_SET, false)).commit();
 *		}
 *  }
 *  
 *  Where the YOUR_SET is a shared preference and the YOUR_SHARED_PREFERENCES_OBJECT can be obtain easy in this way : PreferenceManager.getDefaultSharedPreferences(YOUR_CONTEXT)
 *  
 *  To register at any place you have to call the register() function of the class previously instantiated.
 *  
 */
public class CallStatusListener  {
	
	public interface CallStatusListenerInterface {
		void CallStatusChanged(boolean isInCall);
	}

	private TelephonyManager telephony;
	/**
	 * Starts as idle so that the first non-idle state seen after construction reports true.
	 */
	private int oldState = TelephonyManager.CALL_STATE_IDLE;
	private PhoneStateListener phoneStateListener;
	
	/**
	 * With this constructor notifyChange is never called and oldState is never updated. The given
	 * listener gets the raw state callbacks itself.
	 */
	public CallStatusListener(Context context, PhoneStateListener phoneStateListener) {
		telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		this.phoneStateListener = phoneStateListener;
	}
	
	public CallStatusListener(Context context, final CallStatusListenerInterface listener) {
		telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		this.phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				// notifyChange must run before oldState is overwritten, because it compares the
				// previous state against the new one.
				super.onCallStateChanged(state, incomingNumber);
				notifyChange(listener, state);
				oldState = state;	
			}
		};
	}
	
	/**
	 * Registers the listener for call state changes.
	 */
	public void register() {
		// Nothing is delivered until this is called. unregister() stops delivery by listening for
		// LISTEN_NONE with the same listener.
		telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	/**
	 * Unregisters the listener from call state changes.
	 */
	public void unregister() {
		telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}
	
	/**
	 * Reads the current state directly, so it works even when not registered. Ringing counts as in
	 * call.
	 */
	public boolean isInCall() {
		return (telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE);
	}
	
	/**
	 * To notify the change of the telephone state.
	 * @param listener the listener to notificate.
	 * @param currentCallState the call state. For more information about the constants please consult : {@link TelephonyManager}
	 */
	private void notifyChange(CallStatusListenerInterface listener, int currentCallState) {
		if (listener != null) {
			// Only idle-to-busy and busy-to-idle transitions are reported. A ringing-to-offhook
			// change produces no callback.
			if ( (oldState == TelephonyManager.CALL_STATE_IDLE) && (currentCallState != TelephonyManager.CALL_STATE_IDLE) ) {
				listener.CallStatusChanged(true);
			} else if ( (oldState != TelephonyManager.CALL_STATE_IDLE) && (currentCallState == TelephonyManager.CALL_STATE_IDLE) ) {
				listener.CallStatusChanged(false);
			}
		}
		
	} 

}
