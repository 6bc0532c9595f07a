package com.dortatra.wcl.sync.live.mms;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.dortatra.wcl.ReportManagerAPI;

import wit.android.provider.Telephony;

/**
 * The SDK's own MMS/SMS provider (authority Telephony.WMmsWSms, where
 * WclMmsContentAuthorityTranslator sends the platform's content://mms-sms URIs): the list of
 * messages waiting to be sent or downloaded (pending), with their retry state.
 */
public class WclMmsSmsProvider extends ContentProvider {
    private static final String TAG = "COMLib.Sync.Live.WclMmsSmsProvider";
    private static final int PENDING = 0;

    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mMatcher.addURI(Telephony.WMmsWSms.authority(getContext()), "pending", PENDING);
        mOpenHelper = WclMmsSmsDatabaseHelper.getInstanceForCe(getContext());
        return true;
    }

    private boolean known(Uri uri) {
        if (mMatcher.match(uri) == PENDING) {
            return true;
        }
        ReportManagerAPI.warn(TAG, "unsupported uri=" + uri);
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!known(uri)) {
            return null;
        }
        try {
            Cursor c = mOpenHelper.getReadableDatabase().query(WclMmsSmsDatabaseHelper.TABLE_PENDING_MSGS,
                    projection, selection, selectionArgs, null, null, sortOrder);
            c.setNotificationUri(getContext().getContentResolver(), uri);
            return c;
        } catch (SQLiteException e) {
            ReportManagerAPI.error(TAG, "query | uri=" + uri, e);
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!known(uri) || values == null) {
            return null;
        }
        long rowId = mOpenHelper.getWritableDatabase().insert(WclMmsSmsDatabaseHelper.TABLE_PENDING_MSGS, null, values);
        return rowId < 0 ? null : uri.buildUpon().appendPath(String.valueOf(rowId)).build();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!known(uri) || values == null || values.size() == 0) {
            return 0;
        }
        return mOpenHelper.getWritableDatabase().update(WclMmsSmsDatabaseHelper.TABLE_PENDING_MSGS,
                values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!known(uri)) {
            return 0;
        }
        return mOpenHelper.getWritableDatabase().delete(WclMmsSmsDatabaseHelper.TABLE_PENDING_MSGS,
                selection, selectionArgs);
    }
}
