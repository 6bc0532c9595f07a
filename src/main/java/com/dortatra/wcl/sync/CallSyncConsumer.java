/*
 * Gives the native side, whose handle NativeRef keeps, access to the device call log. The native
 * side calls its private methods to check WRITE_CALL_LOG permission and to delete, insert or
 * update entries through a CallDB tied to the application content resolver. The constructor
 * subscribes that CallDB to device-info reloads, and reset() unsubscribes it.
 */
package com.dortatra.wcl.sync;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.jni.NativeRef;
import com.dortatra.wcl.sdk.platform.PlatformService;

import java.util.List;

class CallSyncConsumer extends NativeRef {
	private static final String TAG = "COMLib.Sync.CallSyncConsumer";

	private final CallDB mCallDB;

	public CallSyncConsumer(long nativeRef) {
		m_native = nativeRef;

		mCallDB = new CallDB(
				COMLibApp.getContext().getContentResolver(),
				PlatformService.getInstance()
		);

		mCallDB.init();
	}

	@SuppressWarnings("unused")
	// NOTE: used by native code
	private static boolean hasWritePermission() {
		return ContextCompat.checkSelfPermission(COMLibApp.getContext(),
				Manifest.permission.WRITE_CALL_LOG)
				== PackageManager.PERMISSION_GRANTED;
	}

	@SuppressWarnings("unused")
	// NOTE: used by native code
	private void deleteEntries(long[] nativeCallLogIds) {
		mCallDB.deleteEntries(nativeCallLogIds);
	}

	@SuppressWarnings("unused")
	// NOTE: used by native code
	private long[] insertEntries(List<NativeCall> callLogEntries) {
		// The result of setEntries is ignored. Ids are returned in list order, and an entry whose
		// insert failed or returned no URI keeps its previous native id.
		mCallDB.setEntries(callLogEntries);

		long[] ids = new long[callLogEntries.size()];
		int idx = 0;
		for (NativeCall call : callLogEntries) {
			ids[idx++] = call.getNativeId();
		}

		return ids;
	}

	@SuppressWarnings("unused")
	// NOTE: used by native code
	private void updateEntries(List<NativeCall> callLogEntries) {
		mCallDB.setEntries(callLogEntries);
	}

	@SuppressWarnings("unused")
	// NOTE: used by native code
	private void reset() {
		mCallDB.reset();
	}
}
