/*
 * Keeps a per-user SQLite table that links each synced message's local (native) id to its server
 * (network) id, along with a sync timestamp and a read flag. The same rows also queue pending set
 * and delete operations in the op_type and op_data columns. Every public method is static and
 * reaches the database through the single helper in sInstance. Batch lookups send ids ten at a
 * time in IN clauses and pad a short final batch with "-1". List writes run inside one
 * transaction, so a failure rolls back the whole call.
 */
package com.dortatra.wcl.sdk.sync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An SQLiteOpenHelper whose onCreate and onUpgrade take their SQL from SyncTable. Callers use only
 * the static methods below, never an instance.
 */
public class SyncDB extends SQLiteOpenHelper {

    /**
     * Serves both as the base of the per-user file name and as the table name, because TABLE_NAME
     * is assigned from it.
     */
    private static final String DATABASE_NAME = "sync_smsmms";
    private static final String TAG = "SyncDB";
    /**
     * Built during class initialization, so COMLib.getContext() must already return a usable
     * context the first time SyncDB is touched. SQLiteOpenHelper opens the file only on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private static SyncDB sInstance = new SyncDB(COMLib.getContext(), UserDatabaseUtils.getUserDatabaseWithSuffix(DATABASE_NAME) + ".db");

    /**
     * Synchronized on the class. It closes the helper and clears the field, and nothing in this
     * class creates a new instance afterwards.
     */
    public static synchronized void destroy() {
        if (sInstance != null) {
            sInstance.close();
            sInstance = null;
        }
    }

    /**
     * Private, so sInstance is the only helper. The version passed here decides whether onCreate
     * or onUpgrade runs when the file is opened.
     */
    private SyncDB(Context context, String database) {
        super(context, database, null, SyncTable.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install gets the full current schema: the table plus composite indexes on (type,
        // networkId) and (type, nativeId), which match the WHERE clauses used by the lookups
        // below.
        String[] sqlList = SyncTable.sqlCreate();
        for (String sql : sqlList) db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // sqlUpgrade returns every step from oldVersion onward. Each statement runs on its own,
        // and a failing one is logged and skipped so the later steps still run. For example,
        // oldVersion 3 yields two CREATE INDEX statements, then the ALTER that adds read, then an
        // UPDATE that sets read=1.
        ArrayList<String> upgradeList = SyncTable.sqlUpgrade(oldVersion);
        for (String sql : upgradeList) {
            try {
                db.execSQL(sql);
            } catch (SQLiteException e) {
                ReportManagerAPI.error(TAG, "onUpgrade | sql=" + sql, e);
            }
        }
    }

    /**
     * Returns native id, timestamp and read flag for rows of this type that have a network id and
     * a native id above 0, ordered by ascending native id. It returns an empty list when nothing
     * matches or on error. OutOfMemoryError is caught separately because it is not an Exception,
     * and in that case the list may come back partly filled.
     */
    public static ArrayList<SyncPrimaryKey> getSyncPrimaryKeys(SyncEntry.Type type) {
        ArrayList<SyncPrimaryKey> result = new ArrayList<SyncPrimaryKey>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = sInstance.getReadableDatabase();
            cursor = db.query(SyncTable.TABLE_NAME, SyncTable.SQL_COLUMNS_NATIVEID_TIMESTAMP_READ, SyncTable.SQL_WHERE_TYPE_VALIDSYNCENTRY, SyncTable.where(type), null, null, SyncTable.SQL_ORDER_NATIVEID_ASC);
            if (cursor != null && cursor.moveToFirst()) {
                result.ensureCapacity(cursor.getCount());
                do {
                    // Column indexes follow SQL_COLUMNS_NATIVEID_TIMESTAMP_READ. The read flag is
                    // true only when the stored value is exactly 1.
                    result.add(new SyncPrimaryKey(cursor.getLong(0), cursor.getLong(1), cursor.getInt(2) == 1));
                } while (cursor.moveToNext());
            }
        } catch (OutOfMemoryError error) {
            ReportManagerAPI.error(TAG, "getSyncPrimaryKeys", error);
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "getSyncPrimaryKeys", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Returns every row with this type and native id. The schema has no uniqueness constraint, so
     * there can be several. Column positions follow SQL_COLUMNS_ALL: 0 nativeId, 1 networkId, 2
     * timestamp, 3 read.
     */
    public static ArrayList<SyncEntry> get(SyncEntry.Type type, long nativeId) {
        ArrayList<SyncEntry> result = new ArrayList<SyncEntry>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = sInstance.getReadableDatabase();
            cursor = db.query(SyncTable.TABLE_NAME, SyncTable.SQL_COLUMNS_ALL, SyncTable.SQL_WHERE_TYPE_NATIVEID, SyncTable.where(type, nativeId), null, null, SyncTable.SQL_ORDER_NATIVEID_ASC);
            if (cursor != null && cursor.moveToFirst()) {
                result.ensureCapacity(cursor.getCount());
                do {
                    result.add(new SimpleSyncEntry(type, cursor.getLong(0), cursor.getString(1), cursor.getLong(2), cursor.getInt(3) == 1));
                } while (cursor.moveToNext());
            }
        } catch (OutOfMemoryError error) {
            ReportManagerAPI.error(TAG, "get", error);
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "get", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Returns native ids of rows of this type whose network id is NULL, in ascending order. Rows
     * created by addSetOperation carry a network id, so they are not included.
     */
    public static ArrayList<Long> getUnsyncedIds(SyncEntry.Type type) {
        ArrayList<Long> result = new ArrayList<Long>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = sInstance.getReadableDatabase();
            cursor = db.query(SyncTable.TABLE_NAME, SyncTable.SQL_COLUMNS_NATIVEID, SyncTable.SQL_WHERE_TYPE_INVALIDNETWORKID, SyncTable.where(type), null, null, SyncTable.SQL_ORDER_NATIVEID_ASC);
            if (cursor != null && cursor.moveToFirst()) {
                result.ensureCapacity(cursor.getCount());
                do {
                    result.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }
        } catch (OutOfMemoryError error) {
            ReportManagerAPI.error(TAG, "getUnsyncedIds", error);
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "getUnsyncedIds", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Uses LIMIT 1 without ORDER BY, so when duplicates exist, SQLite does not specify which row's
     * native id comes back. It returns -1 when there is no match or on error.
     */
    public static long getNativeId(SyncEntry.Type type, String networkId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = sInstance.getReadableDatabase();
            cursor = db.query(SyncTable.TABLE_NAME, SyncTable.SQL_COLUMNS_NATIVEID, SyncTable.SQL_WHERE_TYPE_NETWORKID, SyncTable.where(type, networkId), null, null, null, "1");
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "getNativeId", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return -1L;
    }

    /**
     * Returns null when there is no row or on error. The returned entry reuses the networkId
     * argument rather than reading column 1.
     */
    public static SyncEntry getSyncEntry(SyncEntry.Type type, String networkId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = sInstance.getReadableDatabase();
            cursor = db.query(SyncTable.TABLE_NAME, SyncTable.SQL_COLUMNS_ALL, SyncTable.SQL_WHERE_TYPE_NETWORKID, SyncTable.where(type, networkId), null, null, null, "1");
            if (cursor != null && cursor.moveToFirst()) {
                return new SimpleSyncEntry(type, cursor.getLong(0), networkId, cursor.getLong(2), cursor.getInt(3) == 1);
            }
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "getSyncEntry (networkId)", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Same as the networkId variant, but keyed on native id. The native id comes from the
     * argument, and network id, timestamp and read come from the row.
     */
    public static SyncEntry getSyncEntry(SyncEntry.Type type, long nativeId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = sInstance.getReadableDatabase();
            cursor = db.query(SyncTable.TABLE_NAME, SyncTable.SQL_COLUMNS_ALL, SyncTable.SQL_WHERE_TYPE_NATIVEID, SyncTable.where(type, nativeId), null, null, null, "1");
            if (cursor != null && cursor.moveToFirst()) {
                return new SimpleSyncEntry(type, nativeId, cursor.getString(1), cursor.getLong(2), cursor.getInt(3) == 1);
            }
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "getSyncEntry (nativeId)", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Sets the native id on msg in place only when a row matches. Otherwise msg is left unchanged
     * and no error is reported.
     */
    public static void fillNativeId(SyncEntry msg) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = sInstance.getReadableDatabase();
            cursor = db.query(SyncTable.TABLE_NAME, SyncTable.SQL_COLUMNS_NATIVEID, SyncTable.SQL_WHERE_TYPE_NETWORKID, SyncTable.where(msg.getType(), msg.getNetworkId()), null, null, null, "1");
            if (cursor != null && cursor.moveToFirst()) {
                msg.setNativeId(cursor.getLong(0));
            }
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "fillNativeId", e);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Fills native ids in place for a list of entries, keyed by network id. values[0] holds the
     * type ordinal, and slots 1 to 10 hold network ids. For example, 23 entries trigger a query
     * after the 10th and 20th entries, and then a final query with 3 real ids and 7 fillers. If
     * the list repeats a network id, the map keeps only the last entry, so only that one is
     * updated. An empty list runs no query.
     */
    public static void fillNativeIds(SyncEntry.Type type, List<? extends SyncEntry> msgList) {
        HashMap<String, SyncEntry> resultMap = new HashMap<String, SyncEntry>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = sInstance.getReadableDatabase();
            int count = 0;
            String[] values = new String[SyncTable.SQL_MULTIPLE_NUMENTRIES + 1];
            values[0] = Integer.toString(type.ordinal());
            for (SyncEntry msg : msgList) {
                resultMap.put(msg.getNetworkId(), msg);
                // The slot cycles through 1 to 10. The array is reused across batches, and every
                // slot is overwritten before the next full-batch query.
                values[(count % SyncTable.SQL_MULTIPLE_NUMENTRIES) + 1] = msg.getNetworkId();
                ++count;
                if (count % SyncTable.SQL_MULTIPLE_NUMENTRIES == 0) {
                    cursor = db.query(SyncTable.TABLE_NAME, SyncTable.SQL_COLUMNS_NETWORKID_NATIVEID, SyncTable.SQL_MULTIPLE_WHERE_TYPE_NETWORKID, values, null, null, null);
                    if (cursor != null) {
                        processCursorNativeId(cursor, resultMap);
                        cursor.close();
                        // Nulled after closing so the finally block does not close the same cursor
                        // again.
                        cursor = null;
                    }
                }
            }
            // The IN clause always has ten placeholders, so the unused slots of the last batch are
            // filled with "-1" instead of the stale ids left over from the previous batch.
            if (count % SyncTable.SQL_MULTIPLE_NUMENTRIES != 0) {
                int i = count % SyncTable.SQL_MULTIPLE_NUMENTRIES;
                for (; i < SyncTable.SQL_MULTIPLE_NUMENTRIES; ++i) values[i + 1] = "-1";
                cursor = db.query(SyncTable.TABLE_NAME, SyncTable.SQL_COLUMNS_NETWORKID_NATIVEID, SyncTable.SQL_MULTIPLE_WHERE_TYPE_NETWORKID, values, null, null, null);
                if (cursor != null) processCursorNativeId(cursor, resultMap);
            }
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "fillNativeIds", e);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Mirror of fillNativeIds keyed on native id. A LongSparseArray maps each native id to its
     * entry, and matching rows set the entry's network id. Duplicate native ids in the list keep
     * only the last entry.
     */
    public static void fillNetworkIds(SyncEntry.Type type, List<? extends SyncEntry> msgList) {
        LongSparseArray<SyncEntry> resultMap = new LongSparseArray<SyncEntry>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = sInstance.getReadableDatabase();
            int count = 0;
            String[] values = new String[SyncTable.SQL_MULTIPLE_NUMENTRIES + 1];
            values[0] = Integer.toString(type.ordinal());
            for (SyncEntry msg : msgList) {
                resultMap.put(msg.getNativeId(), msg);
                values[(count % SyncTable.SQL_MULTIPLE_NUMENTRIES) + 1] = Long.toString(msg.getNativeId());
                ++count;
                if (count % SyncTable.SQL_MULTIPLE_NUMENTRIES == 0) {
                    cursor = db.query(SyncTable.TABLE_NAME, SyncTable.SQL_COLUMNS_NETWORKID_NATIVEID, SyncTable.SQL_MULTIPLE_WHERE_TYPE_NATIVEID, values, null, null, null);
                    if (cursor != null) {
                        processCursorNetworkId(cursor, resultMap);
                        cursor.close();
                        cursor = null;
                    }
                }
            }
            if (count % SyncTable.SQL_MULTIPLE_NUMENTRIES != 0) {
                int i = count % SyncTable.SQL_MULTIPLE_NUMENTRIES;
                // Pads the unused IN slots of the final batch so that all ten placeholders are
                // bound.
                for (; i < SyncTable.SQL_MULTIPLE_NUMENTRIES; ++i) values[i + 1] = "-1";
                cursor = db.query(SyncTable.TABLE_NAME, SyncTable.SQL_COLUMNS_NETWORKID_NATIVEID, SyncTable.SQL_MULTIPLE_WHERE_TYPE_NATIVEID, values, null, null, null);
                if (cursor != null) processCursorNetworkId(cursor, resultMap);
            }
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "fillNativeIds", e);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Writes one row from the entry's fields. The op_type and op_data columns are left NULL, which
     * getOperationType reads as no pending operation.
     */
    public static void insert(SyncEntry msg) {
        try {
            ContentValues values = new ContentValues();
            values.put(SyncTable.NETWORKID, msg.getNetworkId());
            values.put(SyncTable.TIMESTAMP, msg.getSyncTimestamp());
            values.put(SyncTable.TYPE, msg.getType().ordinal());
            values.put(SyncTable.NATIVEID, msg.getNativeId());
            // The read column holds 1 or 0, taken from isDisplayed.
            values.put(SyncTable.READ, msg.isDisplayed() ? 1 : 0);
            SQLiteDatabase db = sInstance.getWritableDatabase();
            db.insert(SyncTable.TABLE_NAME, null, values);
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "insert", e);
        }
    }

    /**
     * A native id of 0 counts as "no local id" and always inserts. Otherwise it looks the row up
     * first and, if the row exists, rewrites its network id, timestamp and read flag.
     */
    public static void insertOrUpdateByNativeId(SyncEntry msg) {
        if (msg.getNativeId() == 0 || getSyncEntry(msg.getType(), msg.getNativeId()) == null) {
            insert(msg);
        } else {
            updateByNativeId(msg);
        }
    }

    /**
     * A null or empty network id always inserts, so repeated calls with such entries add one new
     * row each time.
     */
    public static void insertOrUpdateByNetworkId(SyncEntry msg) {
        if (TextUtils.isEmpty(msg.getNetworkId()) || getSyncEntry(msg.getType(), msg.getNetworkId()) == null) {
            insert(msg);
        } else {
            updateByNetworkId(msg);
        }
    }

    /**
     * Rewrites network id, timestamp and read on every row matching the type and native id. It
     * leaves type, native id and any pending operation unchanged.
     */
    public static void updateByNativeId(SyncEntry msg) {
        try {
            ContentValues values = new ContentValues();
            values.put(SyncTable.NETWORKID, msg.getNetworkId());
            values.put(SyncTable.TIMESTAMP, msg.getSyncTimestamp());
            values.put(SyncTable.READ, msg.isDisplayed() ? 1 : 0);
            SQLiteDatabase db = sInstance.getWritableDatabase();
            db.update(SyncTable.TABLE_NAME, values, SyncTable.SQL_WHERE_TYPE_NATIVEID, SyncTable.where(msg.getType(), msg.getNativeId()));
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "updateByNativeId", e);
        }
    }

    /**
     * Rewrites native id, timestamp and read on every row matching the type and network id. The
     * pending-operation columns are not touched.
     */
    public static void updateByNetworkId(SyncEntry msg) {
        try {
            ContentValues values = new ContentValues();
            values.put(SyncTable.NATIVEID, msg.getNativeId());
            values.put(SyncTable.TIMESTAMP, msg.getSyncTimestamp());
            values.put(SyncTable.READ, msg.isDisplayed() ? 1 : 0);
            SQLiteDatabase db = sInstance.getWritableDatabase();
            db.update(SyncTable.TABLE_NAME, values, SyncTable.SQL_WHERE_TYPE_NETWORKID, SyncTable.where(msg.getType(), msg.getNetworkId()));
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "updateByNetworkId", e);
        }
    }

    /**
     * One transaction and one compiled statement are reused for the whole list. Bind positions
     * must follow SQL_INSERT's column order: type, nativeId, networkId, timestamp, read. If any
     * entry throws, setTransactionSuccessful is skipped and every row from this call is rolled
     * back.
     */
    public static void insert(List<? extends SyncEntry> msgList) {
        SQLiteDatabase db = null;
        try {
            db = sInstance.getWritableDatabase();
            db.beginTransaction();
            SQLiteStatement stmt = db.compileStatement(SyncTable.SQL_INSERT);
            for (SyncEntry msg : msgList) {
                stmt.bindLong(1, msg.getType().ordinal());
                stmt.bindLong(2, msg.getNativeId());
                // bindString rejects null with an exception, so an entry with no network id is
                // bound as NULL instead.
                if (msg.getNetworkId() == null) stmt.bindNull(3); else stmt.bindString(3, msg.getNetworkId());
                stmt.bindLong(4, msg.getSyncTimestamp());
                stmt.bindLong(5, msg.isDisplayed() ? 1 : 0);
                stmt.executeInsert();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "insert (list)", e);
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached, and otherwise
            // rolls back.
            if (db != null) db.endTransaction();
        }
    }

    /**
     * Positions follow SQL_UPDATE: networkId, timestamp and read in SET, then type and nativeId in
     * WHERE. The whole list commits or rolls back together.
     */
    public static void updateByNativeId(List<? extends SyncEntry> msgList) {
        SQLiteDatabase db = null;
        try {
            db = sInstance.getWritableDatabase();
            db.beginTransaction();
            SQLiteStatement stmt = db.compileStatement(SyncTable.SQL_UPDATE);
            for (SyncEntry msg : msgList) {
                // Binding NULL here clears the stored network id, which makes the row show up
                // again in getUnsyncedIds.
                if (msg.getNetworkId() == null) stmt.bindNull(1); else stmt.bindString(1, msg.getNetworkId());
                stmt.bindLong(2, msg.getSyncTimestamp());
                stmt.bindLong(3, msg.isDisplayed() ? 1 : 0);
                stmt.bindLong(4, msg.getType().ordinal());
                stmt.bindLong(5, msg.getNativeId());
                stmt.execute();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "updateByNativeId", e);
        } finally {
            if (db != null) db.endTransaction();
        }
    }

    /**
     * Removes every row with this type and native id, including any pending operation queued on
     * it.
     */
    public static void delete(SyncEntry.Type type, long nativeId) {
        try {
            SQLiteDatabase db = sInstance.getWritableDatabase();
            db.delete(SyncTable.TABLE_NAME, SyncTable.SQL_WHERE_TYPE_NATIVEID, SyncTable.where(type, nativeId));
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "delete", e);
        }
    }

    /**
     * Deletes inside one transaction, so either all listed ids are removed or none are. Both
     * parameters are rebound on each pass before execute.
     */
    public static void deleteByNativeId(SyncEntry.Type type, List<Long> nativeIdList) {
        SQLiteDatabase db = null;
        try {
            db = sInstance.getWritableDatabase();
            db.beginTransaction();
            SQLiteStatement stmt = db.compileStatement(SyncTable.SQL_DELETE_NATIVEID);
            for (long nativeId : nativeIdList) {
                stmt.bindLong(1, type.ordinal());
                stmt.bindLong(2, nativeId);
                stmt.execute();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "delete (list)", e);
        } finally {
            if (db != null) db.endTransaction();
        }
    }

    /**
     * bindString throws on a null element, and that aborts the loop and rolls back the deletes
     * already made in this call.
     */
    public static void deleteByNetworkId(SyncEntry.Type type, List<String> networkIdList) {
        SQLiteDatabase db = null;
        try {
            db = sInstance.getWritableDatabase();
            db.beginTransaction();
            SQLiteStatement stmt = db.compileStatement(SyncTable.SQL_DELETE_NETWORKID);
            for (String networkId : networkIdList) {
                stmt.bindLong(1, type.ordinal());
                stmt.bindString(2, networkId);
                stmt.execute();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "delete (list)", e);
        } finally {
            if (db != null) db.endTransaction();
        }
    }

    /**
     * Queues a set for the row found by type and network id, choosing what to do from its current
     * op_type. The serialized SMS goes into op_data in every branch that writes.
     */
    public static void addSetOperation(NativeSMS msg) {
        try {
            int operationType = getOperationType(msg.getType(), msg.getNetworkId());
            ContentValues values = new ContentValues();
            values.put(SyncTable.OPERATIONDATA, msg.serialize());

            switch (operationType) {
                // With no row, it creates one whose native id is -1. deletePendingOperations later
                // removes such rows, and SQL_WHERE_TYPE_VALIDSYNCENTRY excludes them. The
                // timestamp and read columns stay NULL.
                case SyncTable.OPERATION_NOTFOUND:
                    // create new entry
                    values.put(SyncTable.TYPE, msg.getType().ordinal());
                    values.put(SyncTable.NETWORKID, msg.getNetworkId());
                    values.put(SyncTable.NATIVEID, -1);
                    values.put(SyncTable.OPERATIONTYPE, SyncTable.OPERATION_SET);
                    sInstance.getWritableDatabase().insert(SyncTable.TABLE_NAME, null, values);
                    break;
                // A row exists without a pending operation, so it is marked SET and gets the
                // payload.
                case SyncTable.OPERATION_NONE:
                    // update existing entry
                    values.put(SyncTable.OPERATIONTYPE, SyncTable.OPERATION_SET);
                    sInstance.getWritableDatabase().update(SyncTable.TABLE_NAME, values, SyncTable.SQL_WHERE_TYPE_NETWORKID, SyncTable.where(msg.getType(), msg.getNetworkId()));
                    break;
                // A set is already queued, so only the payload is replaced and the newest
                // serialization is what getPendingSetOperations returns.
                case SyncTable.OPERATION_SET:
                    // update data only
                    sInstance.getWritableDatabase().update(SyncTable.TABLE_NAME, values, SyncTable.SQL_WHERE_TYPE_NETWORKID, SyncTable.where(msg.getType(), msg.getNetworkId()));
                    break;
                // A queued delete takes precedence, and the new set is dropped.
                case SyncTable.OPERATION_DELETE:
                    // ignore
                    break;
            }
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "addSetOperation", e);
        }
    }

    /**
     * Moves a row from NONE or SET to DELETE. With no row, it only logs at debug level and creates
     * nothing, so a delete for an unknown network id is not queued. A row already marked DELETE is
     * left as is.
     */
    public static void addDeleteOperation(SyncEntry.Type type, String networkId) {
        try {
            int operationType = getOperationType(type, networkId);

            switch (operationType) {
                case SyncTable.OPERATION_NOTFOUND:
                    ReportManagerAPI.debug(TAG, "addDeleteOperation | entry not found");
                    break;
                case SyncTable.OPERATION_NONE:
                case SyncTable.OPERATION_SET:
                    final ContentValues values = new ContentValues(2);
                    values.put(SyncTable.OPERATIONTYPE, SyncTable.OPERATION_DELETE);
                    // Clears any queued set payload so that a row marked DELETE carries no data.
                    values.putNull(SyncTable.OPERATIONDATA);
                    sInstance.getWritableDatabase().update(SyncTable.TABLE_NAME, values, SyncTable.SQL_WHERE_TYPE_NETWORKID, SyncTable.where(type, networkId));
                    break;
                case SyncTable.OPERATION_DELETE:
                    // ignore
                    break;
            }
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "addDeleteOperation", e);
        }
    }

    /**
     * Reads op_data for rows of this type marked SET and deserializes each into a NativeSMS. Blobs
     * that fail to deserialize are logged and left out, so the list can be shorter than the number
     * of matching rows.
     */
    public static ArrayList<NativeSMS> getPendingSetOperations(SyncEntry.Type type) {
        ArrayList<NativeSMS> result = new ArrayList<NativeSMS>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = sInstance.getReadableDatabase();
            cursor = db.query(SyncTable.TABLE_NAME, SyncTable.SQL_COLUMNS_OPERATIONDATA, SyncTable.SQL_WHERE_TYPE_OPERATIONTYPE, SyncTable.where(type, SyncTable.OPERATION_SET), null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                result.ensureCapacity(cursor.getCount());
                do {
                    NativeSMS sms = new NativeSMS();
                    if (sms.deserialize(cursor.getBlob(0))) {
                        result.add(sms);
                    } else {
                        ReportManagerAPI.error(TAG, "Failed to deserialize SMS");
                    }
                } while (cursor.moveToNext());
            }
        } catch (OutOfMemoryError error) {
            ReportManagerAPI.error(TAG, "getPendingSetOperations", error);
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "getPendingSetOperations", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Returns the network ids of rows of this type marked DELETE. The rows stay in place until
     * deletePendingOperations clears the mark or a delete method removes them.
     */
    public static ArrayList<String> getPendingDeleteOperations(SyncEntry.Type type) {
        ArrayList<String> result = new ArrayList<String>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = sInstance.getReadableDatabase();
            cursor = db.query(SyncTable.TABLE_NAME, SyncTable.SQL_COLUMNS_NETWORKID, SyncTable.SQL_WHERE_TYPE_OPERATIONTYPE, SyncTable.where(type, SyncTable.OPERATION_DELETE), null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                result.ensureCapacity(cursor.getCount());
                do {
                    result.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } catch (OutOfMemoryError error) {
            ReportManagerAPI.error(TAG, "getPendingDeleteOperations", error);
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "getPendingDeleteOperations", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Uses the same ten-per-query batching as fillNetworkIds but returns the network id strings in
     * cursor order, not aligned with the input. Ids with no row add nothing. A native id repeated
     * within one batch is matched once, while repeats in different batches add the result again.
     * Rows whose network id is NULL add null.
     */
    public static ArrayList<String> getNetworkIds(SyncEntry.Type type, ArrayList<Long> nativeIds) {
        ArrayList<String> result = new ArrayList<String>();
        try {
            SQLiteDatabase db = sInstance.getReadableDatabase();
            Cursor cursor = null;
            try {
                int count = 0;
                String[] values = new String[SyncTable.SQL_MULTIPLE_NUMENTRIES + 1];
                values[0] = Integer.toString(type.ordinal());
                for (Long nativeId : nativeIds) {
                    values[(count % SyncTable.SQL_MULTIPLE_NUMENTRIES) + 1] = Long.toString(nativeId);
                    ++count;
                    if (count % SyncTable.SQL_MULTIPLE_NUMENTRIES == 0) {
                        cursor = db.query(SyncTable.TABLE_NAME, SyncTable.SQL_COLUMNS_NETWORKID, SyncTable.SQL_MULTIPLE_WHERE_TYPE_NATIVEID, values, null, null, null);
                        // Called before the null check because the list variant of
                        // processCursorNetworkId already ignores a null cursor.
                        processCursorNetworkId(cursor, result);
                        if (cursor != null) {
                            cursor.close();
                            cursor = null;
                        }
                    }
                }
                if (count % SyncTable.SQL_MULTIPLE_NUMENTRIES != 0) {
                    for (int i = count % SyncTable.SQL_MULTIPLE_NUMENTRIES; i < SyncTable.SQL_MULTIPLE_NUMENTRIES; ++i) {
                        values[i + 1] = "-1";
                    }
                    cursor = db.query(SyncTable.TABLE_NAME, SyncTable.SQL_COLUMNS_NETWORKID, SyncTable.SQL_MULTIPLE_WHERE_TYPE_NATIVEID, values, null, null, null);
                    processCursorNetworkId(cursor, result);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            // Catches failures from the whole batch, logs only the message text, and returns
            // whatever was collected before the error.
            ReportManagerAPI.error(TAG, "SQLite lite error=" + e.getMessage());
        }
        return result;
    }

    /**
     * In one transaction, it clears op_type and op_data on rows of this type marked SET or DELETE,
     * then deletes rows of this type whose native id is -1, which are the ones addSetOperation
     * created for unknown network ids. Rows marked DELETE are only unmarked, not removed.
     */
    public static void deletePendingOperations(SyncEntry.Type type) {
        SQLiteDatabase db = null;
        try {
            db = sInstance.getWritableDatabase();
            db.beginTransaction();
            final ContentValues values = new ContentValues();
            values.putNull(SyncTable.OPERATIONTYPE);
            values.putNull(SyncTable.OPERATIONDATA);
            db.update(SyncTable.TABLE_NAME, values, SyncTable.SQL_WHERE_TYPE_OPERATIONTYPE, SyncTable.where(type, SyncTable.OPERATION_SET));
            db.update(SyncTable.TABLE_NAME, values, SyncTable.SQL_WHERE_TYPE_OPERATIONTYPE, SyncTable.where(type, SyncTable.OPERATION_DELETE));
            db.delete(SyncTable.TABLE_NAME, SyncTable.SQL_WHERE_TYPE_NATIVEID, SyncTable.where(type, -1L));
            db.setTransactionSuccessful();
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "deletePendingOperations", e);
        } finally {
            if (db != null) db.endTransaction();
        }
    }

    /**
     * Has no try/catch of its own, so query errors propagate into the caller's handler. A NULL
     * op_type maps to OPERATION_NONE, a stored 0 also reads as NONE, and a missing row gives
     * OPERATION_NOTFOUND.
     */
    private static int getOperationType(SyncEntry.Type type, String networkId) {
        SQLiteDatabase db = sInstance.getReadableDatabase();
        Cursor cursor = db.query(SyncTable.TABLE_NAME, SyncTable.SQL_COLUMNS_OPERATIONTYPE, SyncTable.SQL_WHERE_TYPE_NETWORKID, SyncTable.where(type, networkId), null, null, null, "1");
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.isNull(0) ? SyncTable.OPERATION_NONE : cursor.getInt(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return SyncTable.OPERATION_NOTFOUND;
    }

    /**
     * Reads columns in SQL_COLUMNS_NETWORKID_NATIVEID order: 0 networkId, 1 nativeId. A row whose
     * network id is not in the map is logged and skipped.
     */
    private static void processCursorNativeId(Cursor cursor, HashMap<String, SyncEntry> resultMap) {
        if (cursor != null && cursor.moveToFirst()) {
            do {
                SyncEntry entry = resultMap.get(cursor.getString(0));
                if (entry != null) {
                    entry.setNativeId(cursor.getLong(1));
                } else {
                    ReportManagerAPI.error(TAG, "SyncEntry not found | networkId=" + cursor.getString(0));
                }
            } while (cursor.moveToNext());
        }
    }

    /**
     * Looks entries up by the native id in column 1 and assigns the network id from column 0. Rows
     * with no matching entry are logged.
     */
    private static void processCursorNetworkId(Cursor cursor, LongSparseArray<SyncEntry> resultMap) {
        if (cursor != null && cursor.moveToFirst()) {
            do {
                SyncEntry entry = resultMap.get(cursor.getLong(1));
                if (entry != null) {
                    entry.setNetworkId(cursor.getString(0));
                } else {
                    ReportManagerAPI.error(TAG, "SyncEntry not found | networkId=" + cursor.getString(0));
                }
            } while (cursor.moveToNext());
        }
    }

    /**
     * Appends column 0 of every row. A NULL network id is added as null.
     */
    private static void processCursorNetworkId(Cursor cursor, List<String> resultList) {
        if (cursor != null && cursor.moveToFirst()) {
            do {
                resultList.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
    }

    /**
     * Holds the column names, operation codes, SQL strings and schema steps used by SyncDB.
     */
    private static final class SyncTable {

        /**
         * Raising this requires a new case in sqlUpgrade and a matching change in sqlCreate, or
         * existing installs and fresh installs end up with different schemas.
         */
        public static final int DATABASE_VERSION = 5;

        public static final String TABLE_NAME = DATABASE_NAME;
        public static final String NETWORKID = "networkId";
        public static final String NATIVEID = "nativeId";
        public static final String TIMESTAMP = "timestamp";
        public static final String TYPE = "type";
        public static final String OPERATIONTYPE = "op_type";
        public static final String OPERATIONDATA = "op_data";
        public static final String READ = "read"; // 1 or 0

        /**
         * NOTFOUND is never stored; only getOperationType returns it. NONE stands for a NULL
         * op_type, which is what deletePendingOperations writes.
         */
        private static final int OPERATION_NOTFOUND = -1;
        private static final int OPERATION_NONE = 0;
        private static final int OPERATION_SET = 1;
        private static final int OPERATION_DELETE = 2;

        /**
         * The placeholder order here fixes the bind indexes used in insert(List).
         */
        private static final String SQL_INSERT = "INSERT INTO " + TABLE_NAME + " (" + TYPE + "," + NATIVEID + "," + NETWORKID + "," + TIMESTAMP + "," + READ + ")" + " VALUES (?,?,?,?,?);";
        /**
         * The three SET parameters come first and the two WHERE parameters last, matching the bind
         * indexes in updateByNativeId(List).
         */
        private static final String SQL_UPDATE = "UPDATE " + TABLE_NAME + " SET " + NETWORKID + "=?," + TIMESTAMP + "=?," + READ + "=?" + " WHERE " + TYPE + "=? AND " + NATIVEID + "=?";
        private static final String SQL_DELETE_NATIVEID = "DELETE FROM " + TABLE_NAME + " WHERE " + TYPE + "=? AND " + NATIVEID + "=?";
        private static final String SQL_DELETE_NETWORKID = "DELETE FROM " + TABLE_NAME + " WHERE " + TYPE + "=? AND " + NETWORKID + "=?";
        private static final String SQL_WHERE_TYPE_NETWORKID = TYPE + "=? AND " + NETWORKID + "=?";
        private static final String SQL_WHERE_TYPE_NATIVEID = TYPE + "=? AND " + NATIVEID + "=?";
        /**
         * Matches rows that have a server id and a positive local id, which leaves out rows with
         * native id -1 or 0.
         */
        private static final String SQL_WHERE_TYPE_VALIDSYNCENTRY = TYPE + "=? AND " + NETWORKID + " IS NOT NULL AND " + NATIVEID + " > 0";
        private static final String SQL_WHERE_TYPE_INVALIDNETWORKID = TYPE + "=? AND " + NETWORKID + " IS NULL";
        public static final String SQL_WHERE_TYPE_OPERATIONTYPE = TYPE + "=? AND " + OPERATIONTYPE + "=?";
        /**
         * Has exactly ten placeholders after the type. The value arrays have
         * SQL_MULTIPLE_NUMENTRIES + 1 slots, so the count below must match both IN lists.
         */
        private static final String SQL_MULTIPLE_WHERE_TYPE_NETWORKID = TYPE + "=? AND " + NETWORKID + " IN (?,?,?,?,?,?,?,?,?,?)";
        private static final String SQL_MULTIPLE_WHERE_TYPE_NATIVEID = TYPE + "=? AND " + NATIVEID + " IN (?,?,?,?,?,?,?,?,?,?)";
        /**
         * Changing this value requires changing the number of placeholders in both IN clauses
         * above.
         */
        private static final int SQL_MULTIPLE_NUMENTRIES = 10;
        private static final String SQL_ORDER_NATIVEID_ASC = NATIVEID + " ASC";

        /**
         * Index order used by get and getSyncEntry: 0 nativeId, 1 networkId, 2 timestamp, 3 read.
         */
        private static final String[] SQL_COLUMNS_ALL = {NATIVEID, NETWORKID, TIMESTAMP, READ};
        private static final String[] SQL_COLUMNS_NATIVEID_TIMESTAMP_READ = {NATIVEID, TIMESTAMP, READ};
        private static final String[] SQL_COLUMNS_NETWORKID_NATIVEID = {NETWORKID, NATIVEID};
        private static final String[] SQL_COLUMNS_NETWORKID = {NETWORKID};
        private static final String[] SQL_COLUMNS_NATIVEID = {NATIVEID};
        public static final String[] SQL_COLUMNS_OPERATIONTYPE = {OPERATIONTYPE};
        public static final String[] SQL_COLUMNS_OPERATIONDATA = {OPERATIONDATA};

        /**
         * Schema for a fresh install at the current version. The index names are the same as those
         * sqlUpgrade creates at step 3, so upgraded and new databases match.
         */
        private static String[] sqlCreate() {
            return new String[]{
                "CREATE TABLE " + TABLE_NAME + " (" + TYPE + " INTEGER, " + NATIVEID + " INTEGER, " + NETWORKID + " TEXT, " + TIMESTAMP + " INTEGER," + READ + " INTEGER," + OPERATIONTYPE + " INTEGER," + OPERATIONDATA + " BLOB)",
                "CREATE INDEX idx_sync_smsmms_type_networkid ON " + TABLE_NAME + "(" + TYPE + ", " + NETWORKID + ")",
                "CREATE INDEX idx_sync_smsmms_type_nativeid ON " + TABLE_NAME + "(" + TYPE + ", " + NATIVEID + ")"
            };
        }

        /**
         * DefaultLocale is suppressed for String.format without a locale. Only %s substitutions
         * are used, so the locale does not change the output.
         */
        @SuppressLint("DefaultLocale")
        private static ArrayList<String> sqlUpgrade(int version) {
            ArrayList<String> result = new ArrayList<String>();
            // Each case falls through into the next, so starting at version v runs every step from
            // v up to the current version. Version 5 or any unknown version yields an empty list.
            switch (version) {
                case 1:
                    result.add(String.format("ALTER TABLE %s ADD COLUMN %s %s;", TABLE_NAME, OPERATIONTYPE, "INTEGER"));
                case 2:
                    result.add(String.format("ALTER TABLE %s ADD COLUMN %s %s;", TABLE_NAME, OPERATIONDATA, "BLOB"));
                case 3:
                    result.add("CREATE INDEX idx_sync_smsmms_type_networkid ON " + TABLE_NAME + "(" + TYPE + ", " + NETWORKID + ");");
                    result.add("CREATE INDEX idx_sync_smsmms_type_nativeid ON " + TABLE_NAME + "(" + TYPE + ", " + NATIVEID + ");");
                case 4:
                    // Rows that existed before the read column was added are marked read by the
                    // UPDATE on the next line.
                    result.add(String.format("ALTER TABLE %s ADD COLUMN %s %s;", TABLE_NAME, READ, "INTEGER"));
                    result.add(String.format("UPDATE %s SET %s=1;", TABLE_NAME, READ));
                default:
                    break;
            }
            return result;
        }

        /**
         * Types are stored by enum ordinal, so reordering SyncEntry.Type would change the meaning
         * of rows already stored.
         */
        private static String[] where(SyncEntry.Type type) {
            return new String[]{String.valueOf(type.ordinal())};
        }

        private static String[] where(SyncEntry.Type type, String networkId) {
            return new String[]{String.valueOf(type.ordinal()), networkId};
        }

        /**
         * The id is passed as text. SQLite applies the INTEGER column's affinity when comparing,
         * so "5" still matches a stored 5.
         */
        private static String[] where(SyncEntry.Type type, long id) {
            return new String[]{String.valueOf(type.ordinal()), String.valueOf(id)};
        }
    }
}
