/*
 * Hosts one SyncAdapter per process, created on first onCreate and shared by later instances, and
 * returns its binder to the sync framework.
 */
package com.ixvoza.callplus.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixvoza.callplus.utils.Logger;

/**
 * Service hosting the SyncAdapter. It instantiates the adapter once and returns its IBinder.
 */
public class SyncService extends Service {
	private static SyncAdapter mSyncAdapter = null;

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.d(this.getClass().getName(), "Creating SyncService...");
		// The class lock makes concurrent creation produce one adapter.
		synchronized (SyncService.class) {
			if (mSyncAdapter == null) {
				mSyncAdapter = new SyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Relies on onCreate having set the static field first.
		return mSyncAdapter.getSyncAdapterBinder();
	}
}
