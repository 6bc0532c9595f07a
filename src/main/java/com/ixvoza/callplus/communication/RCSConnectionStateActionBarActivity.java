/*
 * Base activity that keeps an RCSConnectionStateHelper in step with its lifecycle and with a local
 * binding to RCSService. onCreate builds the helper, which every other method uses, and onResume
 * and onPause forward to it. The service reference from onServiceConnected is handed to the helper
 * and dropped again in onStop. Subclasses reach the helper's status checks and user number through
 * the protected wrappers.
 */
package com.ixvoza.callplus.communication;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.ixvoza.callplus.phone.activity.BaseFragmentActivity;
import com.ixvoza.callplus.utils.StackAndRcsState;

public abstract class RCSConnectionStateActionBarActivity extends BaseFragmentActivity implements RCSConnectionStateHelper.ConnectivityStatusChangeCallback, ServiceConnection {
	private static final String LOGTAG = RCSConnectionStateActionBarActivity.class.getName();
	
	private RCSConnectionStateHelper mRCSConnectionStateHelper;
	protected RCSService mRCSService;
	private boolean mBound;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRCSConnectionStateHelper = new RCSConnectionStateHelper(LOGTAG, this, false, this);
		mRCSConnectionStateHelper.onCreate();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Flags 0 mean the bind does not create the service, so onServiceConnected arrives only
		// while RCSService runs. mBound records whether an unbind is due.
		mBound = bindService(new Intent(this, RCSService.class), this, 0);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unbinds whenever the bind in onStart succeeded. The helper gets null so it drops its reference
		// too.
		if (mBound) {
			unbindService(this);
			mBound = false;
		}
		// unbindService does not trigger onServiceDisconnected, so the reference is cleared here
		// by hand.
		if (mRCSService != null) {
			mRCSService = null;
			mRCSConnectionStateHelper.onServiceConnected(null);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mRCSConnectionStateHelper.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mRCSConnectionStateHelper.onPause();
	}

	protected void checkCallplusCapabilities() {
		mRCSConnectionStateHelper.checkCallplusCapabilities();
	}
	
	protected synchronized void manualUpdateStatus() {
		mRCSConnectionStateHelper.manualUpdateStatus();
	}
	
	protected synchronized void setUserNumber(String userNumber, String userCountryIso) {
		// Passes whatever service is held now, which is null before the connection and after
		// onStop.
		mRCSConnectionStateHelper.setUserNumber(userNumber, userCountryIso, mRCSService, true);
	}

	// :: ServiceConnection

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Expects RCSService to return its LocalBinder; any other binder type throws
		// ClassCastException.
		mRCSService = ((RCSService.LocalBinder) service).getService();
		mRCSConnectionStateHelper.onServiceConnected(mRCSService);	
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Only the field is cleared here; the helper is not notified, unlike in onStop.
		mRCSService = null;
	}

	public StackAndRcsState getStackAndRcsState() {
		return mRCSConnectionStateHelper.getCurrentStackAndRcsState();
	}


	public String getLastE164UserNumber() {
		return mRCSConnectionStateHelper.getLastE164UserNumber();
	}
}
