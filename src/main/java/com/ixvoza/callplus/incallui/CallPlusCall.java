/*
 * Extends the in-call call with per-call CallPlus data: location and subject fields, composer and
 * share capability flags, a landline flag, and history flags that remember earlier states.
 * updateFromTelecommCall compares the state before and after the base update, and on each real
 * transition sends a phone broadcast. The start, picked or end event it picks comes from those
 * history flags, so INCOMING, CALL_WAITING, DIALING or REDIALING must have been seen before ACTIVE
 * or DISCONNECTED for the right event to go out. The landline flag is filled at most once per
 * call: outgoing calls take a direct result, while incoming calls take a fast result that a
 * receiver may later correct, notifying call update listeners.
 */
package com.ixvoza.callplus.incallui;

import android.content.ContentResolver;
import android.provider.Settings;
import android.util.Pair;

import com.android.incallui.Call;
import com.android.incallui.CallList;
import com.ixvoza.callplus.utils.CallbackManager;
import com.ixvoza.callplus.utils.StringUtils;
import com.ixvoza.callplus.utils.listeners.CallComposerEventListener;
import com.ixvoza.callplus.utils.phone.PhoneNumberUtilsWrapper;
import com.ixvoza.callplus.utils.phone.PhoneStatusUtils;
import com.ixvoza.common_library.COMLibImpl;

public class CallPlusCall extends Call {
	
	private static final String LOGTAG = CallPlusCall.class.getName(); 
	
	private boolean mContentSeenOnce;
	/**
	 * History flags: unlike getState(), they keep earlier transitions and are read when the call
	 * becomes ACTIVE or DISCONNECTED.
	 */
	private boolean mHasBeenActive;
	private boolean mHasBeenConnected;
	private boolean mHasBeenIncomingCall;
	private String mLocationAddress;
	public Pair<Double, Double> mLocation;
	public String mLocationAddressStreet, mLocationAddressLocality, mLocationAddressCountry;
	public String mPicturePath;
	public String mSubject;
	public int mFtId = -1;

	/**
	 * CallPlus specific behaviors
	 */
	private boolean mIsCallComposerCapable;
	private boolean mIsInCallShareCapable;
	public String mCallComposerUser;
	public boolean mImportant;
	
	
	public CallPlusCall(int state) {
		super(state);
	}

	/**
	 * Only this constructor sends a capabilities request for the call's number; the int-state
	 * constructor sends none.
	 */
	public CallPlusCall(android.telecom.Call telecommCall) {
		super(telecommCall);
		
		// request capabilities
		CallComposerEventListener.sendCapabilitiesRequest(COMLibImpl.getContext(), getNumber());
	}
	
	public void setLocationAddress(String  mLocationAddress)
	{
		this.mLocationAddress = mLocationAddress;
		// A null address only clears mLocationAddress; the street, locality and country fields
		// keep their previous values.
		if (mLocationAddress != null) 
		{	
			// Parts 0 and 1 join into the street, and parts 2 and 3 lose their first character, so
			// each must be non-empty. For example, parts {"Main St", "12", " Lyon", " France"}
			// give street "Main St 12", locality "Lyon" and country "France".
			String[] split = StringUtils.splitCommas(mLocationAddress);
			if (split!=null && split.length>0)
			{
				this.mLocationAddressStreet = split[0] + ((split.length>1) ? " " + split[1] : "");
				this.mLocationAddressLocality = ((split.length > 2) ? split[2].substring(1) : null);
				this.mLocationAddressCountry = ((split.length > 3) ? split[3].substring(1) : null);
			}
			else
			{
				this.mLocationAddressStreet = null;
				this.mLocationAddressLocality = null;
				this.mLocationAddressCountry = null;
			}
		}
	}
	
	/**
	 * Reflects only the current state; hasBeenIncomingCall keeps the answer after the call moves
	 * on to ACTIVE or DISCONNECTED.
	 */
	public boolean isIncomingCall() {
		switch (getState()) {
	        case Call.State.INCOMING:
	        case Call.State.CALL_WAITING:
	        	return true;
	        default:
	        	return false;            
		}
	}

	public String getLocationAddress()
	{
		return this.mLocationAddress;
	}

	public void setContentSeenOnce(){
		mContentSeenOnce = true;
	}

	public boolean getContentSeenOnce(){
		return mContentSeenOnce;
	}

	/**
	 * The state is read before and after the base update so that broadcasts go out only on a real
	 * transition; a repeated update with the same state sends nothing.
	 */
	@Override
	protected void updateFromTelecommCall() {
		// get the previous state
		final int oldState = getState();

		// update the entire call from the telecomm call
		super.updateFromTelecommCall();

		// get the new state
		final int newState = getState();
		
		// manage call state 
		if (newState != oldState)
		{
			// Read once per transition and held in finals so the delayed runnable in the
			// DISCONNECTED branch can use them.
			final int remaningUsersCount = CallPlusCallList.getInstance().getRemainingUsersCount();
			final String lastManStanding = CallPlusCallList.getInstance().getLastManStanding(getNumber());
			
			switch (newState) {
			case State.ACTIVE:
				mHasBeenActive = true;
				
				// mHasBeenIncomingCall was set by an earlier INCOMING/CALL_WAITING or
				// DIALING/REDIALING transition; this decides between the incoming and outgoing
				// picked events.
				if(mHasBeenIncomingCall)
					PhoneStatusUtils.sendPhoneBroadcast(COMLibImpl.getContext(), "EVENT_INCOMING_CALL_PICKED", getNumber(), lastManStanding, remaningUsersCount, mHasBeenIncomingCall);
				else
					PhoneStatusUtils.sendPhoneBroadcast(COMLibImpl.getContext(), "EVENT_OUTGOING_CALL_PICKED", getNumber(), lastManStanding, remaningUsersCount, mHasBeenIncomingCall);
				break;
			case State.INCOMING:
			case State.CALL_WAITING:
				mHasBeenIncomingCall = true;
				mHasBeenConnected = true;
				
				PhoneStatusUtils.sendPhoneBroadcast(COMLibImpl.getContext(), "EVENT_INCOMING_CALL_START", getNumber(), lastManStanding, remaningUsersCount, mHasBeenIncomingCall);
				
				// The null check runs the lookup only once per call. The receiver lets a later
				// result replace this fast value.
				if (mIsLandline == null)
					mIsLandline = PhoneNumberUtilsWrapper.isEmptyOrLandlineFast(COMLibImpl.getContext(), getNumber(), true, getEmptyOrLandlineReceiver());
				
				break;
			case State.DIALING:
			case State.REDIALING:
				mHasBeenIncomingCall = false;
				mHasBeenConnected = true;
				
				PhoneStatusUtils.sendPhoneBroadcast(COMLibImpl.getContext(), "EVENT_OUTGOING_CALL_START", getNumber(), lastManStanding, remaningUsersCount, mHasBeenIncomingCall);
				
				// Outgoing calls store the returned value directly and pass no receiver.
				if (mIsLandline == null)
					mIsLandline = PhoneNumberUtilsWrapper.isEmptyOrLandline(COMLibImpl.getContext(), getNumber(), false);
				
				break;
			case State.DISCONNECTED:				
				// conference calls are not handled here
				if (!isConferenceCall())
				{
					// Incoming calls send INCOMING_CALL_END. Outgoing calls that reached DIALING
					// or REDIALING but never ACTIVE go to the unanswered check. Every other case,
					// such as an answered outgoing call or a call never seen dialing, sends
					// OUTGOING_CALL_END through CallbackManager.runOnUi with 1000.
					if (mHasBeenIncomingCall)
						PhoneStatusUtils.sendPhoneBroadcast(COMLibImpl.getContext(), "EVENT_INCOMING_CALL_END", getNumber(), lastManStanding, remaningUsersCount, mHasBeenIncomingCall);
					else if (mHasBeenConnected && !mHasBeenActive)
					{
						PhoneStatusUtils.checkUnansweredAndSendBroadcast(COMLibImpl.getContext(), getNumber(), lastManStanding, remaningUsersCount);
					}
					else
					{
						CallbackManager.runOnUi(new Runnable() {						
							@Override
							public void run() {
								PhoneStatusUtils.sendPhoneBroadcast(COMLibImpl.getContext(), "EVENT_OUTGOING_CALL_END", getNumber(), lastManStanding, remaningUsersCount, mHasBeenIncomingCall);
							}
						}, 1000);
					}
				}
				break;
			}
		}
	}
	
	public boolean hasBeenIncomingCall()
	{
		return mHasBeenIncomingCall;
	}

	public boolean hasBeenActive()
	{
		return mHasBeenActive;
	}
	
	public boolean hasBeenConnected()
	{
		return mHasBeenConnected;
	}
	
	/**
	 * Either source is enough; when the system setting is absent, getInt returns the default 0, so
	 * it counts as not registered.
	 */
	public boolean isVoWifi(ContentResolver cr)
	{
		// Use android's wifi call property or the IMS VoWiFi registration setting
		return hasProperty(android.telecom.Call.Details.PROPERTY_WIFI) || Settings.System.getInt(cr, "isimsvowifiregistered", 0) == 1;
	}
	
	public void setCallComposerCapable(boolean capable) {
		mIsCallComposerCapable = capable;
	}

	public boolean isCallComposerCapable() {
		return mIsCallComposerCapable;
	}
	
	public void setInCallShareCapable(boolean capable) {
		mIsInCallShareCapable = capable;
	}
	
	public boolean isInCallShareCapable() {
		return mIsInCallShareCapable;
	}

	private PhoneNumberUtilsWrapper.EmptyOrLandlineReceiver mEmptyOrLandlineReceiver;
	private Boolean mIsLandline;
	
	/**
	 * Returns true while the flag is still unknown, for example before any INCOMING, CALL_WAITING,
	 * DIALING or REDIALING transition.
	 */
	public boolean isLandline(){
		return mIsLandline == null ? true : mIsLandline.booleanValue();
	}

	/**
	 * Synchronized so that concurrent callers share one lazily created receiver.
	 */
	public synchronized PhoneNumberUtilsWrapper.EmptyOrLandlineReceiver getEmptyOrLandlineReceiver()
	{
		if (mEmptyOrLandlineReceiver == null)
			mEmptyOrLandlineReceiver = new PhoneNumberUtilsWrapper.EmptyOrLandlineReceiver() {
				
				@Override
				public void onResult(boolean emptyOrLandline) {
					// Call update listeners are notified only when the result differs from the
					// stored value, so a confirming result causes no refresh.
					if (mIsLandline.booleanValue() != emptyOrLandline) {
						mIsLandline = emptyOrLandline;
						CallList.getInstance().notifyCallUpdateListeners(CallPlusCall.this);
					}
				}
		};

		return mEmptyOrLandlineReceiver;
	}
	
}
