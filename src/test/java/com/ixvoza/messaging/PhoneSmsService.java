package com.ixvoza.messaging;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;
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
 * src/test/resources/robolectric.properties). The phone's SMS (content://sms) are kept in {@link Store},
 * which PhoneDevice installs on the device before the app starts.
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

    /** The phone's SMS store: one table of the platform's SMS columns; a change is told to the URI's observers. */
    public static class Store extends ContentProvider {
        private SQLiteDatabase mDb;

        /** The store's table, made on first use (the host's SQLite is there once the app runs). */
        private synchronized SQLiteDatabase db() {
            if (mDb == null) {
                mDb = SQLiteDatabase.create(null);
                mDb.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                        + " person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
                        + " seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, body TEXT, service_center TEXT,"
                        + " locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1)");
            }
            return mDb;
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
            return db().query("sms", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri row = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, db().insert("sms", null, values));
            changed(row);
            return row;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            int count = db().delete("sms", where(uri, selection), selectionArgs);
            changed(uri);
            return count;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            int count = db().update("sms", values, where(uri, selection), selectionArgs);
            changed(uri);
            return count;
        }
    }
}
