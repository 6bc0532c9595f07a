/*
 * The phone's SMS service and SMS store (the host has neither), for the start command and every test:
 * SMS go out on the default SMS subscription over the cellular network (no SMS over IMS), Robolectric's
 * ShadowSmsManager keeps them (this shadow is listed in src/test/resources/robolectric.properties)
 * and the radio reports them through their intents. The phone's SMS (content://sms) and call log
 * (content://call_log/calls) are a Store each, which PhoneDevice installs before the app starts.
 */
package com.ixvoza.messaging;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HexFormat;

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

    /** The radio sends each part and reports it sent, then delivered, through its intents. */
    @Implementation
    @Override
    protected void sendMultipartTextMessage(String to, String sc, ArrayList<String> parts, ArrayList<PendingIntent> sent,
                                            ArrayList<PendingIntent> delivered) {
        super.sendMultipartTextMessage(to, sc, parts, sent, delivered);
        // A status report: no centre, reference 0, the recipient, time stamps (the phone's, UTC), status 0
        String now = "%ty%<tm%<td%<tH%<tM%<tS00".formatted(OffsetDateTime.now(ZoneOffset.UTC)).replaceAll("(.)(.)", "$2$1");
        Intent report = new Intent().putExtra("format", "3gpp").putExtra("pdu", HexFormat.of().parseHex("000600%02X%s%s00"
                .formatted(to.replaceAll("\\D", "").length(), HexFormat.of().formatHex(
                PhoneNumberUtils.numberToCalledPartyBCD(to, 1)), now.repeat(2))));
        try {
            for (PendingIntent part : sent) {
                part.send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
            }
            for (int i = 0; delivered != null && i < delivered.size(); i++) {
                delivered.get(i).send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, report);
            }
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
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

        /** The selection, in the row that the URI names if it names one (its id the last value). */
        private static String where(Uri uri, String selection) {
            return isRow(uri) ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
        }

        private static String[] args(Uri uri, String[] args) {
            return isRow(uri) ? DatabaseUtils.appendSelectionArgs(args, new String[] {uri.getLastPathSegment()}) : args;
        }

        private static boolean isRow(Uri uri) {
            return String.valueOf(uri.getLastPathSegment()).matches("\\d+");
        }

        private static void changed(Uri uri) {
            RuntimeEnvironment.getApplication().getContentResolver().notifyChange(uri, null);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return db().query(table(), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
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
            int count = db().delete(table(), where(uri, selection), args(uri, selectionArgs));
            changed(uri);
            return count;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            int count = db().update(table(), values, where(uri, selection), args(uri, selectionArgs));
            changed(uri);
            return count;
        }
    }
}
