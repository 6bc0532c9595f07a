package com.dortatra.wcl.sdk.sync;

import android.content.ContentResolver;
import android.content.Intent;
import android.provider.CallLog;

import com.dortatra.wcl.AppSettingsHandler;
import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the native call log and the sync table in step. All sync work runs on one single-thread
 * executor, so tasks run one at a time in submission order.
 */
public class CallSyncManager {
	
    /** Log identifier */
    private static final String TAG = "CallSyncManager";
    
    /** Minimum interval between two synchronizations (5 minutes) */
    private static final long MIN_SYNC_DELTA = 5 * (60 * 1000);
    
    /** BroadCast ACTION to call list screen as soon as calls are ready */
    public static final String RELOAD_CALL_HISTORY_ACTION = "com.dortatra.wcl.sdk.call.RELOAD_CALL_HISTORY";
    
    /** Singleton instance */
    private static CallSyncManager sInstance = new CallSyncManager();
    
    /** CallSyncManager ThreadExecutor */
    private static ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    
    /** Timestamp of last call synchronization */
    private static long sLastSyncCallTimestamp = -1;
    
    /** Indicates if is running on background **/
    private static boolean sIsRunningOnBackground = false;

    /** Last sync config **/
    private static NativeSyncConfig sSyncConfig;

    /** Manager is started **/
    private static boolean sStarted = false;

    /** Indicates if it has pending calls to sync*/
    private static boolean sHasPendingCalls = false;

    /** Locker object to sync insert sync locks */
    protected static final Object sSyncLocker = new Object();

    private static CallLogObserver sCallLogObserver;

    /**
    * This class cannot be instantiated
    */
    private CallSyncManager() {}

    /**
     * Singleton instance accessor
     *
     * @return Singleton instance
     */
    public static CallSyncManager instance() { return sInstance; }


    /**
     * Start the synchronization options
     *
     * @param syncConfig Synchronization configuration options
     */
    public static void start(NativeSyncConfig syncConfig) {
        // Check-and-set under the lock, so concurrent start calls run the setup only once.
        synchronized (sSyncLocker) {
            if (sStarted) return;
            sStarted = true;
        }
        
        sSyncConfig = syncConfig;

        CallDB.init();
        // sSyncConfig must be set before this, since synchronizeCalls reads the batch size from
        // it.
        CallSyncManager.instance().startSynchronization();
        CallSyncManager.instance().startObserver();

        ReportManagerAPI.trace(TAG, "Call Sync Manager Started ");
    }

    /**
     * Stop the synchronization options
     */
    public static void stop() {

        synchronized (sSyncLocker) {
            if (!sStarted) return;
            sStarted = false;
        }

        // shutdown lets already queued tasks finish and rejects new submissions.
        instance().stopSynchronization();
        instance().stopObserver();
    }

    /**
     * Pause synchronization; currently only logs the request.
     */
    public static void pauseSync() {
        ReportManagerAPI.debug(TAG, "Pause sync");
    }


    /**
     * Resume synchronization; currently only logs the request.
     */
    public static void resumeSync() {
        ReportManagerAPI.debug(TAG, "Resume sync");
    }

    /**
     * Start background thread to perform the native calls synchronization
     */
    public void startSynchronization() {
        if (!AppSettingsHandler.isCallSynchronizationActive()) {
            ReportManagerAPI.trace(TAG, "Call Sync disabled in Preferences");
        } else {
            // Runs when a change is pending or more than MIN_SYNC_DELTA has passed since the last
            // sync.
            if (sHasPendingCalls || (getDeltaFromLastCallSync() > MIN_SYNC_DELTA)) {
                Runnable task = new Runnable() {
                    public void run() {
                        // If never sync'd before
                        if (NativeSyncUtils.getLastSyncCall() == 0) {
                            firstTimeSyncronization();
                        } else {
                            checkForCallModifications();
                        }
                    }
                };
                sExecutor.execute(task);
            }
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "startCallSynchronization if needed");
        }
    }

    /**
     * Stop synchronization thread
     */
    public void stopSynchronization() {
    	ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "stopSynchronization");
    	sExecutor.shutdown();
    }

    /**
     * Start CallLogObserver
     */
    private void startObserver() {
        // Register Call Log Observer
        if (COMLib.getContext().getContentResolver() != null) {
            ContentResolver contentResolver = COMLib.getContext().getContentResolver();
            // Registers at most one observer, however often this is called.
            if (sCallLogObserver == null) {
                sCallLogObserver = new CallLogObserver();
                contentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, sCallLogObserver);
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "register call observer...");
            }
        }
    }

    /**
     * Stop CallLogObserver
     */
    private void stopObserver() {
        // Unregister Call Log Observer
        if (COMLib.getContext().getContentResolver() != null) {
            ContentResolver contentResolver = COMLib.getContext().getContentResolver();
            if (sCallLogObserver != null) {
                contentResolver.unregisterContentObserver(sCallLogObserver);
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "unregister call observer...");
            }
            sCallLogObserver = null;
        }
    }

    /**
     * @return Delta (in milliseconds) from last sync
     */
    private long getDeltaFromLastCallSync() {

        // Get system time
        long now = System.currentTimeMillis();
        // With the initial -1 the delta is now + 1 ms, which always exceeds MIN_SYNC_DELTA.
        return now - sLastSyncCallTimestamp;
    }

    /**
     * Synchronize calls for the first time (empty synchronized table)
     */
    private void firstTimeSyncronization() {
        // Stores the date of the newest imported call. With an empty log this is 0, so the next
        // run does a full import again.
        long lastSync = synchronizeCalls(0);
        NativeSyncUtils.setLastSyncCall(lastSync);
    }

    /**
     * Check native calls history for modifications since last synchronization
     */
    private void checkForCallModifications() {

        long timeStart = System.currentTimeMillis();

        ReportManagerAPI.debug(TAG, "start resync Calls");

        // The pending flag is cleared before each pass. A change flagged during the pass makes the
        // loop run another pass.
        do {
            synchronized (sSyncLocker) {
                sHasPendingCalls = false;
            }

            // Get all native call keys
            SyncPrimaryKey nativePair = new SyncPrimaryKey(0, 0, false);
            // The merge below assumes both lists are in ascending id order; the native list is
            // queried that way.
            ArrayList<SyncPrimaryKey> nativeList = CallDB.getSyncPrimaryKey();
            Iterator<SyncPrimaryKey> nativeIt = nativeList.iterator();

            // Get all synchronized call keys
            SyncPrimaryKey syncPair = new SyncPrimaryKey(0, 0, false);
            ArrayList<SyncPrimaryKey> syncList = SyncDB.getSyncPrimaryKeys(SyncEntry.Type.CALL);
            Iterator<SyncPrimaryKey> syncIt = syncList.iterator();

            ReportManagerAPI.debug(TAG, "nativeList:" + nativeList.size() + ", syncList:" + syncList.size());

            // Use separated add and del list to reduce JNI cross talks
            ArrayList<Long> addedList = new ArrayList<Long>();
            ArrayList<Long> deletedList = new ArrayList<Long>();

            // Walk both id-sorted key lists in a single pass
            while ((nativePair != null) && (syncPair != null))
                if (nativePair.id == syncPair.id) {
                    // Advance both pointers
                    if (nativeIt.hasNext())
                        nativePair = nativeIt.next();
                    else nativePair = null;

                    if (syncIt.hasNext())
                        syncPair = syncIt.next();
                    else syncPair = null;
                } else if (nativePair.id > syncPair.id) {
                    // Advance sync ptr as the id is old, and should be deleted
                    deletedList.add(syncPair.id);

                    if (syncIt.hasNext())
                        syncPair = syncIt.next();
                    else syncPair = null;
                } else {
                    // Advance native ptr as the id is new, and should be added
                    addedList.add(nativePair.id);

                    if (nativeIt.hasNext())
                        nativePair = nativeIt.next();
                    else nativePair = null;
                }

            // If native ptr is still valid
            if (nativePair != null) {
                addedList.add(nativePair.id);
                while (nativeIt.hasNext()) {
                    nativePair = nativeIt.next();
                    addedList.add(nativePair.id);
                }
            }


            // Process added entries
            if (addedList.size() > 0) {
                // Rows removed between listing the keys and this fetch are dropped by CallDB.get,
                // so fewer calls than ids may be inserted.
                ArrayList<NativeCall> addedCallList = CallDB.get(addedList);
                SyncDB.insert(addedCallList);

                JniNativeSync.cbNativeCallAdded(addedCallList, false);
            }

            // If sync ptr is still valid
            if (syncPair != null) {
                deletedList.add(syncPair.id);
                while (syncIt.hasNext()) {
                    syncPair = syncIt.next();
                    deletedList.add(syncPair.id);
                }
            }

            // Process deleted entries
            if (deletedList.size() > 0) {
                // Network ids are read before deleteByNativeId removes the rows that map them.
                ArrayList<String> deletedNetworkIds = SyncDB.getNetworkIds(SyncEntry.Type.CALL, deletedList);
                ReportManagerAPI.trace(TAG, "DeletedNetworkIds list size: " + deletedNetworkIds.size());
                SyncDB.deleteByNativeId(SyncEntry.Type.CALL, deletedList);

                JniNativeSync.cbNativeCallDeleted(deletedNetworkIds);
            }

            // Update last synchronization date
            NativeSyncUtils.setLastSyncCall(System.currentTimeMillis());

            ReportManagerAPI.debug(TAG, "resync'ed (" + addedList.size() + "+" + deletedList.size() + ") Call entries. Time spent: " +
                    (System.currentTimeMillis() - timeStart) + " ms");

            // if has pending calls... just do another iteration
        } while (sHasPendingCalls);

        // Broadcast once, after all passes have finished.
        Intent intent = new Intent(RELOAD_CALL_HISTORY_ACTION);
        COMLib.getContext().sendBroadcast(intent);
    }


    /**
     * Synchronize native call history with the synchronization table
     *
     * @param last Date of last scheduled update (0 for all calls)
     *
     * @return The timestamp of the last synchronized call
     */
    private long synchronizeCalls(long last) {
        long timeStart = System.currentTimeMillis();

        ReportManagerAPI.trace(TAG, "starting synchronizeCall| start=" + timeStart + ", lastSync=" + last);

        // Reset total synchronized
        int total = 0;

        ArrayList<NativeCall> callList;
        long timestamp = last;

        // Read once, so every batch of this run gets the same first-sync flag.
        boolean firstSync = NativeSyncUtils.isFirtsTimeSyncCall();

        try {
            do {
                // Get native calls (from last synchronization)
                synchronized (sSyncLocker) {
                    // Each batch starts after the newest date of the previous one, and an empty
                    // batch ends the loop. With a batch size of 100 and 250 calls, the batches are
                    // 100, 100, 50, then empty.
                    callList = CallDB.getSince(timestamp, sSyncConfig.getBulkMaxSize());
                }
                int callCount = callList.size();

                // If there are calls
                if (!callList.isEmpty()) {

                    // Process all calls (by sync batches)
                    JniNativeSync.cbNativeCallAdded(callList, firstSync);

                    // Store calls in the synchronization database
                    SyncDB.insert(callList);

                    // Update timestamp
                    NativeCall call = callList.get(callCount - 1);
                    timestamp = call.getTimestamp();

                    // Update total synchronized
                    total += callCount;

                }
                // Until there are no more calls
            } while (!callList.isEmpty());
        } catch (Exception e) {
            // A failure ends batching. The returned timestamp is the newest date of the last batch
            // that reached its update, or `last` if none did.
            ReportManagerAPI.error(TAG, "Exception: " + e.toString());
        }

        // Report time taken by synchronization
        long timespent = System.currentTimeMillis() - timeStart;
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "synchronizeCall | Ending first Call synchronization: " + timespent + " ms total: " + total);

        // Sent even when the import failed partway.
        Intent intent = new Intent(RELOAD_CALL_HISTORY_ACTION);
        COMLib.getContext().sendBroadcast(intent);

        return timestamp;
    }

    /**
     * Signals application went to background
     **/
    public static void onLeaveForeground() {
        // Lifecycle signals are ignored until the manager is started.
        if (sStarted) {
            setIsRunningOnBackground( true );
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "onLeaveForeground");
        }
    }

    /**
     * Signals application went to foreground
     **/
    public static void onEnterForeground() {
        if (sStarted) {
            setIsRunningOnBackground( false );
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "onEnterForeground");
            // Returning to the foreground asks for a sync, subject to the same interval and
            // pending checks.
            CallSyncManager.instance().startSynchronization();
        }
    }

    /**
     * Check if running on background or not
     *
     * @return true if is running on background, false in other case
     */
    public static boolean isRunningOnBackground() { return sIsRunningOnBackground; }

    /**
     * Sets if application is running or not on background
     **/
    public static void setIsRunningOnBackground(boolean b) {
        sIsRunningOnBackground = b;
    }

    /**
     * Check if has pending calls to sync
     *
     * @return true if has pending calls, false in other case
     */
    public static boolean hasPendingCalls() {
        return sHasPendingCalls;
    }

    /**
     * Setting true makes the next startSynchronization run regardless of the interval, and makes a
     * running diff do another pass.
     */
    public static void setHasPendingCalls(boolean b) {
        sHasPendingCalls = b;
    }

    /**
     * Add native call logs to synchronization database
     *
     * @param nativeCall Added native call
     */
    private static boolean syncNativeCall(final NativeCall nativeCall) {

        SyncDB.fillNativeId(nativeCall);

        // Captured before CallDB.set, which writes the inserted row id into the call, so the sync
        // table takes the same branch as the call log.
        boolean isNew = nativeCall.isNew();

        CallDB.set(nativeCall);

        // A new entry stores the native id assigned by CallDB.set, if the insert ran.
        if (isNew) SyncDB.insert(nativeCall); else {        
            // Update the existing synchronization entry
            SyncDB.updateByNativeId(nativeCall);
        }
        ReportManagerAPI.debug(TAG, "sync'ed call: " + nativeCall.getNativeId() + "," + nativeCall.getNetworkId() + "," + nativeCall.getTimestamp());

        return true;
    }

    /**
     * Add many native call logs to synchronization database
     *
     * @param nativeCalls Added native calls
     */
    private static boolean syncNativeCalls(List<NativeCall> nativeCalls) {
        for (NativeCall nativeCall : nativeCalls) {
            syncNativeCall(nativeCall);
        }
        return true;
    }

    /**
     * Remove native call logs from synchronization database
     *
     * @param nativeId Native call id
     */
    private static void deleteNativeCall(long nativeId) {

        // Remove synchronization entry
        SyncDB.delete(SyncEntry.Type.CALL, nativeId);

        // Delete native call log
        CallDB.delete(nativeId);
    }

    /**
     * Remove many native call logs from synchronization database
     *
     * @param nativeIds Native call ids
     */
    private static void deleteNativeCalls(List<Long> nativeIds) {

        // Remove synchronization entries
        SyncDB.deleteByNativeId(SyncEntry.Type.CALL, nativeIds);

        // Delete native call logs
        for (Long nativeId : nativeIds) {
            // One delete per id. Each delete checks permission and logs its own failure.
            CallDB.delete(nativeId);
        }
    }


    /**
     * Add native call logs to synchronization database
     *
     * @param nativeCall Added native call
     */
    public static void syncCall(final NativeCall nativeCall) {
        // Queued on the executor so it never overlaps a sync pass. When sync is disabled the
        // request is dropped.
        if (!AppSettingsHandler.isCallSynchronizationActive()) {
            ReportManagerAPI.trace(TAG, "Call Sync disabled in Preferences");
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    syncNativeCall(nativeCall);
                }
            };
            sExecutor.execute(task);
        }
    }

    /**
     * Add many native call logs to synchronization database
     *
     * @param callList Added native calls
     */
    public static void syncCalls(final List<NativeCall> callList) {
        if (!AppSettingsHandler.isCallSynchronizationActive()) {
            ReportManagerAPI.trace(TAG, "Call Sync disabled in Preferences");
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    syncNativeCalls(callList);
                }
            };
            sExecutor.execute(task);
        }
    }

    /**
     * Remove native call logs from synchronization database
     *
     * @param networkId Native call network id
     */
    public static void deleteCall(final String networkId) {
        if (!AppSettingsHandler.isCallSynchronizationActive()) {
            ReportManagerAPI.trace(TAG, "Call Sync disabled in Preferences");
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    // A negative id means there is no sync entry for this network id.
                    long nativeId = SyncDB.getNativeId(SyncEntry.Type.CALL, networkId);
                    if ( nativeId < 0 ) {
                        ReportManagerAPI.warn(TAG, "Entry not found | networkId:" + networkId);
                    } else {
                        deleteNativeCall(nativeId);
                    }
                }
            };
            sExecutor.execute(task);
        }
    }

    /**
     * Remove many native call logs from synchronization database
     *
     * @param networkIds List of native call network ids
     */
    public static void deleteCalls(final List<String> networkIds) {
        if (!AppSettingsHandler.isCallSynchronizationActive()) {
            ReportManagerAPI.trace(TAG, "Call Sync disabled in Preferences");
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    List<Long> nativeIds = new ArrayList<Long>();
                    for (String networkId : networkIds) {
                        long nativeId = SyncDB.getNativeId(SyncEntry.Type.CALL, networkId);
                        if (nativeId < 0 ) {
                            ReportManagerAPI.warn(TAG, "Entry not found | networkId:" + networkId);
                        } else {
                            nativeIds.add(nativeId);
                        }
                    }
                    // Network ids without a mapping are skipped. An empty list is still passed on.
                    deleteNativeCalls(nativeIds);
                }
            };
            sExecutor.execute(task);
        }
    }
}
