/*
 * Exposes the pdu_sync table, which pairs an MMS native id with its network id, as a content
 * provider under the Telephony.WMmsSync authority. onCreate registers the URI patterns and obtains
 * the database helper, so it must run before any query, insert or update. Queries can read the
 * whole table, look up a native id from a network id, or look up a network id from a native id.
 * Inserts and updates are accepted only on the bare authority URI; inserts run in a transaction
 * through createLink. delete throws, and getType returns null.
 */
package com.dortatra.wcl.sync.live.mms;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;

import wit.android.provider.Telephony;

/**
 * <p>Provides access to MMS synchronization information stored in the pdu_sync
 *    table, which links the native id of an MMS to its network id.</p>
 */
public class WclMmsSyncProvider extends ContentProvider {

    private static final String TAG = "COMLib.Sync.Live.WclMmsSyncProvider";
    /**
     * When true, every query, insert and update logs its URI and match code.
     */
    private static final boolean LOCAL_LOGV = true;

    private static final int MMS_SYNC = 0;
    private static final int MMS_SYNC_NATIVE_ID = 1;
    private static final int MMS_SYNC_NETWORK_ID = 2;

    private SQLiteOpenHelper mOpenHelper;
    private final UriMatcher mURLMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public boolean onCreate() {

        ReportManagerAPI.debug(TAG, "WclMmsProvider | onCreate");

        String authority = Telephony.WMmsSync.authority(getContext());

        // A null path matches the bare authority URI, which is the only pattern insert and update
        // accept.
        mURLMatcher.addURI(authority, null, MMS_SYNC);
        // Despite the constant's name, this pattern takes a network id as its last segment and
        // answers with the matching nativeId.
        mURLMatcher.addURI(authority, "nativeId/networkId/*", MMS_SYNC_NATIVE_ID);
        // The '#' wildcard matches digits only, so the native id given here is always numeric.
        mURLMatcher.addURI(authority, "networkId/nativeId/#", MMS_SYNC_NETWORK_ID);

        mOpenHelper = WclMmsSmsDatabaseHelper.getInstanceForCe(getContext());

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int match = mURLMatcher.match(uri);
        if (LOCAL_LOGV) {
            ReportManagerAPI.debug(TAG, "Query uri="+uri+", match="+match);
        }

        switch (match) {
        case MMS_SYNC:
            break;

        case MMS_SYNC_NATIVE_ID: {
            String networkId = uri.getLastPathSegment();

            if (TextUtils.isEmpty(networkId)) {
                ReportManagerAPI.warn(TAG, "query: invalid request: " + uri);
                return null;
            }

            // The caller's projection is replaced, so a result from this URI only ever holds the
            // nativeId column.
            projection = new String[] {"nativeId"};
            qb.appendWhere("networkId = ");
            // The network id is escaped and quoted as an SQL string literal before it is added to
            // the WHERE clause.
            qb.appendWhereEscapeString(networkId);
            break;
        }

        case MMS_SYNC_NETWORK_ID: {
            String nativeId = uri.getLastPathSegment();
            if (TextUtils.isEmpty(nativeId)) {
                ReportManagerAPI.warn(TAG, "query: invalid request: " + uri);
                return null;
            }

            projection = new String[] {"networkId"};
            // The '#' pattern ensures the value has only digits before it is quoted into the
            // clause.
            qb.appendWhere("nativeId = '" + nativeId + "'");
            break;
        }

        default:
            ReportManagerAPI.error(TAG, "query: invalid request: " + uri);
            return null;
        }

        // Without a sort order, rows come back oldest first by _id.
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = "_id ASC";
        }

        Cursor cursor = null;
        try {
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            qb.setTables("pdu_sync");
            // The caller's selection is ANDed with any WHERE clause appended above.
            cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        } catch (SQLiteException e) {
            ReportManagerAPI.error(TAG, "returning NULL cursor, query: " + uri, e);
            return null;
        }

        // A content observer registered on this URI is told when its data changes.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri insertUri = null;

        int match = mURLMatcher.match(uri);
        if (LOCAL_LOGV) {
            ReportManagerAPI.debug(TAG, "Insert uri="+uri+", match="+match);
        }

        switch (match) {
        case MMS_SYNC: {
            String networkId = values.getAsString("networkId");
            String nativeId = values.getAsString("nativeId");
            // Both ids must be non-empty. Any other keys in values are passed to the insert as
            // columns too.
            if (!(TextUtils.isEmpty(networkId) || TextUtils.isEmpty(nativeId))) {
                long rowId = -1;
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();

                try {
                    db.beginTransaction();
                    rowId = createLink(db, values);
                    // SQLiteDatabase.insert returns -1 on failure. In that case the transaction is
                    // not marked successful, so endTransaction rolls it back.
                    if (rowId >= 0) {
                        db.setTransactionSuccessful();
                    }
                } catch (Exception e) {
                    ReportManagerAPI.error(TAG, "storeLink | unable to store mms", e);
                } finally {
                    if (db != null) {
                        db.endTransaction();
                    }
                }

                // rowId is -1 when the insert failed, and then null is returned.
                if (rowId >= 0) {
                    // A row id of 12 yields the WMmsSync content URI with /12 appended.
                    insertUri = ContentUris.withAppendedId(
                        Telephony.WMmsSync.contentUri(getContext()), rowId);
                }
            } else {
                ReportManagerAPI.warn(TAG, "Insert | invalid params | networkId="+networkId+" | nativeId="+nativeId);
            }
            break;
        }

        default:
            ReportManagerAPI.error(TAG, "insert: invalid request: " + uri);
        }
        return insertUri;
    }

    private long createLink(SQLiteDatabase db, ContentValues values) {
        // Stays -1 when the arguments are invalid or the insert throws, which tells insert to
        // return null.
        long id = -1;

        if ((db != null) && (values != null) && (values.size() != 0)) {
            try {
                id = db.insert("pdu_sync", null, values);
                ReportManagerAPI.info(TAG, "createLink | insert id="+id);
            } catch(Exception e) {
                ReportManagerAPI.error(TAG, "updateLink | unable to update mms", e);
            }
        } else {
            ReportManagerAPI.error(TAG, "createLink | invalid args");
        }

        return id;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("TODO Implement delete operation");
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
            String[] selectionArgs) {
        int count = 0;

        int match = mURLMatcher.match(uri);
        if (LOCAL_LOGV) {
            ReportManagerAPI.debug(TAG, "Update uri="+uri+", match="+match);
        }

        switch (match) {
        case MMS_SYNC: {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            // The caller's where clause and arguments are applied as given. A null where updates
            // every row in pdu_sync.
            count = db.update("pdu_sync",
                              values,
                              where,
                              selectionArgs);
            break;
        }

        default: {
            // Any other URI, including the two lookup patterns, is not updated and yields a count
            // of 0.
            ReportManagerAPI.warn(TAG, "Update operation for '" + uri + "' not implemented.");
            break;
        }
        }
        return count;
    }

}
