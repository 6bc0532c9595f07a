package com.dortatra.wcl.sdk.sync;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import com.dortatra.wcl.ReportManagerAPI;

/**
 * Any call-log change sets the pending flag. A sync starts at once only in the foreground;
 * otherwise the flag waits for onEnterForeground.
 */
public class CallLogObserver extends ContentObserver {
	private static final String TAG = "CallLogObserver";

	public CallLogObserver() {
		// Change callbacks are delivered on the main thread.
		super(new Handler(Looper.getMainLooper()));
	}

	@Override
	public void onChange(boolean selfChange) {
		synchronized (CallSyncManager.sSyncLocker) {
			CallSyncManager.setHasPendingCalls(true);
		}
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "onCalls Change: hasPendingCalls; self: " + selfChange);
		if (!CallSyncManager.isRunningOnBackground()) {
			CallSyncManager.instance().startSynchronization();
		}
	}
}
