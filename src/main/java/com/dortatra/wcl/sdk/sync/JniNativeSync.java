/*
 * Bridges a native sync engine to the Java sync managers. The private static methods receive
 * calls, log each one through ReportManagerAPI, and pass calls on to CallSyncManager and messages
 * to SyncManager. The native cb methods carry results back the other way. Nothing in Java here
 * calls the private methods, and because they are private they can be reached only through JNI or
 * reflection.
 */
package com.dortatra.wcl.sdk.sync;

import com.dortatra.wcl.ReportManagerAPI;

import java.util.List;
import java.util.Map;

public class JniNativeSync {

	private static final String TAG = "JniNativeSync";

	/**
	 * Only call sync is started here; the SMS flag is read just for the trace line. A null config
	 * throws NullPointerException before anything is logged.
	 */
	private static void init(NativeSyncConfig config) {
		if (config.isCallSyncEnabled())
			CallSyncManager.start(config);
		
		ReportManagerAPI.trace(TAG, "Native Sync Started. Call Sync: " + config.isCallSyncEnabled() + " SMS Sync: " + config.isSMSSyncEnabled());
	}

	private static void startSync() {

	}

	private static void stop() {

	}

	/**
	 * The single-entry and list overloads share a name, so native code picks one by signature. The
	 * entry or list must be non-null, because the trace reads it before it is passed on.
	 */
	private static void setNativeCall(NativeCall entry) {
		ReportManagerAPI.trace(TAG, "set call | networkId: " + entry.getNetworkId());
		CallSyncManager.syncCall(entry);
	}

	private static void setNativeCall(List<NativeCall> entries) {
		ReportManagerAPI.trace(TAG, "set calls | size: " + entries.size());
		CallSyncManager.syncCalls(entries);
	}

	private static void setNativeSMS(NativeSMS entry) {
		ReportManagerAPI.trace(TAG, "sync message | networkId: " + entry.getNetworkId());
		SyncManager.syncMessage(entry);
	}

	private static void setNativeSMS(List<NativeSMS> entries) {
		ReportManagerAPI.trace(TAG, "sync messages | size: " + entries.size());
		SyncManager.syncMessages(entries);
	}

	private static void setNativeMMS(List<NativeMMS> entries) {
		ReportManagerAPI.trace(TAG, "sync messages | size: " + entries.size());
		SyncManager.syncMMSMessages(entries);
	}

	private static void deleteNativeCall(String networkId) {
		ReportManagerAPI.trace(TAG, "delete native Call | networkId: " + networkId);
		CallSyncManager.deleteCall(networkId);	
	}

	private static void deleteNativeCall(List<String> networkIds) {
		ReportManagerAPI.trace(TAG, "delete native Calls | listSize: " + networkIds.size());
		CallSyncManager.deleteCalls(networkIds);
	}

	/**
	 * MMS deletions pass a null thread map to SyncManager.deleteMessages, while deleteNativeSMS
	 * passes both a thread map and loose IDs.
	 */
	private static void deleteNativeMMS(List<String> entries) {		
		ReportManagerAPI.trace(TAG, "delete native MMS | networkIdList: " + entries.size());
		SyncManager.deleteMessages(SyncEntry.Type.MMS, null, entries);
	}

	/**
	 * Both arguments must be non-null, since their sizes are logged first.
	 */
	private static void deleteNativeSMS(Map<String, List<String>> smsThreads, List<String> entries) {		
		ReportManagerAPI.trace(TAG, "delete native SMS | smsThreads: " + smsThreads.size() + ", otherSMS: " + entries.size());
		SyncManager.deleteMessages(SyncEntry.Type.SMS, smsThreads, entries);	
	}

	private static void pauseSync() {
		ReportManagerAPI.trace(TAG, "pause sync");
		SyncManager.pauseSync();
	}

	private static void resumeSync() {
		ReportManagerAPI.trace(TAG, "resume sync");
		SyncManager.resumeSync();
	}

	/**
	 * These native methods take their bodies from a loaded native library, and calling one before
	 * it is registered throws UnsatisfiedLinkError.
	 */
	public static native void cbNativeCallAdded(NativeCall entry);    
	public static native void cbNativeCallAdded(List<NativeCall> entries, boolean bComplete); 
	public static native void cbNativeSMSAdded(NativeSMS entry);
	public static native void cbNativeSMSUpdated(NativeSMS entry);
	public static native void cbNativeSMSAdded(List<NativeSMS> entries, boolean bComplete);
	public static native void cbNativeSMSUpdated(List<NativeSMS> entries);
	public static native void cbNativeSMSDeleted(String networkId);
	public static native void cbNativeSMSDeleted(List<String> networkIds);
	public static native void cbNativeMMSAdded(List<NativeMMS> entries, boolean bComplete);  	
	public static native void cbNativeMMSDeleted(List<String> entries);
	public static native void cbNativeCallDeleted(String networkId);
	public static native void cbNativeCallDeleted(List<String> networkIds);
}
