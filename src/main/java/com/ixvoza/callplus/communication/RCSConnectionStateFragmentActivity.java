/*
 * Base activity that keeps an RCSConnectionStateHelper in step with its lifecycle and with a local
 * binding to RCSService, with binding split into bind and unbind so subclasses can control it.
 * While mShouldAutoBind is true, onStart binds and onStop unbinds. A subclass that clears it
 * before onStart must call bind and unbind itself. The helper is created in onCreate and receives
 * resume, pause and every service change.
 */
package com.ixvoza.callplus.communication;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.ixvoza.callplus.phone.activity.BaseFragmentActivity;
import com.ixvoza.callplus.utils.StackAndRcsState;

public abstract class RCSConnectionStateFragmentActivity extends BaseFragmentActivity implements RCSConnectionStateHelper.ConnectivityStatusChangeCallback, ServiceConnection {
	private static final String LOGTAG = RCSConnectionStateFragmentActivity.class.getName();
	
	private RCSConnectionStateHelper mRCSConnectionStateHelper;
	protected RCSService mRCSService;
	/**
	 * Read separately in onStart and onStop, so changing it between them leaves a bind without its
	 * unbind, or the reverse.
	 */
	protected boolean mShouldAutoBind = true;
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
		if (mShouldAutoBind) {
			bind();
		}
	}

	/**
	 * Records and returns whether the bind succeeded. Flags 0 do not create the service, so
	 * onServiceConnected follows only once RCSService runs.
	 */
	protected boolean bind() {
		mBound = bindService(new Intent(this, RCSService.class), this, 0);
		return mBound;
	}

	protected void unbind() {
		// Does nothing unless bind succeeded. The helper gets null so it drops its old
		// service reference.
		if (mBound) {
			unbindService(this);
			mBound = false;
			// Cleared by hand because unbindService does not trigger onServiceDisconnected.
			mRCSService = null;
			mRCSConnectionStateHelper.onServiceConnected(null);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mShouldAutoBind) {
			unbind();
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
		// Passes the service held now, which is null before the connection and after unbind.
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
		mRCSService = null;
	}

	/**
	 * The synchronized wrappers lock this activity, so they serialize with one another but not
	 * with the unsynchronized lifecycle methods that also use the helper.
	 */
	public synchronized StackAndRcsState getStackAndRcsState() {
		return mRCSConnectionStateHelper.getCurrentStackAndRcsState();
	}
	
	public synchronized void setCapsCheckOnReconnection(final boolean capsCheckOnReconnection) {
		mRCSConnectionStateHelper.setCapsCheckOnReconnection(capsCheckOnReconnection);
	}
	
}
