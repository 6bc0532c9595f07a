/*
 * Turns telephony call-state callbacks into incoming and outgoing call events for a single
 * OnPhoneStatusListener. onCallStateChanged compares each state with the one kept in mLastState,
 * so a repeated state fires nothing. RINGING followed by OFFHOOK counts as a pickup, and OFFHOOK
 * from any other state starts an outgoing call. Outgoing calls are tracked only after
 * onOutgoingCallStart registers the dialled number. An IDLE that arrives before OFFHOOK is held
 * back and re-checked one second later before onOutgoingCallEnded fires. Data connection changes
 * are passed on as a synchronous local broadcast.
 */
package com.ixvoza.callplus.phone;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ixvoza.callplus.utils.CallbackManager;
import com.ixvoza.callplus.utils.Logger;

import java.util.LinkedList;
import java.util.List;

public class PhoneStatusHandler extends PhoneStateListener
{
	private static final String	LOGTAG					= PhoneStatusHandler.class.getName();

	private Context				mContext				= null;
	/**
	 * Previous call state. It starts at 0, which equals CALL_STATE_IDLE, and onOutgoingCallStart
	 * resets it to IDLE.
	 */
	private int					mLastState;
	/**
	 * Set on RINGING or a pickup and cleared on an outgoing OFFHOOK; it decides whether IDLE ends
	 * an incoming call or goes to the outgoing bookkeeping.
	 */
	private boolean				mIsIncoming;
	private String				mLastOutgoingCall;
	/**
	 * True once OFFHOOK was seen for mLastOutgoingCall; an IDLE without it is treated as possibly
	 * premature and delayed.
	 */
	private boolean				mLastOutgoingCallWasOffhook;
	/**
	 * Outgoing numbers whose first IDLE came before OFFHOOK and that are waiting for the delayed
	 * re-check; a number found here lets the next IDLE end the call.
	 */
	private List<String>		mWaitingToTerminate;
	private OnPhoneStatusListener mPhoneStatusListener;

	public PhoneStatusHandler(Context context, OnPhoneStatusListener phoneStatusListener)
	{
		mContext = context;
		this.mPhoneStatusListener = phoneStatusListener;
		this.mWaitingToTerminate = new LinkedList<String>();
	}
	
	@Override
	public void onCallStateChanged( int state, String incomingNumber )
	{
		super.onCallStateChanged( state, incomingNumber );
		Logger.d( LOGTAG, "state " + state + ", lastState " + mLastState + ", handler " + this.toString() + " number: " + incomingNumber );
		switch (state)
		{
			case TelephonyManager.CALL_STATE_RINGING:
			{
				if(mLastState != state)
				{
					// device is now ringing (incoming call)
					mIsIncoming = true;
					Logger.d( LOGTAG, "TelephonyManager.CALL_STATE_RINGING" );
					if ( mPhoneStatusListener != null )
					{
						this.mPhoneStatusListener.onIncomingCallStarted( mContext, incomingNumber );
					}
				}
				break;
			}
			case TelephonyManager.CALL_STATE_IDLE:
			{
				Logger.d( LOGTAG, "TelephonyManager.CALL_STATE_IDLE. isIncoming: " + this.mIsIncoming );
				// For incoming calls only a real change to IDLE fires the end event, but the
				// outgoing path runs on every IDLE because its own bookkeeping filters out
				// repeats.
				if (mIsIncoming)
				{
					if(mLastState != state)
					{
						Logger.d( LOGTAG, "TelephonyManager.onIncomingCallEnded" );
						this.mPhoneStatusListener.onIncomingCallEnded( mContext, incomingNumber );
					}
				}
				else
				{
					onOutgoingIdleReceived();
				}
				break;
			}
			case TelephonyManager.CALL_STATE_OFFHOOK:
			{
				if(mLastState != state)
				{
					Logger.d( LOGTAG, "TelephonyManager.CALL_STATE_OFFHOOK" );
					// Example: IDLE then OFFHOOK is an outgoing call; RINGING then OFFHOOK is an
					// answered incoming call.
					if (mLastState != TelephonyManager.CALL_STATE_RINGING)
					{
						mIsIncoming = false;
						onOutgoingOffhookReceived();
						Logger.d( LOGTAG, "TelephonyManager.onOutgoingCallStarted" );
						if ( mPhoneStatusListener != null )
						{
							this.mPhoneStatusListener.onOutgoingCallStarted( mContext );
						}
					}
					else
					{
						mIsIncoming = true;
						Logger.d( LOGTAG, "TelephonyManager.onIncomingCallPickedUp" );
						if ( mPhoneStatusListener != null )
						{
							this.mPhoneStatusListener.onIncomingCallPickedUp( mContext, incomingNumber );
						}
					}
				}
				break;
			}
		}
		// Stored after the switch so the comparisons above always see the state from the previous
		// callback.
		mLastState = state;
	}

	@Override
	public void onDataConnectionStateChanged(int state)
	{
		super.onDataConnectionStateChanged(state);
		Logger.d( LOGTAG, "onDataConnectionStateChanged. State:" + state );
		// The state value is only logged; receivers get a bare action with no extras, delivered
		// before this method returns.
		final Intent intent = new Intent( "ACTION_DATA_CONNECTION_STATE_CHANGED" );
		LocalBroadcastManager.getInstance( mContext ).sendBroadcastSync( intent );
	}

	/**
	 * Must be called with a non-null number when an outgoing call is dialled, before its telephony
	 * states arrive. Resetting mLastState to IDLE makes the next OFFHOOK count as outgoing.
	 * Redialling the same number removes it from mWaitingToTerminate, so a re-check still pending
	 * from the earlier attempt will not end the new call.
	 */
	public synchronized void onOutgoingCallStart(String userNumber)
	{
		mLastState = TelephonyManager.CALL_STATE_IDLE;
		mLastOutgoingCallWasOffhook = false;
		
		if ( userNumber.equals( mLastOutgoingCall ) )
		{
			mWaitingToTerminate.remove( userNumber );
		}
		mLastOutgoingCall = userNumber;
	}

	/**
	 * On the first IDLE for a call that has not reached OFFHOOK, the number is queued and a
	 * re-check is scheduled on the UI thread 1000 ms later. If OFFHOOK was seen, or the number is
	 * already queued, the call ends. Example: dial, IDLE (queued), OFFHOOK (unqueued, flag set),
	 * IDLE gives the end event. Dial, IDLE, then no OFFHOOK within one second also gives the end
	 * event, through checkIfShouldTerminate.
	 */
	private synchronized void onOutgoingIdleReceived()
	{
		// With no registered outgoing number nothing happens, so IDLE callbacks after a call has
		// ended are ignored.
		if ( !TextUtils.isEmpty( mLastOutgoingCall ) )
		{
			if ( !mLastOutgoingCallWasOffhook && !mWaitingToTerminate.contains( mLastOutgoingCall ) )
			{
				Logger.d( LOGTAG, "Waiting for another IDLE" );
				this.mWaitingToTerminate.add( mLastOutgoingCall );
				
				CallbackManager.runOnUi( new Runnable() 
				{
					@Override
					public void run()
					{
						checkIfShouldTerminate();
					}
				}, 1000L );
			}
			else
			{
				Logger.d( LOGTAG, "TelephonyManager.onOutgoingCallEnded" );
				this.mWaitingToTerminate.remove( mLastOutgoingCall );
				// Clearing the number makes every further IDLE a no-op until onOutgoingCallStart
				// registers a new call.
				mLastOutgoingCall = null;
				
				this.mPhoneStatusListener.onOutgoingCallEnded( mContext );
				mLastOutgoingCallWasOffhook = false;
			}
		}
	}

	/**
	 * Runs one second after a premature IDLE. It ends the call only if the phone is still idle, no
	 * incoming call or OFFHOOK came in between, and the same number is still queued, so a redial
	 * or OFFHOOK in the meantime cancels the pending end.
	 */
	private synchronized void checkIfShouldTerminate()
	{
		Logger.d( LOGTAG, "Check if should terminate " + mLastState + " " + mIsIncoming + " " + mLastOutgoingCallWasOffhook + " " + mLastOutgoingCall
		        + " " + mWaitingToTerminate.contains( mLastOutgoingCall ) );
		if ( mLastState == TelephonyManager.CALL_STATE_IDLE && !mIsIncoming && !mLastOutgoingCallWasOffhook && !TextUtils.isEmpty( mLastOutgoingCall )
		        && mWaitingToTerminate.contains( mLastOutgoingCall ) )
		{
			onOutgoingIdleReceived();
		}
	}

	/**
	 * Marks the registered call as connected and unqueues it, so the next IDLE ends it at once and
	 * any pending re-check finds nothing to do.
	 */
	private synchronized void onOutgoingOffhookReceived()
	{
		if ( !TextUtils.isEmpty( mLastOutgoingCall ) )
		{
			this.mWaitingToTerminate.remove( mLastOutgoingCall );
			mLastOutgoingCallWasOffhook = true;
		}
	}
}
