package com.ixvoza.messaging;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The device's SMS service and SMS store, for the start command and every test alike: the host has
 * neither. The platform's SmsManager (dividing a text, sending it) finds no telephony SMS service
 * and refuses: here the phone sends SMS on its default SMS subscription over the cellular network
 * (no SMS over IMS), and Robolectric's ShadowSmsManager keeps what is sent (this shadow is listed in
 * src/test/resources/robolectric.properties). The phone's SMS (content://sms) and its call log
 * (content://call_log/calls) are kept in a {@link Store} each, which PhoneDevice installs on the device
 * before the app starts.
 */
@Implements(SmsManager.class)
public class PhoneSmsService extends ShadowSmsManager {
    @Implementation
    protected int getSubscriptionId() {
        return SubscriptionManager.getDefaultSmsSubscriptionId();
    }

    @Implementation
    protected boolean isImsSmsSupported() {
        return false;
    }

    /** The SMS store's table: the platform's SMS columns. */
    static final String SMS = "sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
            + " person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
            + " seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, body TEXT, service_center TEXT,"
            + " locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1)";
    /** The call log's table: the platform's call log columns. */
    static final String CALLS = "calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
            + " presentation INTEGER DEFAULT 1, date INTEGER, duration INTEGER DEFAULT 0, type INTEGER, new INTEGER DEFAULT 1,"
            + " is_read INTEGER DEFAULT 0, name TEXT, numbertype INTEGER, numberlabel TEXT, countryiso TEXT,"
            + " geocoded_location TEXT, normalized_number TEXT, formatted_number TEXT, matched_number TEXT, photo_id INTEGER"
            + " DEFAULT 0, lookup_uri TEXT, features INTEGER DEFAULT 0, subscription_id TEXT, post_dial_digits TEXT)";

    /** A phone's store (SMS or call log): one table; a change is told to the URI's observers. */
    public static class Store extends ContentProvider {
        private final Uri mUri;
        private final String mTable;
        private SQLiteDatabase mDb;

        /** A store of the rows of the given URI, in a table made as given (name and columns). */
        Store(Uri uri, String table) {
            mUri = uri;
            mTable = table;
        }

        /** The store's table, made on first use (the host's SQLite is there once the app runs). */
        private synchronized SQLiteDatabase db() {
            if (mDb == null) {
                mDb = SQLiteDatabase.create(null);
                mDb.execSQL("CREATE TABLE " + mTable);
            }
            return mDb;
        }

        private String table() {
            return mTable.substring(0, mTable.indexOf(' '));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        private static String where(Uri uri, String selection) {
            String last = uri.getLastPathSegment();
            if (last == null || !last.matches("\\d+")) {
                return selection;
            }
            String id = "_id = " + last;
            return selection == null ? id : id + " AND (" + selection + ")";
        }

        private static void changed(Uri uri) {
            RuntimeEnvironment.getApplication().getContentResolver().notifyChange(uri, null);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return db().query(table(), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri row = ContentUris.withAppendedId(mUri, db().insert(table(), null, values));
            changed(row);
            return row;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            int count = db().delete(table(), where(uri, selection), selectionArgs);
            changed(uri);
            return count;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            int count = db().update(table(), values, where(uri, selection), selectionArgs);
            changed(uri);
            return count;
        }
    }
}
