package com.calmetra.wmc.contacts.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ContactSyncService extends Service {
	
	// Storage for an instance of the sync adapter
  	private ContactSyncAdapter mSyncAdapter = null;

  	/**
	 * Instantiate the sync adapter object.
     */
	@Override
    public void onCreate() {
		// Created once per service instance, so every bind hands out the binder of this same
		// adapter.
		mSyncAdapter = new ContactSyncAdapter(this);
    }

	/**
	 * Return an object that allows the system to invoke
     * the sync adapter.
     */
	@Override
    public IBinder onBind(Intent intent) {
		// onCreate always runs before onBind, so the adapter is already set here.
		return mSyncAdapter.getSyncAdapterBinder();
    }
}
