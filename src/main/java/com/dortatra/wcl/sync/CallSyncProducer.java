/*
 * Keeps the app's own call store in step with the Android call log, driven by native code through
 * JNI. Each sync pass first checks that call sync is enabled in the global settings and that
 * READ_CALL_LOG is granted. It then reads entries from the `CallDB` wrapper and asks native
 * `checkOperation` what each one needs. Matching entries are pushed back as insert, replace or
 * update batches, each batch bracketed by `startDBStore`/`stopDBStore`. `LogObserver` watches the
 * call-log provider and turns each change into a native `triggerSync` request, and `init`/`reset`
 * start and stop the database and the observer together under one lock.
 */
package com.dortatra.wcl.sync;

import android.Manifest;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;
import android.support.v4.content.ContextCompat;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.jni.NativeRef;
import com.dortatra.wcl.sdk.platform.PermissionManager;
import com.dortatra.wcl.sdk.platform.PlatformService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class responsible of detecting call-related events for database synchronization between the
 * internal database and the call-log provider.
 */
class CallSyncProducer extends NativeRef {
  private static final String TAG = "COMLib.Sync.CallSyncProducer";

  /**
   * Codes compared with the result of `checkOperation`; `OPERATION_NONE` has no case in either
   * switch, so an entry that needs nothing is skipped.
   */
  private static final int OPERATION_NONE = 0;
  private static final int OPERATION_INSERT = 1;
  private static final int OPERATION_UPDATE = 2;
  private static final int OPERATION_REPLACE = 3;

  /** Configuration settings */
  private static class Config extends NativeRef {
    /**
     * Built from a native pointer only; the bulk size limit is read from native code on each call.
     */
    private Config(long native_ptr) {
      m_native = native_ptr;
    }

    /**
     * Read once per `fullSync`; it caps how many queued operations go into one
     * `startDBStore`/`stopDBStore` chunk.
     */
    public native int getBulkSizeLimit();
  }

  private final Config mConfig;
  private final CallDB mCallDB;
  private final LogObserver mLogObserver;

  /**
   * Read and written only inside `mInitLock`, so concurrent `init`/`reset` calls cannot both start
   * or both stop the database and observer.
   */
  private Boolean mInitialized;
  private final Object mInitLock = new Object();

  /**
   * Checked before every sync and before registering the observer, because reading the call log
   * needs this runtime permission.
   */
  private static boolean hasReadCallLogPermission() {
    return (ContextCompat.checkSelfPermission(COMLibApp.getContext(),
        Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED);
  }

  /**
   * Stores the native pointer in the inherited `m_native` field; the database and observer are
   * created here but stay inactive until `init`.
   */
  public CallSyncProducer(long native_ptr, Config config) {
    m_native = native_ptr;
    mConfig = config;

    mCallDB =
        new CallDB(COMLibApp.getContext().getContentResolver(), PlatformService.getInstance());
    mLogObserver = new LogObserver(this, PlatformService.getInstance().permissionManager());
    mInitialized = false;
  }

  /**
   * Repeated calls are no-ops while initialized; the database is opened before the observer so the
   * first change callback finds it ready.
   */
  private void init() {
    ReportManagerAPI.info(TAG, "init!");
    synchronized (mInitLock) {
      if (!mInitialized) {
        mCallDB.init();
        mLogObserver.init();
        mInitialized = true;
      }
    }
  }

  /**
   * Stops the observer before the database, the reverse of `init`, so no change callback arrives
   * while the database is being reset.
   */
  private void reset() {
    synchronized (mInitLock) {
      if (mInitialized) {
        mLogObserver.reset();
        mCallDB.reset();
        mInitialized = false;
      }
    }
  }

  /**
   * Synchronize a call with the native side.
   *
   * @param native_id java-sdk internal id of an entry to check/sync.
   *
   * @return true if the entry no longer exists, null if operation was skipped, false otherwise.
   */
  private Boolean sync(long native_id) {
    /* check if sync is allowed */
    if (!COMLibApp.getGlobalSettings().isCallSynchronizationActive()) {
      ReportManagerAPI.warn(TAG, "sync disabled!");
      // Null means "skipped", which is different from true and false, so callers must not unbox it
      // blindly.
      return null;
    } else if (!hasReadCallLogPermission()) {
      ReportManagerAPI.warn(TAG, "need permissions!");
      return null;
    }

    /* get entry for this id */
    final List<CallDB.MinimalEntryInfo> minimal_entries =
        mCallDB.getEntries(Arrays.asList(native_id));
    // A null or empty lookup for a single id means the call-log row no longer exists, so the
    // method reports `true` without starting a store.
    if (minimal_entries == null || minimal_entries.isEmpty()) {
      ReportManagerAPI.info(TAG, "native entry deleted");
      return true;
    }

    /* trigger sync operation */
    startDBStore();
    CallDB.MinimalEntryInfo minimal_entry = minimal_entries.get(0);
    // Only the first result is used because the lookup was for exactly one id.
    int operation = checkOperation(native_id, minimal_entry.getTimestamp(),
        minimal_entry.isRead(), minimal_entry.getState());
    switch (operation) {
      case OPERATION_INSERT:
        insert(mCallDB.getFullEntries(true, Arrays.asList(native_id)));
        ReportManagerAPI.info(TAG, "native entry inserted");
        break;
      case OPERATION_REPLACE:
        replace(mCallDB.getFullEntries(true, Arrays.asList(native_id)));
        ReportManagerAPI.info(TAG, "native entry replaced");
        break;
      case OPERATION_UPDATE:
        // Single-element arrays give the same parallel-array shape that `fullSync` passes to
        // `update` for a whole batch.
        final long[] update_ids = { minimal_entry.getId() };
        final long[] update_timestamps = { minimal_entry.getTimestamp() };
        final boolean[] update_reads = { minimal_entry.isRead() };
        final int[] update_states = { minimal_entry.getState() };
        update(update_ids, update_timestamps, update_reads, update_states);
        ReportManagerAPI.info(TAG, "native entry updated");
        break;
    }
    stopDBStore();
    // Returned whenever the entry exists, including when `checkOperation` chose no operation.
    return false;
  }

  /**
   * Synchronize all calls with the native side.
   *
   * @param newest_to_oldest true to perform sync from latest to oldest calls, false otherwise.
   *
   * @return list of call ids that is currently in the call log (may be null or empty).
   */
  private List<Long> fullSync(boolean newest_to_oldest) {
    /* check if sync is allowed */
    final ArrayList<Long> found_ids;
    if (!COMLibApp.getGlobalSettings().isCallSynchronizationActive()) {
      ReportManagerAPI.warn(TAG, "sync disabled!");
      found_ids = null;
    } else if (!hasReadCallLogPermission()) {
      ReportManagerAPI.warn(TAG, "need permissions!");
      found_ids = null;
    } else {
      found_ids = new ArrayList<Long>();
    } if (found_ids == null) {
      return null;
    }

    /* fetch entries to synchronize */
    final List<CallDB.MinimalEntryInfo> entries =
        mCallDB.getAllEntries(newest_to_oldest);
    if (entries == null || entries.isEmpty()) {
      return found_ids;
    }

    /* split them in smaller chunks and trigger sync operation one after one */
    int added = 0, updated = 0, replaced = 0;
    found_ids.ensureCapacity(entries.size());
    int bulk_size_limit = mConfig.getBulkSizeLimit();
    for (int entry_offset = 0; entry_offset < entries.size();) {
      startDBStore();

      /* put entries in the corresponding operation */
      List<Long> to_insert = new ArrayList<Long>();
      List<Long> to_replace = new ArrayList<Long>();
      List<CallDB.MinimalEntryInfo> to_update = new ArrayList<CallDB.MinimalEntryInfo>();
      // Entries that need no operation are still scanned but do not count toward the chunk size;
      // with a limit of 2 and operations insert, none, update, insert, the first chunk covers
      // three entries and the second covers one.
      do {
        CallDB.MinimalEntryInfo minimal_entry = entries.get(entry_offset);

        /* check operation to execute for this entry */
        long native_id = minimal_entry.getId();
        // Every scanned id is recorded whatever its operation, so the result lists all ids
        // currently in the call log.
        found_ids.add(native_id);
        int operation = checkOperation(native_id, minimal_entry.getTimestamp(),
            minimal_entry.isRead(), minimal_entry.getState());
        switch (operation) {
          case OPERATION_INSERT:
            to_insert.add(native_id);
            added++;
            break;
          case OPERATION_REPLACE:
            to_replace.add(native_id);
            replaced++;
            break;
          case OPERATION_UPDATE:
            to_update.add(minimal_entry);
            updated++;
            break;
        }

        // The offset is advanced only here, so the outer loop ends once the inner loop has
        // consumed the last entry.
        entry_offset++;
      } while ((to_insert.size() + to_replace.size() + to_update.size()) != bulk_size_limit &&
          entry_offset != entries.size());

      /* trigger sync for each chunk of entries */
      if (!to_insert.isEmpty())
        insert(mCallDB.getFullEntries(newest_to_oldest, to_insert));
      if (!to_replace.isEmpty())
        replace(mCallDB.getFullEntries(newest_to_oldest, to_replace));
      if (!to_update.isEmpty()) {
        final long[] update_ids = new long[to_update.size()];
        final long[] update_timestamps = new long[to_update.size()];
        final boolean[] update_reads = new boolean[to_update.size()];
        final int[] update_states = new int[to_update.size()];
        // Index `update_offset` lines up all four arrays, so element i of each describes the same
        // call.
        for (int update_offset = 0; update_offset < to_update.size(); update_offset++) {
          update_ids[update_offset] = to_update.get(update_offset).getId();
          update_timestamps[update_offset] = to_update.get(update_offset).getTimestamp();
          update_reads[update_offset] = to_update.get(update_offset).isRead();
          update_states[update_offset] = to_update.get(update_offset).getState();
        }
        update(update_ids, update_timestamps, update_reads, update_states);
      }
      // Closes the store opened for this chunk before the next chunk opens a new one.
      stopDBStore();
    }

    ReportManagerAPI.info(TAG, "native entries checked" + " | added=" + added
        + "; updated=" + updated + "; replaced=" + replaced);
    return found_ids;
  }

  /**
   * Falls back to an empty list instead of null when there is no database.
   */
  public List<Integer> getAllIds() {
    if (mCallDB != null) {
      return mCallDB.getAllIds();
    }
    return new ArrayList<Integer>();
  }

  /**
   * Call-log monitoring class.
   */
  private class LogObserver extends ContentObserver {
    private static final String TAG = "COMLib.CallSyncProducer.LogObserver";

    private PermissionManager mPermissionManager;
    private EventSubscription mSubPermissionChanged;
    private CallSyncProducer mProducer;
    private boolean mRegistered;

    /**
     * Change callbacks are posted through a `Handler` on the application's looper, so `onChange`
     * runs on that looper's thread.
     */
    LogObserver(CallSyncProducer producer, PermissionManager permissionManager) {
      super(new Handler(COMLibApp.getLooper()));
      mProducer = producer;
      mPermissionManager = permissionManager;
      mRegistered = false;
    }

    /**
     * Has three outcomes: no resolver means nothing is watched; missing permission means the
     * observer waits for a permission change; otherwise it registers on the whole call-log URI
     * tree.
     */
    public void init() {
      if (mRegistered) {
        return;
      }

      if (COMLibApp.getContext().getContentResolver() == null) {
        ReportManagerAPI.warn(TAG, "unable to listen to calls modifications...");
      } else if (!hasReadCallLogPermission()) {
        ReportManagerAPI.warn(TAG, "no permission to listen to calls modifications...");
        /* start observing once the call-log permission is granted */
        mSubPermissionChanged = mPermissionManager.subscribePermissionChanged(
          new PermissionManager.PermissionChangedCallback() {
            @Override
            public void onPermissionChanged(int permission, boolean granted) {
              // The callback ignores which permission changed and rechecks READ_CALL_LOG, and
              // `mRegistered` stops a second registration when several changes arrive.
              if (hasReadCallLogPermission() && !mRegistered) {
                COMLibApp.getContext().getContentResolver().registerContentObserver(
                    CallLog.Calls.CONTENT_URI, true, LogObserver.this);
                ReportManagerAPI.info(TAG, "log observer started");
                mRegistered = true;
              }
            }
          });
      } else {
        COMLibApp.getContext().getContentResolver().registerContentObserver(
                CallLog.Calls.CONTENT_URI, true, this);
        ReportManagerAPI.info(TAG, "log observer started");
        mRegistered = true;
      }
    }

    /**
     * The permission subscription is dropped even if the observer was never registered, so a later
     * grant cannot register it after a reset.
     */
    public void reset() {
      if (mSubPermissionChanged != null) {
        mPermissionManager.unsubscribe(mSubPermissionChanged);
        mSubPermissionChanged = null;
      }

      if (mRegistered) {
        // Cleared before the resolver check, so a later `init` can register again even if
        // unregistering was not possible.
        mRegistered = false;
        if (COMLibApp.getContext().getContentResolver() != null) {
          COMLibApp.getContext().getContentResolver().unregisterContentObserver(this);
          ReportManagerAPI.info(TAG, "log observer stopped");
        }
      }
    }

    /**
     * Older callback form with no URI; passing null leads to a full sync.
     */
    @Override
    public void onChange(boolean self_change) {
      onChange(self_change, null);
    }

    /*
     * Triggers a sync for the changed entry, or for all entries (-1) when no id is available.
     */
    @Override
    public void onChange(boolean self_change, Uri uri) {
      ReportManagerAPI.trace(TAG, "log change: selfChange=" + self_change + " uri=" + uri);
      // Locks the producer instance, so the handling of one change does not overlap with other
      // code that synchronizes on the producer.
      synchronized (mProducer) {
        if (mProducer != null) {
          try {
            // For a URI ending in a numeric id such as 42 the id is parsed and 42 is synced; a URI
            // such as the bare calls URI fails to parse and falls back to -1.
            mProducer.triggerSync(uri != null ? ContentUris.parseId(uri) : -1);
          } catch (final NumberFormatException ne) {
            mProducer.triggerSync(-1);
          } catch (final UnsupportedOperationException uoe) {
            mProducer.triggerSync(-1);
          }
        }
      }
    }
  }

  /*
   * JNI API functions
   */
  private native int checkOperation(long native_id, long timestamp,
      boolean is_operator_read, int call_type);
  private native void insert(List<NativeCall> entries);
  private native void replace(List<NativeCall> entries);
  private native void update(long[] native_ids, long[] timestamps,
      boolean[] operator_reads, int[] call_types);
  /**
   * Marks the start of a batch of native store operations; every sync path calls `stopDBStore`
   * after its inserts, replaces and updates.
   */
  private native void startDBStore();
  private native void stopDBStore();
  /**
   * Entry point into native code; `LogObserver` passes the parsed id, or -1 when no id could be
   * taken from the URI.
   */
  private native void triggerSync(long java_id);
}
