/*
 * Started service that only logs: it records the first start ID it receives, refuses binding, and
 * returns START_STICKY so the system recreates it after killing it. mStartId goes back to -1 on
 * create and destroy, so each new instance records its own first ID.
 */
package com.ixvoza.common_library;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dortatra.wcl.ReportManagerAPI;

/**
 * COMLib service.
 */
public class COMLibService extends Service {
	private static final String TAG = "COMLibService";

	private static final int INVALID_ID = -1;

	private int mStartId;

	@Override
	public void onCreate() {
		super.onCreate();

		ReportManagerAPI.debug(TAG, "Creating Service");

		mStartId = INVALID_ID;
	}

	@Override
	public void onDestroy() {
		ReportManagerAPI.debug(TAG, "Destroying Service");
		super.onDestroy();

		mStartId = INVALID_ID;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ReportManagerAPI.debug(TAG, "onStartCommand flags="+flags+" startId="+startId);
		// Keep track of the first start ID we receive
		if (mStartId == INVALID_ID) {
			mStartId = startId;
		}

		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		ReportManagerAPI.debug(TAG, "Binding...");

		// We do not provide binding interface
		return null;
	}
}
