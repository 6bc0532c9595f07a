package com.dortatra.wcl.sync.live.mms;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import wit.android.provider.Telephony;

/**
 * The SDK's own MMS store (authority Telephony.WMms, where WclMmsContentAuthorityTranslator sends
 * the platform's content://mms URIs): messages by box or id, their addresses and parts, the part
 * data as files, and the send times of the rate limit. Tables in WclMmsSmsDatabaseHelper.
 */
public class WclMmsProvider extends ContentProvider {
    private static final String TAG = "COMLib.Sync.Live.WclMmsProvider";

    private static final int MMS_ALL = 0;
    private static final int MMS_ALL_ID = 1;
    private static final int MMS_INBOX = 2;
    private static final int MMS_INBOX_ID = 3;
    private static final int MMS_SENT = 4;
    private static final int MMS_SENT_ID = 5;
    private static final int MMS_DRAFTS = 6;
    private static final int MMS_DRAFTS_ID = 7;
    private static final int MMS_OUTBOX = 8;
    private static final int MMS_OUTBOX_ID = 9;
    private static final int MMS_MSG_ADDR = 10;
    private static final int MMS_MSG_PART = 11;
    private static final int MMS_PART = 12;
    private static final int MMS_PART_ID = 13;
    private static final int MMS_RATE = 14;

    /* Box numbers of the msg_box column (android.provider.Telephony.BaseMmsColumns). */
    private static final int BOX_ALL = 0;
    private static final int BOX_INBOX = 1;
    private static final int BOX_SENT = 2;
    private static final int BOX_DRAFTS = 3;
    private static final int BOX_OUTBOX = 4;

    private static final String PARTS_DIR = "wcl_mms_parts";

    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteOpenHelper mOpenHelper;
    private String mAuthority;

    @Override
    public boolean onCreate() {
        mAuthority = Telephony.WMms.authority(getContext());
        mMatcher.addURI(mAuthority, null, MMS_ALL);
        mMatcher.addURI(mAuthority, "#", MMS_ALL_ID);
        mMatcher.addURI(mAuthority, "inbox", MMS_INBOX);
        mMatcher.addURI(mAuthority, "inbox/#", MMS_INBOX_ID);
        mMatcher.addURI(mAuthority, "sent", MMS_SENT);
        mMatcher.addURI(mAuthority, "sent/#", MMS_SENT_ID);
        mMatcher.addURI(mAuthority, "drafts", MMS_DRAFTS);
        mMatcher.addURI(mAuthority, "drafts/#", MMS_DRAFTS_ID);
        mMatcher.addURI(mAuthority, "outbox", MMS_OUTBOX);
        mMatcher.addURI(mAuthority, "outbox/#", MMS_OUTBOX_ID);
        mMatcher.addURI(mAuthority, "#/addr", MMS_MSG_ADDR);
        mMatcher.addURI(mAuthority, "#/part", MMS_MSG_PART);
        mMatcher.addURI(mAuthority, "part", MMS_PART);
        mMatcher.addURI(mAuthority, "part/#", MMS_PART_ID);
        mMatcher.addURI(mAuthority, "rate", MMS_RATE);
        mOpenHelper = WclMmsSmsDatabaseHelper.getInstanceForCe(getContext());
        return true;
    }

    /** The table, and the row condition, that a URI stands for. */
    private static final class Target {
        final String table;
        final String where;
        final String value;
        final int box;

        Target(String table, String column, String value, int box) {
            this.table = table;
            this.where = column == null ? null : column + " = ?";
            this.value = value;
            this.box = box;
        }

        /** The condition's value, then the caller's. */
        String[] args(String[] selectionArgs) {
            if (value == null) {
                return selectionArgs;
            }
            String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
            args[0] = value;
            if (selectionArgs != null) {
                System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
            }
            return args;
        }
    }

    private Target target(Uri uri) {
        int match = mMatcher.match(uri);
        String id = uri.getLastPathSegment();
        switch (match) {
            case MMS_ALL:
                return new Target(WclMmsSmsDatabaseHelper.TABLE_PDU, null, null, BOX_ALL);
            case MMS_ALL_ID:
                return new Target(WclMmsSmsDatabaseHelper.TABLE_PDU, "_id", id, BOX_ALL);
            case MMS_INBOX:
            case MMS_SENT:
            case MMS_DRAFTS:
            case MMS_OUTBOX: {
                int box = boxOf(match);
                return new Target(WclMmsSmsDatabaseHelper.TABLE_PDU, "msg_box", String.valueOf(box), box);
            }
            case MMS_INBOX_ID:
            case MMS_SENT_ID:
            case MMS_DRAFTS_ID:
            case MMS_OUTBOX_ID:
                return new Target(WclMmsSmsDatabaseHelper.TABLE_PDU, "_id", id, boxOf(match - 1));
            case MMS_MSG_ADDR:
                return new Target(WclMmsSmsDatabaseHelper.TABLE_ADDR, "msg_id", uri.getPathSegments().get(0), BOX_ALL);
            case MMS_MSG_PART:
                return new Target(WclMmsSmsDatabaseHelper.TABLE_PART, "mid", uri.getPathSegments().get(0), BOX_ALL);
            case MMS_PART:
                return new Target(WclMmsSmsDatabaseHelper.TABLE_PART, null, null, BOX_ALL);
            case MMS_PART_ID:
                return new Target(WclMmsSmsDatabaseHelper.TABLE_PART, "_id", id, BOX_ALL);
            case MMS_RATE:
                return new Target(WclMmsSmsDatabaseHelper.TABLE_RATE, null, null, BOX_ALL);
            default:
                return null;
        }
    }

    private static int boxOf(int match) {
        switch (match) {
            case MMS_INBOX:
                return BOX_INBOX;
            case MMS_SENT:
                return BOX_SENT;
            case MMS_DRAFTS:
                return BOX_DRAFTS;
            case MMS_OUTBOX:
                return BOX_OUTBOX;
            default:
                return BOX_ALL;
        }
    }

    private static String and(String where, String selection) {
        if (TextUtils.isEmpty(where)) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target target = target(uri);
        if (target == null) {
            ReportManagerAPI.warn(TAG, "query | unknown uri=" + uri);
            return null;
        }
        try {
            Cursor c = mOpenHelper.getReadableDatabase().query(target.table, projection,
                    and(target.where, selection), target.args(selectionArgs), null, null, sortOrder);
            c.setNotificationUri(getContext().getContentResolver(), uri);
            return c;
        } catch (SQLiteException e) {
            ReportManagerAPI.error(TAG, "query | uri=" + uri, e);
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        if (mMatcher.match(uri) == MMS_PART_ID) {
            Cursor c = query(uri, new String[] {"ct"}, null, null, null);
            if (c != null) {
                try {
                    return c.moveToFirst() ? c.getString(0) : null;
                } finally {
                    c.close();
                }
            }
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int match = mMatcher.match(uri);
        Target target = target(uri);
        if (target == null || match == MMS_ALL_ID || match == MMS_PART_ID || match == MMS_PART
                || (match >= MMS_INBOX_ID && match <= MMS_OUTBOX_ID && match % 2 == 1)) {
            ReportManagerAPI.warn(TAG, "insert | unsupported uri=" + uri);
            return null;
        }
        ContentValues values = initialValues != null ? new ContentValues(initialValues) : new ContentValues();
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Uri result;
        switch (match) {
            case MMS_MSG_ADDR: {
                values.put("msg_id", Long.parseLong(uri.getPathSegments().get(0)));
                long rowId = insertRow(db, target.table, values);
                result = rowId < 0 ? null : uri.buildUpon().appendPath(String.valueOf(rowId)).build();
                break;
            }
            case MMS_MSG_PART: {
                values.put("mid", Long.parseLong(uri.getPathSegments().get(0)));
                long rowId = insertRow(db, target.table, values);
                if (rowId >= 0 && !values.containsKey("text")) {
                    ContentValues data = new ContentValues(1);
                    data.put("_data", partFile(rowId).getAbsolutePath());
                    db.update(target.table, data, "_id = ?", new String[] {String.valueOf(rowId)});
                }
                result = rowId < 0 ? null : partUri(rowId);
                break;
            }
            case MMS_RATE: {
                long rowId = insertRow(db, target.table, values);
                result = rowId < 0 ? null : uri;
                break;
            }
            default: {
                if (target.box != BOX_ALL) {
                    values.put("msg_box", target.box);
                } else if (!values.containsKey("msg_box")) {
                    values.put("msg_box", BOX_ALL);
                }
                if (!values.containsKey("date")) {
                    values.put("date", System.currentTimeMillis() / 1000L);
                }
                long rowId = insertRow(db, target.table, values);
                result = rowId < 0 ? null : uri.buildUpon().appendPath(String.valueOf(rowId)).build();
                break;
            }
        }
        if (result != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return result;
    }

    private long insertRow(SQLiteDatabase db, String table, ContentValues values) {
        try {
            WclMmsSmsDatabaseHelper.addMissingColumns(db, table, values.keySet());
            return db.insertOrThrow(table, null, values);
        } catch (SQLiteException e) {
            ReportManagerAPI.error(TAG, "insert | table=" + table, e);
            return -1;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target target = target(uri);
        if (target == null || values == null || values.size() == 0) {
            return 0;
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        try {
            WclMmsSmsDatabaseHelper.addMissingColumns(db, target.table, values.keySet());
            count = db.update(target.table, values, and(target.where, selection), target.args(selectionArgs));
        } catch (SQLiteException e) {
            ReportManagerAPI.error(TAG, "update | uri=" + uri, e);
            return 0;
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target target = target(uri);
        if (target == null) {
            return 0;
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        String where = and(target.where, selection);
        String[] args = target.args(selectionArgs);
        int count;
        try {
            db.beginTransaction();
            try {
                if (WclMmsSmsDatabaseHelper.TABLE_PDU.equals(target.table)) {
                    // A message's parts (rows and files) go with it; its addresses and pending
                    // row go by the table's trigger.
                    List<Long> ids = ids(db, target.table, where, args);
                    for (Long id : ids) {
                        deleteParts(db, "mid = ?", new String[] {String.valueOf(id)});
                    }
                    count = db.delete(target.table, where, args);
                } else if (WclMmsSmsDatabaseHelper.TABLE_PART.equals(target.table)) {
                    count = deleteParts(db, where, args);
                } else {
                    count = db.delete(target.table, where, args);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteException e) {
            ReportManagerAPI.error(TAG, "delete | uri=" + uri, e);
            return 0;
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    private static List<Long> ids(SQLiteDatabase db, String table, String where, String[] args) {
        List<Long> ids = new ArrayList<>();
        Cursor c = db.query(table, new String[] {"_id"}, where, args, null, null, null);
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    private int deleteParts(SQLiteDatabase db, String where, String[] args) {
        Cursor c = db.query(WclMmsSmsDatabaseHelper.TABLE_PART, new String[] {"_data"}, where, args, null, null, null);
        try {
            while (c.moveToNext()) {
                String path = c.getString(0);
                if (path != null && !new File(path).delete()) {
                    ReportManagerAPI.trace(TAG, "part file not deleted=" + path);
                }
            }
        } finally {
            c.close();
        }
        return db.delete(WclMmsSmsDatabaseHelper.TABLE_PART, where, args);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (mMatcher.match(uri) != MMS_PART_ID) {
            throw new FileNotFoundException("no file for " + uri);
        }
        long id = Long.parseLong(uri.getLastPathSegment());
        String path = null;
        Cursor c = mOpenHelper.getReadableDatabase().query(WclMmsSmsDatabaseHelper.TABLE_PART,
                new String[] {"_data"}, "_id = ?", new String[] {String.valueOf(id)}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException("no part " + uri);
            }
            path = c.getString(0);
        } finally {
            c.close();
        }
        if (path == null) {
            path = partFile(id).getAbsolutePath();
            ContentValues data = new ContentValues(1);
            data.put("_data", path);
            mOpenHelper.getWritableDatabase().update(WclMmsSmsDatabaseHelper.TABLE_PART, data, "_id = ?", new String[] {String.valueOf(id)});
        }
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new FileNotFoundException("no directory for " + path);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    private File partFile(long partId) {
        return new File(new File(getContext().getFilesDir(), PARTS_DIR), "PART_" + partId);
    }

    private Uri partUri(long partId) {
        return new Uri.Builder().scheme("content").authority(mAuthority)
                .appendPath("part").appendPath(String.valueOf(partId)).build();
    }
}
