/*
 * Keeps the device's native SMS and MMS stores and the local sync table (SyncDB) in step, in both
 * directions. Network-side writes and deletes (syncMessages, deleteMessages,
 * flushPendingOperations) and store scans (startSynchronization, startCheck…) are queued on one
 * single-thread executor, so those tasks run one at a time in submission order. syncSMS,
 * smsReceived and deleteOldMessage run on the caller's thread; the first two take sSyncMutex, the
 * lock that executor tasks hold around paired provider and SyncDB writes. Scans walk sorted native
 * id lists against SyncDB keys, then report added, updated and deleted messages through
 * JniNativeSync callbacks and a RELOAD_HISTORY broadcast. When the app is not the default SMS app,
 * writes and deletes are stored in SyncDB as pending operations, which flushPendingOperations
 * replays later.
 */
package com.dortatra.wcl.sdk.sync;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.dortatra.wcl.AppSettingsHandler;
import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.mms.module.MmsModule;
import com.dortatra.wcl.sdk.mms.util.SqliteWrapper;
import com.dortatra.wcl.sdk.sms.SMSMessage;
import com.dortatra.wcl.sdk.sms.SMSModule;
import com.dortatra.wcl.util.COMLibPreferences;
import com.dortatra.wcl.util.KitKatHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import wit.android.provider.Telephony;

public class SyncManager {

	/**
	 * Broadcast sent during the first SMS import; its progress extra holds a 0-100 percentage
	 * computed by broadcastInitialSMSSyncProgress.
	 */
	public static final String INITIAL_SMS_SYNC_ACTION = "com.dortatra.wcl.sdk.sms.INITIAL_SMS_SYNC";
	public static final String INITIAL_SMS_SYNC_EXTRA_PROGRESS = "progress";
	/**
	 * Broadcast sent when a scan or deletion changed stored messages, so listeners can reload
	 * their history.
	 */
	public static final String RELOAD_HISTORY_ACTION = "com.dortatra.wcl.sdk.sms.RELOAD_HISTORY";

	private static final String TAG = "SyncManager";
	/**
	 * Chunk size for callbacks: updated and deleted lists go to JniNativeSync in slices of at most
	 * 500, e.g. 1,203 ids are sent as 500, 500 and 203.
	 */
	private static final int MAX_SIZE = 500;
	/**
	 * startSynchronization rescans a store only if a change was flagged for it or its last scan is
	 * more than 300,000 ms old.
	 */
	private static final long MIN_SYNC_DELTA = 5 * 60 * 1000; // 5 min

	/**
	 * One worker thread, so every task queued here starts only after the previous one ends; this
	 * is what keeps scans and batch writes from overlapping. After stopSynchronization shuts it
	 * down, the executor rejects further submissions.
	 */
	private static final ExecutorService	sExecutor			= Executors.newSingleThreadExecutor();
	/**
	 * Held around native provider queries and writes that must pair with a SyncDB write, so
	 * caller-thread paths and executor tasks don't interleave them.
	 */
	private static final Object 			sSyncMutex			= new Object();
	/**
	 * Assigned on the first startSynchronization call that passes its checks and never cleared in
	 * this class; synchronizeSms returns -1 while it is still null, so no import happens before
	 * that first call.
	 */
	private static Runnable                 sStartSynchronizationTask = null;
	/**
	 * Shared by the SMS and MMS scans: while one is running, a scan that finds this set marks its
	 * own store as pending instead of running.
	 */
	private static volatile boolean 					sBusy 				= false;
	/**
	 * While set by pauseSync, scans do not run; each skipped scan flags its store as pending so
	 * resumeSync can pick it up.
	 */
	private static volatile boolean 					sSyncPaused 		= false;
	/**
	 * Guards synchronizeSms against re-entry; startSynchronization also queues nothing while it is
	 * true.
	 */
	private static volatile boolean 					sSyncronizing 		= false;
	/**
	 * Set when an SMS scan is skipped or a change is flagged from outside; the SMS scan loops
	 * while it is true and startSynchronization bypasses the age check for it.
	 */
	private static volatile boolean					sHasPendingSms		= false;
    private static volatile boolean					sHasPendingMms		= false;
	/**
	 * Read once from the init configuration when the class loads; nothing in this class changes
	 * it, and most entry points do nothing while it is false.
	 */
	private static boolean					sSyncEnabled		= COMLib.getInitConfiguration().getSyncSMSEnabled();
	/**
	 * Time of the last SMS scan; the initial -1 makes now minus it far above MIN_SYNC_DELTA, so
	 * the first startSynchronization run scans both stores.
	 */
	private static long 					sLastSyncSmsTimestamp = -1;
	private static long 					sLastSyncMmsTimestamp = -1;

	private SyncManager() {
	}

	/**
	 * Fire-and-forget: the write happens on the executor and internalSyncMessage's boolean result
	 * is dropped.
	 */
	public static void syncMessage(final NativeSMS msg) {
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				internalSyncMessage(msg);
			}
		});
	}

	/**
	 * Blocks the caller until the batch task finishes on the executor, and returns false only when
	 * the wait is interrupted or the task throws. internalSyncMessages catches its own exceptions,
	 * so a failed write there still returns true. Calling this from a task already running on
	 * sExecutor would make the single worker wait on itself.
	 */
	public static boolean syncMessages(final List<NativeSMS> msgList) {
		boolean success = false;
		try {
			success = sExecutor.submit(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					ReportManagerAPI.debug(TAG, "syncMessages | starting batch insert | size=" + msgList.size());
					internalSyncMessages(msgList);
					ReportManagerAPI.debug(TAG, "syncMessages | done batch insert");
					return true;
				}
			}).get();
		} catch (InterruptedException e) {
			ReportManagerAPI.error(TAG, "syncMessages", e);
		} catch (ExecutionException e) {
			ReportManagerAPI.error(TAG, "syncMessages", e);
		}
		return success;
	}

    /**
     * Same blocking pattern as syncMessages, for MMS; internalSyncMMSMessages only marks displayed
     * messages as read in the native store.
     */
    public static boolean syncMMSMessages(final List<NativeMMS> msgList) {
        boolean success = false;
        try {
            success = sExecutor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    ReportManagerAPI.debug(TAG, "syncMessages | starting batch insert | size=" + msgList.size());
                    internalSyncMMSMessages(msgList);
                    ReportManagerAPI.debug(TAG, "syncMessages | done batch insert");
                    return true;
                }
            }).get();
        } catch (InterruptedException e) {
            ReportManagerAPI.error(TAG, "syncMessages", e);
        } catch (ExecutionException e) {
            ReportManagerAPI.error(TAG, "syncMessages", e);
        }
        return success;
    }

	/**
	 * Queued on the executor; fullThreads maps a non-empty key (logged as the peer) to the network
	 * ids of a whole thread, otherNetworkIds lists single messages, and either may be null.
	 */
	public static void deleteMessages(final SyncEntry.Type type, final Map<String, List<String>> fullThreads, final List<String> otherNetworkIds) {
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				internalDeleteMessages(type, fullThreads, otherNetworkIds);
			}
		});
	}

	/**
	 * Only scans that start afterwards are skipped; a scan already running finishes normally.
	 */
	public static void pauseSync() {
		ReportManagerAPI.debug(TAG, "Pause sync");
		sSyncPaused = true;
	}

	/**
	 * Also requests a sync, which runs any scan skipped while paused, because each skipped scan
	 * set its pending flag.
	 */
	public static void resumeSync() {
		ReportManagerAPI.debug(TAG, "Resume sync");
		sSyncPaused = false;
		startSynchronization();
	}

    /**
     * Queues a scan unless an import is running, sync is disabled or READ_SMS is not granted; MMS
     * goes through the same READ_SMS gate. The pending and age checks happen when the task runs,
     * so two quick calls queue two tasks and the second one skips each store unless a change was
     * flagged after the first.
     */
    public static void startSynchronization() {
        if ((sSyncronizing == false) && sSyncEnabled && (ContextCompat.checkSelfPermission(COMLib.getContext(), Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED)) {

            sStartSynchronizationTask = new Runnable() {
                @Override
                public void run() {
                    long now = System.currentTimeMillis();
                    // Example: last SMS scan at t=1,000,000 ms and now at t=1,240,000 ms gives a
                    // delta of 240,000, below 300,000, so SMS is skipped unless sHasPendingSms is
                    // set.
                    if ((sHasPendingSms) || (now - sLastSyncSmsTimestamp) > MIN_SYNC_DELTA) {
                        // Cleared before the scan, so a change flagged during the scan sets it
                        // again and is not lost.
                        sHasPendingSms = false;
                        checkForSMSModifications();
                        // Stamped even when the scan was skipped as busy or paused; the pending
                        // flag set by that skip is what forces the next attempt.
                        sLastSyncSmsTimestamp = System.currentTimeMillis();
                    }

                    if ((sHasPendingMms) || (now - sLastSyncMmsTimestamp) > MIN_SYNC_DELTA) {
                        sHasPendingMms = false;
                        checkForMMSModifications();
                        sLastSyncMmsTimestamp = System.currentTimeMillis();
                    }
                }
            };

            sExecutor.execute(sStartSynchronizationTask);

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "startSynchronization if needed");
        }
    }

	/**
	 * Shuts the shared executor down for good: tasks already queued still run, but nothing here
	 * recreates it, so later queued or blocking calls are rejected by the executor.
	 */
	public static void stopSynchronization() {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "stopSynchronization");
		sExecutor.shutdown();
	}

	/**
	 * A flagged change is handled by the next startSynchronization run, or by another pass of an
	 * SMS scan that is already looping.
	 */
	public static void setHasPendingSms(boolean b) {
		sHasPendingSms = b;
	}

    public static void setHasPendingMms(boolean b) {
        sHasPendingMms = b;
    }

	/**
	 * Replays SMS SET and DELETE operations stored while the app was not the default SMS app; MMS
	 * operations are not flushed here. If the app still isn't the default, the replay simply
	 * stores the same operations again.
	 */
	public static void flushPendingOperations() {
		ReportManagerAPI.debug(TAG, "Flushing operations");
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final ArrayList<NativeSMS> setList = SyncDB.getPendingSetOperations(SyncEntry.Type.SMS);
				final ArrayList<String> delList = SyncDB.getPendingDeleteOperations(SyncEntry.Type.SMS);
				// Both lists must be read before the pending rows are deleted; in the reverse
				// order they would be lost.
				SyncDB.deletePendingOperations(SyncEntry.Type.SMS);
				ReportManagerAPI.trace(TAG, "Flush SET list");
				internalSyncMessages(setList);
				ReportManagerAPI.trace(TAG, "Flush DEL list");
				// Deletes are replayed one message at a time, with no thread grouping.
				internalDeleteMessages(SyncEntry.Type.SMS, null, delList);
			}
		});
	}

	/**
	 * Records a sent message in the native Sent box and in SyncDB on the caller's thread. The
	 * insert's returned Uri is not used; the new native id is read back as the top row of Sent
	 * ordered by _id descending, all under sSyncMutex.
	 */
	public static void syncSMS(final NativeSMS sms) {
	    if (sSyncEnabled) {
            Context context = COMLib.getContext();
            ContentValues values = new ContentValues();
            values.put(Telephony.Sms.ADDRESS, sms.getPeer());
            values.put(Telephony.Sms.BODY, sms.getContent());
			long id = 0;
			Cursor cur;
			synchronized (sSyncMutex) {
				context.getContentResolver().insert(Telephony.Sms.Sent.CONTENT_URI, values);
				Uri uriSMSURI = Telephony.Sms.Sent.CONTENT_URI;
				cur = context.getContentResolver().query(uriSMSURI, null, null, null, "_id DESC");
				cur.moveToNext();
				id = cur.getLong(cur.getColumnIndex("_id"));
				cur.close();
				sms.setNativeId(id);
				// The stored timestamp is the local clock at the time of storage, not a value from
				// the provider.
				sms.setTimestamp(System.currentTimeMillis());
				SyncDB.insert(sms);

				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sendSMS native storage| Message addr: "
							+ sms.getPeer() + " id="+id + " body="+sms.getContent());
			}
        }
	}

	/**
	 * Only DELIVERED and FAILED write the provider's status column; any other status returns
	 * without writing. Provider errors are swallowed, so a bad Uri gives the caller no signal.
	 */
	public static void markNativeSmsAsDelivered(Uri uriSMSURI, SMSMessage.Status status) {
		Context context = COMLib.getContext();
		ContentValues values = new ContentValues();

		switch (status) {
			case DELIVERED:
				values.put(Telephony.Sms.STATUS, Telephony.Sms.STATUS_COMPLETE);
				break;
			case FAILED:
				values.put(Telephony.Sms.STATUS, Telephony.Sms.STATUS_FAILED);
				break;
			default:
				return;
		}

		try {
			context.getContentResolver().update(uriSMSURI, values, null, null);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Acts only on outgoing messages still in the outbox or queued, and only when queued-SMS sync
	 * is enabled in settings; an unknown id or any other state is ignored. It then queues a full
	 * SMS scan rather than handling this one message.
	 */
	public static void onSMSChange(long nativeId) {
		NativeSMS sms = SmsDB.getNativeSms(nativeId);
		if ((sms != null) && !sms.isIncoming()
				&& (sms.getState() == NativeSMS.State.OUTBOX || sms.getState() == NativeSMS.State.QUEUED)
				&& AppSettingsHandler.isSMSQueuedSyncEnabled()) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "outgoing queued SMS detected");
			startCheckForSMSModifications();
		}
	}

	/**
	 * Unlike startSynchronization, this ignores MIN_SYNC_DELTA and the pending flag and queues an
	 * SMS scan directly, still gated on sync being enabled and READ_SMS.
	 */
	public static void startCheckForSMSModifications() {
		if (sSyncEnabled && (ContextCompat.checkSelfPermission(COMLib.getContext(), Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED)) {
			Runnable checkModificationsTask = new Runnable() {
				@Override
				public void run() {
					checkForSMSModifications();
					sLastSyncSmsTimestamp = System.currentTimeMillis();
				}
			};
			sExecutor.execute(checkModificationsTask);
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "starting task for SMS modifications verification");
		}
	}

	/**
	 * MMS variant, gated only on sSyncEnabled; no READ_SMS check is made here.
	 */
	public static void startCheckForMMSModifications() {
		if (sSyncEnabled) {
			Runnable checkModificationsTask = new Runnable() {
				@Override
				public void run() {
					checkForMMSModifications();
					sLastSyncMmsTimestamp = System.currentTimeMillis();
				}
			};
			sExecutor.execute(checkModificationsTask);
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "starting task for MMS modifications verification");
		}
	}

    /**
     * Finds the first Inbox row whose address and protocol match (no sort order is passed, so the
     * provider decides which row comes first), removes its SyncDB entries and reports the
     * deletion, then deletes the provider row. Runs on the caller's thread without sSyncMutex; any
     * exception is logged and stops the remaining steps.
     */
    public static void deleteOldMessage(Context context, String contact, int protocol) {
		try {
			long nativeId = 0;
			ContentResolver resolver = context.getContentResolver();
			final String selection = Telephony.Sms.ADDRESS + " = ?" + " AND "
									 + Telephony.Sms.PROTOCOL + " = ?";
			final String[] projection = new String[] {Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.PROTOCOL };
			final String[] selectionArgs = new String[] {contact, Integer.toString(protocol)};

			Cursor cursor = SqliteWrapper.query(context, resolver, Telephony.Sms.Inbox.CONTENT_URI,
					projection, selection, selectionArgs, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						nativeId = cursor.getLong(0);
					}
				} finally {
					cursor.close();
				}
			}
			// nativeId stays 0 when no row matched, and nothing is deleted then.
			if (nativeId > 0) {
				deleteSMSNativeIds(new ArrayList<Long>(Arrays.asList(nativeId)));
				context.getContentResolver().delete(Uri.parse(Telephony.Sms.CONTENT_URI.toString() + "/" + nativeId), null, null);
			}
		} catch(Exception ex) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, TAG + " | " + ex, ex);
		}
	}

	/**
	 * Writes an incoming SMS into the native Inbox as unread but seen, dated with the message's
	 * own timestamp. With isRunning the message is put in SyncDB first and then updated by network
	 * id with its new native id; otherwise it goes into SyncDB only after the provider insert,
	 * with its network id cleared.
	 */
	public static void smsReceived(NativeSMS sms, int smsProtocol, boolean isRunning) {
        if (!sSyncEnabled) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, TAG + " | smsReceived: not synchronizing incoming sms");
        } else {
			Context context = COMLib.getContext();

            synchronized (sSyncMutex) {
                if (isRunning) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, TAG + " | onReceive save sms:" + sms.getContent() + " networkId:" + sms.getNetworkId());
                    SyncDB.insert(sms);
                }

                // READ is 0 and SEEN is 1 here; a later synchronizeSms that imports rows may set
                // READ to 1 through markNativeSmsAsRead.
                int readStatus = 0; // unread
                int seenStatus = 1; // seen

				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, TAG + " | onReceive synchronizing incoming sms");
				ContentValues values = new ContentValues();
				values.put(Telephony.Sms.ADDRESS, sms.getPeer());
				values.put(Telephony.Sms.BODY, sms.getContent());
				values.put(Telephony.Sms.PROTOCOL, smsProtocol);
				values.put(Telephony.Sms.READ, readStatus);
				values.put(Telephony.Sms.SEEN, seenStatus);
				values.put(Telephony.Sms.DATE, sms.getTimestamp());

				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, TAG + " | " + "syncToNative"
						+ "| address:" + sms.getPeer() + " | protocol=" + smsProtocol + " | readStatus="+readStatus);
				Uri uri = context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
				// The new row id is the last path segment of the returned Uri. On a null Uri or an
				// empty segment, an isRunning message stays in SyncDB without a native id, and any
				// other message is not stored at all.
				if ((uri != null) && !TextUtils.isEmpty(uri.getLastPathSegment())) {
					long newNativeId = Long.parseLong(uri.getLastPathSegment());
					sms.setNativeId(newNativeId);
					if (isRunning) {
						ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, TAG + " | onReceive update sms:" + sms.getContent() + " networkId:" + sms.getNetworkId()
							+ " nativeId:" + newNativeId);
						SyncDB.updateByNetworkId(sms);
					} else {
						sms.setNetworkId(null);
						SyncDB.insert(sms);
					}
				} else {
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, TAG + " | onReceive failed to save SMS");
				}
            }
        }
    }

    public static long getMMSNativeId(String networkId) {
        return SyncDB.getNativeId(SyncEntry.Type.MMS, networkId);
    }

	/**
	 * Diffs native SMS keys against SyncDB's SMS keys and acts on the additions, updates and
	 * deletions it finds. The two lists are walked together like a merge, which relies on both
	 * being sorted by ascending id. It runs only when no scan is busy and sync is not paused;
	 * otherwise it flags a pending SMS scan. The do/while repeats the whole diff when a change was
	 * flagged during a pass.
	 */
	private static void checkForSMSModifications() {
		if ((sBusy == false) && (sSyncPaused == false)) {
			sBusy = true;

			long timeStart = System.currentTimeMillis();
			ReportManagerAPI.debug(TAG, "start resync SMS");

			try {
			do {
				// Cleared at the start of each pass, so a change flagged during this pass causes
				// one more pass.
				sHasPendingSms = false;
				ArrayList<SyncPrimaryKey> nativeList = SmsDB.getSyncPrimaryKeys();
				if (nativeList != null) {
					// Both starting pairs have id 0, so the first loop iteration always counts as
					// a match with no update and simply advances both iterators to their first
					// real entries; with an empty list that side becomes null at once.
					SyncPrimaryKey nativePair = new SyncPrimaryKey(0, 0, false);
					Iterator<SyncPrimaryKey> nativeIt = nativeList.iterator();

					ArrayList<SyncPrimaryKey> syncList = SyncDB.getSyncPrimaryKeys(SyncEntry.Type.SMS);
					SyncPrimaryKey syncPair = new SyncPrimaryKey(0, 0, false);
					Iterator<SyncPrimaryKey> syncIt = syncList.iterator();

					ReportManagerAPI.debug(TAG, "nativeList:" + nativeList.size() + ", syncList:" + syncList.size());

					ArrayList<Long> addedList = new ArrayList<Long>();
					ArrayList<Long> updatedList = new ArrayList<Long>();
					ArrayList<Long> deletedList = new ArrayList<Long>();


					// Example: native ids 3,5,8 and sync ids 3,4,8: 3 matches; 5 > 4, so 4 is
					// deleted; 5 < 8, so 5 is added; 8 matches and both sides end.
					while ((nativePair != null) && (syncPair != null)) {
						if (nativePair.id == syncPair.id) {
							// A match counts as updated when the native row is newer or was marked
							// read since it was recorded; of the read flags, only the
							// unread-to-read change is detected.
							if ((nativePair.timestamp > syncPair.timestamp) ||
									(nativePair.read && !syncPair.read)) {
								updatedList.add(nativePair.id);
							}

							if (nativeIt.hasNext()) {
								nativePair = nativeIt.next();
							} else {
								nativePair = null;
							}

							if (syncIt.hasNext()) {
								syncPair = syncIt.next();
							} else {
								syncPair = null;
							}
						}
						else if (nativePair.id > syncPair.id) {
							deletedList.add(syncPair.id);

							if (syncIt.hasNext()) {
								syncPair = syncIt.next();
							} else {
								syncPair = null;
							}
						}
						else {
							// nativePair.id < syncPair.id
							addedList.add(nativePair.id);

							if (nativeIt.hasNext()) {
								nativePair = nativeIt.next();
							} else {
								nativePair = null;
							}
						}
					}

					// native list still has entries
					if (nativePair != null) {
						// add current
						addedList.add(nativePair.id);

						// add the rest
						while (nativeIt.hasNext()) {
							nativePair = nativeIt.next();
							addedList.add(nativePair.id);
						}
					}

					// sync list still has entries
					if (syncPair != null) {
						// add current
						deletedList.add(syncPair.id);

						// add the rest
						while (syncIt.hasNext()) {
							syncPair = syncIt.next();
							deletedList.add(syncPair.id);
						}
					}

					// addedList is not inserted directly: synchronizeSms re-reads the provider
					// from lastSync, so the list only decides whether an import is needed. A
					// lastSync of 0 forces an import even with no additions, and a result of -1
					// leaves the stored mark unchanged.
					long lastSync = NativeSyncUtils.getLastSyncSMS();
					if (!addedList.isEmpty() || lastSync == 0) {
						long newLastSync = synchronizeSms(lastSync);
						if (newLastSync != -1) {
							NativeSyncUtils.setLastSyncSMS(newLastSync);
						}
					}

					if (!updatedList.isEmpty()) {
						int updateSize = updatedList.size();
						for (int i = 0; i < updateSize; i += MAX_SIZE) {
							int endPos = i + MAX_SIZE;
							if (endPos > updateSize) {
								endPos = updateSize;
							}

							// Each slice is loaded from the provider, given its network ids from
							// SyncDB, written back to SyncDB by native id and then reported as
							// updated.
							ArrayList<NativeSMS> msgList = SmsDB.getList(updatedList.subList(i, endPos));
							SyncDB.fillNetworkIds(SyncEntry.Type.SMS, msgList);
							SyncDB.updateByNativeId(msgList);
							JniNativeSync.cbNativeSMSUpdated(msgList);
						}
					}

					// Called even with an empty list, in which case it only logs.
					deleteSMSNativeIds(deletedList);
					ReportManagerAPI.debug(TAG, "added=" + addedList.size() + ", updated=" + updatedList.size() + ", deleted=" + deletedList.size());

					// deleteSMSNativeIds may already have broadcast, so one pass can send two
					// reload broadcasts.
					if (!addedList.isEmpty() || !updatedList.isEmpty() || !deletedList.isEmpty()) {
						broadcastReloadHistory();
					}
				} else {
					ReportManagerAPI.warn(TAG, "native DB not available");
					// The break leaves sHasPendingSms cleared, so the next scan depends on a new
					// flag or on the age check.
					break;
				}
			} while (sHasPendingSms);
			} finally {
				// Cleared in finally so that an exception cannot leave every later scan skipped as
				// busy.
				sBusy = false;
			}

			long timeEnd = System.currentTimeMillis();
			ReportManagerAPI.debug(TAG, "Time spent: " + (timeEnd - timeStart) + " ms");
		} else {
			ReportManagerAPI.debug(TAG, "isBusy: " + sBusy + ", isSyncPaused: " + sSyncPaused);
			// Records the skipped scan so the running loop or the next startSynchronization picks
			// it up.
			sHasPendingSms = true;
		}
	}

	/**
	 * MMS counterpart: walks provider MMS ids from getNativeIds against SyncDB's MMS keys by
	 * index, deletes entries whose native row is gone and asks MmsModule to import new ones.
	 * Updates are not detected. An id missing locally but lower than a later local id is queued
	 * only when MmsModule.isMissingSync(id, lastSyn) returns true, while ids above the last local
	 * id are always queued.
	 */
	private static void checkForMMSModifications() {
		long startup = System.currentTimeMillis();
		long duration;
		final String type = "MMS";
		try {
			if ((sBusy == false) && (sSyncPaused == false)) {
				sBusy = true;
				// The last-sync mark is read once from preferences, under a key built by
				// UserDatabaseUtils, before the loop; this method does not write it.
				final String lastSyncKey = UserDatabaseUtils.getUserDatabaseWithSuffix("mms_last_synch");
				final long lastSyn = COMLibPreferences.getLong(COMLib.getContext(), lastSyncKey, 0);
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "checkForModifications type:" + type);
				boolean hasPending;
				do {
					try {
						long start = System.currentTimeMillis();
						List<Long> nativeList = getNativeIds(Telephony.Mms.CONTENT_URI);
						List<SyncPrimaryKey> localList = SyncDB.getSyncPrimaryKeys(SyncEntry.Type.MMS);
						if ((localList != null) && (nativeList != null))  {
							List<Long> deleteList = new ArrayList<>();
							List<Long> syncList  = new ArrayList<>();
							boolean needsSync = false;
							// More native ids than local ones already means something is new,
							// before the walk starts.
							if (localList.size() < nativeList.size()) {
								needsSync = true;
							}
							int posNative = 0, posLocal = 0;
							// Example: native 2,6,9 and local 2,4: 2 matches; 6 > 4, so 4 is
							// deleted; local is used up, so the tail loop queues 6 and 9.
							while ((posNative < nativeList.size()) && (posLocal < localList.size())) {
								long nativeId = nativeList.get(posNative);
								long localId = localList.get(posLocal).id;
								if (nativeId == localId) {
									posNative++;
									posLocal++;
								} else if (nativeId > localId) {
									deleteList.add(localId);
									posLocal++;
								} else if (nativeId < localId) {
									// needsSync is set even when isMissingSync rejects the id, so
									// synchronizeMms can be called with an empty syncList.
									needsSync = true;
									if (MmsModule.getInstance().isMissingSync(nativeId, lastSyn)) {
										syncList.add(nativeId);
									}
									posNative++;
								}
							}
							for (int i = posLocal ; i < localList.size(); i++) {
								long localId = localList.get(i).id;
								deleteList.add(localId);
							}
							for (int i = posNative ; i < nativeList.size(); i++) {
								needsSync = true;
								long nativeId = nativeList.get(i);
								syncList.add(nativeId);
							}
							ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "checkModifications" + type + " needs sync: " + needsSync + " syncList:" + syncList);
							ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "checkModifications" + type + " deleteList: " + deleteList);
							if (deleteList.size() > 0) {
								deleteMMSNativeIds(deleteList);
							}
							// History is reloaded only when synchronizeMms returns true.
							if (needsSync && sSyncEnabled && MmsModule.getInstance().synchronizeMms(syncList)) {
								broadcastReloadHistory();
							}
							duration = System.currentTimeMillis() - start;
							ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "checkModifications" + type + " | synchronize SMS onchange duration:" + duration);
						} else {
							// A null list from either side ends the scan; the inner finally still
							// clears sBusy and the outer one logs, while sHasPendingMms is left as
							// it was.
							return;
						}

					} finally {
						// Cleared after every pass, and a following pass runs without checking
						// sBusy again.
						sBusy = false;
					}
					// A change flagged during this pass causes another pass.
					hasPending =  sHasPendingMms;
					if (sHasPendingMms) {
						sHasPendingMms = false;
					}
				} while (hasPending);
			} else {
				// Records the skipped MMS scan for later.
				sHasPendingMms = true;
			}
		} finally {
			duration = System.currentTimeMillis() - startup;
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "checkModifications" + type + " done. duration:" + duration);
		}
	}

	/**
	 * Imports native SMS rows into SyncDB and reports them, returning the new last-sync timestamp,
	 * or -1 when it did not run (no startSynchronization yet, sync disabled, or an import already
	 * in progress). Entries SyncDB lists as unsynced are handled first and kept out of the main
	 * query. A first sync pages every matching row 500 at a time through a prepared SmsDB
	 * operation; later syncs page through SmsDB.getSince(lastSync, …).
	 */
	private static long synchronizeSms(long lastSync) {
		if ((sStartSynchronizationTask == null) || !sSyncEnabled) {
			return -1;
		}

		if (sSyncronizing) {
			return -1;
		}
		sSyncronizing = true;

		int count = 0;
		long start = System.currentTimeMillis();

		ReportManagerAPI.trace(TAG, "starting synchronizeSms | start=" + start + ", lastSync=" + lastSync);

		boolean isFirst = NativeSyncUtils.isFirtsTimeSyncSMS();
		try
		{
			ArrayList<Long> unsyncedIds = SyncDB.getUnsyncedIds(SyncEntry.Type.SMS);

			ReportManagerAPI.trace(TAG,"Checking for unsynced entries | unsyncedListSize=" + unsyncedIds.size());

			for (Long id: unsyncedIds) { // process these entries only, without updating lastSync
				NativeSMS sms = SmsDB.getNativeSms(id);
				// Ids whose provider row is gone, or whose native id is -1, are skipped.
				if (sms != null && sms.getNativeId() != -1) {
					SyncDB.updateByNativeId(sms);
					SMSModule.getInstance().processReceivedSms(sms);
				}
			}

			// exclude them from the query below
			StringBuilder whereCondition = new StringBuilder();
			// The exclusion is built only for 1 to 500 ids; with more, nothing is excluded and
			// those rows are read again by the paging below. Example: ids 12 and 40 print as "[12,
			// 40]" and become "_ID NOT IN (12, 40)".
			if ((unsyncedIds.size() > 0) && (unsyncedIds.size() <= 500)) {
				String unsyncedIdsString = Arrays.toString(unsyncedIds.toArray());
				unsyncedIdsString = unsyncedIdsString.replace('[', '(');
				unsyncedIdsString = unsyncedIdsString.replace(']', ')');
				whereCondition.append("_ID NOT IN ");
				whereCondition.append(unsyncedIdsString);
			}

			// The total is counted once under the mutex, so every progress broadcast divides by
			// the same number.
			if (isFirst) {
				int initialSyncTotalCount;
				synchronized (sSyncMutex) {
					initialSyncTotalCount = SmsDB.getCount(whereCondition.toString(), null);
				}
				broadcastInitialSMSSyncProgress(count, initialSyncTotalCount);

				SmsDB.SmsDBOperation operation = SmsDB.prepareBefore(Long.MAX_VALUE, whereCondition.toString());

				ArrayList<NativeSMS> list;
				do {
					synchronized (sSyncMutex) {
						list = SmsDB.queryOperation(operation, 500);
					}
					if (!list.isEmpty()) {
						// With no prior mark, the first row of the first page supplies lastSync;
						// later pages don't change it.
						if (lastSync == 0) {
							lastSync = list.get(0).getTimestamp();
						}

						// Each page is reported in one callback and then stored in SyncDB.
						JniNativeSync.cbNativeSMSAdded(list, true);
						SyncDB.insert(list);

						count += list.size();
						broadcastInitialSMSSyncProgress(count, initialSyncTotalCount);
					}
				} while (!list.isEmpty());
				// count/count gives 100 at the end even if the total changed during the import; a
				// count of 0 gives 100 too, since total 0 maps to 100.
				broadcastInitialSMSSyncProgress(count, count);
			} else {
				ArrayList<NativeSMS> list;
				do {
					synchronized (sSyncMutex) {
						list = SmsDB.getSince(lastSync, whereCondition.toString(), 500);
					}
					if (!list.isEmpty()) {
						for (NativeSMS sms : list) {
							SyncEntry entry = SyncDB.getSyncEntry(sms.getType(), sms.getNativeId());
							if (entry != null) {
								if (!TextUtils.isEmpty(entry.getNetworkId())) {
									sms.setNetworkId(entry.getNetworkId());
								}

								// Rows whose SyncDB entry has a sync timestamp at least as high as
								// the row's own are skipped, but lastSync still advances past
								// them.
								if (entry.getSyncTimestamp() >= sms.getSyncTimestamp()) {
									lastSync = sms.getTimestamp();
									ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "synchronizeSms | Already processed sms:" + sms.getNativeId() + " contact:" + sms.getPeer() + " text:" + sms.getContent() + " info:" + entry);
									continue;
								}
							}

							++count;

							SyncDB.insertOrUpdateByNativeId(sms);

							ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "synchronizeSms | Storing sms:" + sms.getNativeId() + " networkId:" + sms.getNetworkId() + " contact:" + sms.getPeer() + " text:" + sms.getContent());
							// A known entry without a network id goes to SMSModule as a received
							// message, a known entry with one is reported as updated, and a row
							// with no entry is reported as added.
							if (entry != null) {
								if (TextUtils.isEmpty(entry.getNetworkId())) {
									SMSModule.getInstance().processReceivedSms(sms);
								} else {
									JniNativeSync.cbNativeSMSUpdated(sms);
								}
							} else {
								JniNativeSync.cbNativeSMSAdded(sms);
							}

							// The next getSince call is made with this row's timestamp; the loop
							// ends when a page comes back empty.
							lastSync = sms.getTimestamp();

							// Lets other threads run between rows during a long import.
							Thread.yield();
						}
					}
				} while (!list.isEmpty());
			}


			if (count > 0 )
			{
				// Marks every unread native row dated up to lastSync as read and seen; with
				// lastSync still 0, no date limit is applied.
				markNativeSmsAsRead(null, lastSync);
			}

		} finally {
			sSyncronizing = false;
		}

		long duration = System.currentTimeMillis() - start;
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "synchronizeSms | Ending SMS synchronization:" + duration + " ms total:" + count);

		if (isFirst && (lastSync == 0)) {
			// A first sync that found nothing returns 1 instead of 0, so the stored mark is
			// non-zero and lastSync == 0 no longer forces another import.
			lastSync = 1;
		}

		return lastSync;
	}

	private static void broadcastReloadHistory() {
		Intent intent = new Intent(RELOAD_HISTORY_ACTION);
		COMLib.getContext().sendBroadcast(intent);
	}

	private static void broadcastInitialSMSSyncProgress(int count, int total) {
		Intent intent = new Intent(INITIAL_SMS_SYNC_ACTION);
		// Example: 250 of 1,000 gives 25; a total of 0, or a count above the total, gives 100.
		intent.putExtra(INITIAL_SMS_SYNC_EXTRA_PROGRESS, total > 0 && count <= total ? count * 100 / total : 100);
		COMLib.getContext().sendBroadcast(intent);
	}

	/**
	 * For each native id, removes its SyncDB rows and collects their network ids to report as
	 * deleted; ids with no SyncDB rows are ignored. A network id still mapped to another native id
	 * is not reported, and the break also stops the remaining entries of that native id. Reports
	 * go out in MAX_SIZE slices, followed by one reload broadcast.
	 */
	private static void deleteSMSNativeIds(List<Long> nativeIdList) {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,  "content deleted. ids:" + nativeIdList);

		ArrayList<String> deletionList = new ArrayList<String>(nativeIdList.size());
		for (long nativeId : nativeIdList) {
			List<SyncEntry> list = SyncDB.get(SyncEntry.Type.SMS, nativeId);
			if ((list != null) && !list.isEmpty()) {
				SyncDB.delete(SyncEntry.Type.SMS, nativeId);

				for (SyncEntry info : list) {
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,  "SMS deleted: " + info);

					// The native id's own rows were deleted just above, so any entry found here
					// belongs to another native id.
					SyncEntry entry = SyncDB.getSyncEntry(SyncEntry.Type.SMS, info.getNetworkId());
					if (entry != null) {
						ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,  "SMS|Found another nativeId for same networkId. info:" + entry);
						break;
					}

					deletionList.add(info.getNetworkId());
				}
			}
		}

		if (!deletionList.isEmpty()) {
			int deleteSize = deletionList.size();
			for (int i = 0; i < deleteSize; i += MAX_SIZE) {
				int endPos = i + MAX_SIZE;
				if (endPos > deleteSize) {
					endPos = deleteSize;
				}

				JniNativeSync.cbNativeSMSDeleted(deletionList.subList(i, endPos));
			}
			broadcastReloadHistory();
		}
	}

	/**
	 * Returns the positive _id values of the given Uri in ascending order, or null when the query
	 * throws, yields no cursor or the ids are not strictly increasing. Example: ids 1,3,3 return
	 * null at the second 3. checkForMMSModifications ends its scan on null.
	 */
	private static ArrayList<Long> getNativeIds(Uri uri) {
		long start = System.currentTimeMillis();
		ArrayList<Long> smsList = new ArrayList<Long>();
		Cursor cur;
		try {
			cur = COMLib.getContext().getContentResolver().query(uri, null, null, null, "_id asc");
		} catch (Exception e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "getNativeIds | Failed to query native DB");
			return null;
		}

		if (cur != null) {
			long lastId = 0;

			try {
				while (cur.moveToNext()) {
					long nativeId = cur.getLong(cur.getColumnIndex("_id"));
					if (nativeId > 0) {
						if (nativeId <= lastId) {
							ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "getNativeIds | mismatch id:" + nativeId + " lastId:" + lastId);
							return null;
						}

						lastId = nativeId;
						smsList.add(nativeId);
					}
				}
			} finally {
				if (cur != null) {
					cur.close();
				}
			}

			long duration = System.currentTimeMillis() - start;

			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "getNativeIds | returning:" + smsList.size() + " duration:" + duration);
		} else {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "getNativeIds | Failed to query native DB, invalid cursor");
			smsList = null;
		}

		return smsList;
	}

	/**
	 * Same as deleteSMSNativeIds for MMS entries, reporting through cbNativeMMSDeleted.
	 */
	private static void deleteMMSNativeIds(List<Long> nativeIdList) {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,  "content deleted. ids:" + nativeIdList);

		ArrayList<String> deletionList = new ArrayList<String>(nativeIdList.size());
		for (long nativeId : nativeIdList) {
			List<SyncEntry> list = SyncDB.get(SyncEntry.Type.MMS, nativeId);
			if ((list != null) && !list.isEmpty()) {
				SyncDB.delete(SyncEntry.Type.MMS, nativeId);

				for (SyncEntry info : list) {
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,  "MMS deleted: " + info);

					SyncEntry entry = SyncDB.getSyncEntry(SyncEntry.Type.MMS, info.getNetworkId());
					if (entry != null) {
						ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,  "MMS|Found another nativeId for same networkId. info:" + entry);
						break;
					}

					deletionList.add(info.getNetworkId());
				}
			}
		}

		if (!deletionList.isEmpty()) {
			int deleteSize = deletionList.size();
			for (int i = 0; i < deleteSize; i += MAX_SIZE) {
				int endPos = i + MAX_SIZE;
				if (endPos > deleteSize) {
					endPos = deleteSize;
				}

				JniNativeSync.cbNativeMMSDeleted(deletionList.subList(i, endPos));
			}
			broadcastReloadHistory();
		}
	}

	/**
	 * Sets READ and SEEN to 1 on unread rows, either the single row id or the whole SMS store,
	 * limited to DATE <= until when until is positive. Example: until 5000 gives the clause "read
	 * == 0 and date <= 5000". Provider errors are swallowed.
	 */
	private static void markNativeSmsAsRead(String id, long until) {
		Uri uriSMSURI = Telephony.Sms.CONTENT_URI;
		if (id != null) {
			uriSMSURI = Uri.parse(Telephony.Sms.CONTENT_URI.toString() + "/" + id );
		}
		ContentValues values = new ContentValues();
		values.put(Telephony.Sms.READ, 1);
		values.put(Telephony.Sms.SEEN, 1);
		String where = Telephony.Sms.READ + " == 0";
		if (until > 0) {
			where += " and " + Telephony.Sms.DATE + " <= " + until;
		}
		try {
			COMLib.getContext().getContentResolver().update(uriSMSURI, values, where, null);
		} catch (Exception ignored) {}
	}

	/**
	 * As default SMS app (required to write the SMS provider on KitKat and later) the message is
	 * written to the provider and to SyncDB under the mutex; otherwise a SET operation is stored
	 * for flushPendingOperations. fillNativeId runs before isNew is read and before SmsDB.set
	 * writes the row, so new messages are inserted into SyncDB and the others are updated by
	 * native id.
	 */
	private static boolean internalSyncMessage(NativeSMS msg) {
		boolean success;
		Context context = COMLib.getContext();

		try {
			if (KitKatHelper.isDefaultSmsApp(context)) {
				synchronized (sSyncMutex) {
					SyncDB.fillNativeId(msg);
					boolean isNew = msg.isNew();

					SmsDB.set(msg);

					if (isNew) {
						SyncDB.insert(msg);
					} else {
						SyncDB.updateByNativeId(msg);
					}
				}

				ReportManagerAPI.debug(TAG, "sync'ed message: " + msg.getNativeId() + "," + msg.getNetworkId() + "," + msg.getTimestamp());
			} else {
				ReportManagerAPI.trace(TAG, "add SET operation | networkId:" + msg.getNetworkId());
				SyncDB.addSetOperation(msg);
			}

			success = true;
		} catch (Exception e) {
			success = false;
			ReportManagerAPI.error(TAG, "Error synchronizing message - exception: " + e.getMessage());
		}

		return success;
	}

	/**
	 * Batch form: native ids are filled once, messages are split into add and update lists,
	 * SmsDB.setList writes them all, then SyncDB inserts and updates. Exceptions are logged and
	 * swallowed, so the caller sees no failure.
	 */
	private static void internalSyncMessages(List<NativeSMS> msgList) {
		long startTime = System.currentTimeMillis();

		ReportManagerAPI.debug(TAG, "sync messages begin: " + msgList.size());

		Context context = COMLib.getContext();

		try {
			if (KitKatHelper.isDefaultSmsApp(context)) {
				synchronized (sSyncMutex) {
					SyncDB.fillNativeIds(SyncEntry.Type.SMS, msgList);

					ArrayList<NativeSMS> addList = new ArrayList<NativeSMS>(msgList.size());
					ArrayList<NativeSMS> updateList = new ArrayList<NativeSMS>();

					for (NativeSMS msg : msgList) {
						if (msg.isNew()) {
							addList.add(msg);
						} else {
							updateList.add(msg);
						}
					}

					SmsDB.setList(msgList);

					SyncDB.insert(addList);
					SyncDB.updateByNativeId(updateList);
				}
			} else {
				for (NativeSMS msg : msgList) {
					ReportManagerAPI.trace(TAG, "add SET operation | networkId:" + msg.getNetworkId());
					SyncDB.addSetOperation(msg);
				}
			}
		}
		catch (Exception e) {
			ReportManagerAPI.error(TAG, "Error synchronizing messages - exception: " + e.getMessage());
		}

		long endTime = System.currentTimeMillis();

		ReportManagerAPI.debug(TAG, "sync messages end: " + (endTime - startTime) + " ms");
	}

    /**
     * Only fills native ids from SyncDB and marks displayed MMS as read in the native store;
     * nothing is inserted and no default-app check is made.
     */
    private static void internalSyncMMSMessages(List<NativeMMS> msgList) {
        long startTime = System.currentTimeMillis();

        ReportManagerAPI.debug(TAG, "sync messages begin: " + msgList.size());

        COMLib.getContext();

        SyncDB.fillNativeIds(SyncEntry.Type.MMS, msgList);

        for (NativeMMS msg : msgList) {

            ReportManagerAPI.trace(TAG, "add SET operation | networkId:" + msg.getNetworkId());

            if (msg.isDisplayed()) {
                MmsModule.setNativeMmsAsRead(String.valueOf(msg.getNativeId()), 0, true, true);
            }
        }


        long endTime = System.currentTimeMillis();

        ReportManagerAPI.debug(TAG, "sync messages end: " + (endTime - startTime) + " ms");
	}

	/**
	 * Does nothing when both inputs are null or empty. As default SMS app, each SMS thread is
	 * deleted whole: its thread id comes from the first network id in its list that has a SyncDB
	 * entry, then all its network ids leave SyncDB and the thread leaves the provider. Threads
	 * with no thread id, and all MMS threads, fall back to per-message deletion through
	 * otherNetworkIds. Without default-app rights, every network id becomes a pending DELETE
	 * operation.
	 */
	private static void internalDeleteMessages(SyncEntry.Type type, Map<String, List<String>> fullThreads, List<String> otherNetworkIds) {
		Context context = COMLib.getContext();

		if (((fullThreads != null) && !fullThreads.isEmpty())
			|| ((otherNetworkIds != null) && !otherNetworkIds.isEmpty())) {
			// When a list is passed in, fallback ids are appended to that same list.
			if (otherNetworkIds == null) {
				otherNetworkIds = new ArrayList<String>();
			}

			try {
				if (KitKatHelper.isDefaultSmsApp(context)) {
					if (type == SyncEntry.Type.SMS) {
						if (fullThreads != null) {
							for (Map.Entry<String, List<String>> thread : fullThreads.entrySet()) {
								ReportManagerAPI.debug(TAG, "internalDeleteMessages | deleteThread | peer=" + thread.getKey() + ", count=" + thread.getValue().size());

								if (!TextUtils.isEmpty(thread.getKey()) && !thread.getValue().isEmpty()) {
									long threadId = -1;

									for (String networkId : thread.getValue()) {

										SyncEntry entry = SyncDB.getSyncEntry(type, networkId);
										if (entry != null) {
											threadId = SmsDB.getThreadId(entry.getNativeId());
											break;
										} else {
											ReportManagerAPI.warn(TAG, "Entry not found | networkId:" + networkId);
										}
									}

									ReportManagerAPI.debug(TAG, "internalDeleteMessages | deleteThread | thread_id=" + threadId + ", peer=" + thread.getKey());

									// threadId stays -1 when none of the thread's network ids had
									// an entry, which sends it to the fallback.
									if (threadId > 0) {
										SyncDB.deleteByNetworkId(type, thread.getValue());

										int deletedEntries = SmsDB.deleteByThreadId(threadId);
										// A count mismatch is only logged.
										if (deletedEntries != thread.getValue().size()) {
											ReportManagerAPI.warn(TAG, "internalDeleteMessages | deleted=" + deletedEntries + ", expected=" + thread.getValue().size());
										}
									} else {
										ReportManagerAPI.warn(TAG, "internalDeleteMessages | using fallback | peer=" + thread.getKey());

										for (String networkId : thread.getValue()) {
											otherNetworkIds.add(networkId);
										}
									}
								}
							}
						}
					} else {
						ReportManagerAPI.debug(TAG, "Thread deletion not supported, using fallback | type=" + type);
						if (fullThreads != null) {
							for (List<String> networkIds : fullThreads.values()) {
								for (String networkId : networkIds) {
									otherNetworkIds.add(networkId);
								}
							}
						}
					}

					for (String networkId : otherNetworkIds) {

						SyncEntry entry = SyncDB.getSyncEntry(type, networkId);
						if (entry == null) {
							ReportManagerAPI.warn(TAG, "Entry not found | networkId:" + networkId);
							continue;
						}

						long nativeId = entry.getNativeId();

						try {
							// The SyncDB entry is removed before the provider row, so an
							// IllegalArgumentException from the provider delete is logged while
							// the entry stays removed.
							SyncDB.delete(type, nativeId);

							switch (type) {
								case SMS:
									SmsDB.delete(nativeId);
									break;
								case MMS:
									// The MMS row is addressed by appending its native id to the
									// MMS content Uri.
									context.getContentResolver().delete(Uri.parse(Telephony.Mms.CONTENT_URI + "/" + nativeId), null, null);
									break;
							}
						} catch (IllegalArgumentException ex) {
							ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "ERROR! Bad message in onEventListDeleted | id == " + nativeId + " | message type ==" + entry.getType());
						}
					}
				} else {
					// add DELETE operations to the pending operations DB
					if (fullThreads != null) {
						for (List<String> networkIds : fullThreads.values()) {
							for (String networkId : networkIds) {
								ReportManagerAPI.trace(TAG, "add DELETE operation | networkId:" + networkId);
								SyncDB.addDeleteOperation(type, networkId);
							}
						}
					}

					for (String networkId : otherNetworkIds) {
						ReportManagerAPI.trace(TAG, "add DELETE operation | networkId:" + networkId);
						SyncDB.addDeleteOperation(type, networkId);
					}
				}
			} catch (Exception e) {
				// Any other exception ends the whole deletion, leaving the network ids not reached
				// yet untouched.
				ReportManagerAPI.error(TAG, "Error deleting message - exception: " + e.getMessage());
			}
		}
	}
}
