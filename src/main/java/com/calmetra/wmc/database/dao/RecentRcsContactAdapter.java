/*
 * Persists RecentRcsContact entries in the RecentRcsContact table, one row per msisdn plus a
 * timestamp stored as epoch milliseconds. A single adapter, created under a static lock, takes the
 * shared DatabaseHelper, and all its instance methods except cursorToObject are synchronized on
 * it, so calls through the adapter run one at a time. update is an upsert keyed on msisdn, so
 * recording a contact again refreshes its timestamp instead of adding a row, while create inserts
 * unconditionally. Every database call first checks isOpen and, when closed, logs a warning and
 * returns an empty list, null, 0 or false as fits the method.
 */
package com.calmetra.wmc.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.database.DatabaseHelper;
import com.calmetra.wmc.database.entities.RecentRcsContact;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecentRcsContactAdapter implements IDatabaseAdapter {

    /**
     * TAG for class RecentRcsContactAdapter.
     */
    private static final String TAG = "RecentRcsContactAdapter";

    /**
     * Instance of the RecentRcsContactAdapter.
     */
    private static RecentRcsContactAdapter mAdapterInstance;


    /**
     * Instance of the DatabaseHelper.
     */
    private final DatabaseHelper mDatabaseHelper;

    private String[] allColumns = {
            "_id",
            "msisdn",
            "timestamp"
    };

    /**
     * Get an instance to the RecentRcsContactAdapter.
     *
     * @return the object adapter instance.
     */
    public static synchronized RecentRcsContactAdapter getInstance() {
        // The method is static synchronized, so two threads making the first call at once still
        // build only one adapter.
        if (mAdapterInstance == null) {
            mAdapterInstance = new RecentRcsContactAdapter(WmcApplication.getContext());
        }
        return mAdapterInstance;
    }

    /**
     * RecentRcsContactAdapter  class constructor.
     *
     * @param context the Context.
     */
    private RecentRcsContactAdapter(Context context) {
        // The helper is fetched once here; each method asks it for the writable database when it
        // runs.
        mDatabaseHelper = DatabaseHelper.getInstance();
    }

    @Override
    public synchronized List<?> readAll() throws IllegalStateException {

        // Gets the data repository in write mode
        SQLiteDatabase db = mDatabaseHelper.getMyWritableDatabase();
        List<RecentRcsContact> recentRcsEntries = new ArrayList<>();

        String selectQuery = "SELECT  * FROM RecentRcsContact";

        if (db.isOpen()) {
            // execute the query
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                if (cursor.getCount() > 0) {
                    do {
                        // The cast is needed because cursorToObject is declared to return Object.
                        RecentRcsContact recentRcsEntry = (RecentRcsContact) this.cursorToObject(cursor);
                        recentRcsEntries.add(recentRcsEntry);
                    } while (cursor.moveToNext());
                }
            }

            cursor.close();

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                    "readAll() - database cursor closed");
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "readAll() - attempted to read while the database is closed");
        }

        // Never null: the list is empty when there are no rows or the database is closed.
        return recentRcsEntries;
    }

    @Override
    public synchronized void create(Object recentRcsContactObject) throws IllegalStateException {

        // Gets the data repository in write mode
        SQLiteDatabase db = mDatabaseHelper.getMyWritableDatabase();
        RecentRcsContact recentRcsEntry = (RecentRcsContact) recentRcsContactObject;

        // The timestamp is bound as the long from Date.getTime(), for example a Date 1500 ms after
        // the epoch is stored as 1500.
        String query = "INSERT INTO RecentRcsContact('msisdn', 'timestamp')  VALUES (?,?)";

        // getTimestamp() is dereferenced in this log line before the open check, so a null
        // timestamp throws NullPointerException even when nothing would be written.
        ReportManagerAPI.log(
                ReportManagerAPI.LogLevel.LL_DEBUG,
                TAG,
                "create() | SQL Statement: " + query
                        + " | Arguments: " + recentRcsEntry.getMsisdn() + " "
                        + recentRcsEntry.getTimestamp().getTime()
        );

        if (db.isOpen()) {
            db.execSQL(query, new Object[]{
                    recentRcsEntry.getMsisdn(),
                    recentRcsEntry.getTimestamp().getTime()
            });

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                    "create() - database cursor closed");
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "create() - attempted to write while the database is closed");
        }
    }

    /**
     * Gets a recent contact from the database.
     *
     * @param id general identifier
     * @return The contact
     */
    @Override
    public synchronized Object read(int id) throws IllegalStateException {
        // Gets the data repository in write mode
        SQLiteDatabase db = mDatabaseHelper.getMyWritableDatabase();
        RecentRcsContact recentRcsEntry = null;
        Cursor cursor = null;

        if (db.isOpen()) {
            String query = "SELECT * FROM RecentRcsContact WHERE _id = ?";

            // The int id is bound as its decimal string, for example 42 becomes "42", and compared
            // with the _id column.
            cursor = db.rawQuery(query, new String[]{new String("" + id)});
            cursor.moveToFirst();
            // With no matching row the entry stays null and no column is read.
            if (cursor.getCount() > 0) {
                recentRcsEntry = (RecentRcsContact) this.cursorToObject(cursor);
            }

            cursor.close();

        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "read() - attempted to read while the database is closed");
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "read() - id: " + id);
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                "read() - database cursor closed");

        return recentRcsEntry;
    }

    @Override
    public synchronized void update(Object recentRcsObject) throws IllegalStateException {

        RecentRcsContact recentRcsEntry = (RecentRcsContact) recentRcsObject;

        // Gets the data repository in write mode
        SQLiteDatabase db = mDatabaseHelper.getMyWritableDatabase();

        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("msisdn", recentRcsEntry.getMsisdn());
            values.put("timestamp", recentRcsEntry.getTimestamp().getTime());
            // Rows are matched by msisdn rather than _id, so every row with that msisdn gets the
            // new timestamp.
            int result = db.update(
                    "RecentRcsContact",
                    values,
                    "msisdn = ?",
                    new String[]{recentRcsEntry.getMsisdn()});

            // nothing updated: insert the entry instead
            if (result == 0) {
                // Example: an msisdn with no row gives result 0, so create inserts it with the
                // same values; create is synchronized on this same object, and Java monitors are
                // reentrant, so this nested call does not block.
                this.create(recentRcsEntry);
            }

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                    TAG, "update() | Arguments: "
                            + recentRcsEntry.getMsisdn() + ", "
                            + recentRcsEntry.getTimestamp().getTime()
            );
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "update() - attempted to write while the database is closed");
        }
    }

    @Override
    public synchronized boolean delete(Object recentRcsObject) throws IllegalStateException {
        RecentRcsContact recentRcsEntry = (RecentRcsContact) recentRcsObject;

        // Deletion goes by msisdn, so the entry's row id plays no part and every row with that
        // msisdn is targeted.
        return this.delete(recentRcsEntry.getMsisdn());
    }

    @Override
    public synchronized int count() throws IllegalStateException {
        // Gets the data repository in write mode
        SQLiteDatabase db = mDatabaseHelper.getMyWritableDatabase();
        String selectQuery = "SELECT * FROM RecentRcsContact";
        int count = 0;

        if (db.isOpen()) {
            // execute the query
            Cursor cursor = db.rawQuery(selectQuery, null);
            // The count is the row count of a full select; the cursor is closed right after so it
            // is not left open.
            count = cursor.getCount();
            cursor.close();
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "count() - attempted to access to a closed database");
        }

        return count;
    }

    @Override
    public synchronized int deleteAll() throws IllegalStateException {
        // Gets the data repository in write mode
        SQLiteDatabase db = mDatabaseHelper.getMyWritableDatabase();
        // Stays 0 when the database is closed, which looks the same as an empty table.
        int nrows = 0;

        if (db.isOpen()) {
            // "1" as where clause makes delete() return the number of removed rows
            nrows = db.delete("RecentRcsContact", "1", null);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "deleteAll() - attempted to access to a closed database");
        }

        return nrows;
    }

    @Override
    public Object cursorToObject(Cursor cursor) {

        // column 0 is the row id
        String msisdn = cursor.getString(1);
        // This reverses the conversion in create and update: a stored 1500 becomes a Date 1500 ms
        // after the epoch.
        Date timestamp = new Date(cursor.getLong(2));

        // Column positions assume the SELECT * order _id, msisdn, timestamp.
        RecentRcsContact recentRcsEntry = new RecentRcsContact(
                msisdn, timestamp
        );

        return recentRcsEntry;
    }

    /**
     * Gets a recent contact from the database.
     *
     * @param msisdn The phone number
     * @return The contact
     */
    public synchronized Object read(String msisdn) throws IllegalStateException {
        // Gets the data repository in write mode
        SQLiteDatabase db = mDatabaseHelper.getMyWritableDatabase();
        RecentRcsContact recentRcsEntry = null;

        String query = "SELECT * FROM RecentRcsContact WHERE msisdn = ?";

        if (db.isOpen()) {
            // execute the query
            Cursor cursor = db.rawQuery(query, new String[]{msisdn});
            cursor.moveToFirst();
            // Only the first row is mapped, so if create inserted duplicates for this msisdn, the
            // rest are ignored.
            if (cursor.getCount() > 0) {
                recentRcsEntry = (RecentRcsContact) this.cursorToObject(cursor);
            }
            cursor.close();
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "read() - attempted to read while the database is closed");
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "read() - msisdn: " + msisdn);
        }

        return recentRcsEntry;
    }

    public synchronized boolean delete(String msisdn) throws IllegalStateException {
        // Gets the data repository in write mode
        SQLiteDatabase db = mDatabaseHelper.getMyWritableDatabase();
        boolean deleted = false;

        if (db.isOpen()) {
            // execute the delete
            int nrows = db.delete("RecentRcsContact", "msisdn = ?", new String[]{msisdn});

            ReportManagerAPI.log(
                    ReportManagerAPI.LogLevel.LL_DEBUG,
                    TAG,
                    "delete() | Arguments: "
                            + msisdn
            );
            // True only when exactly one row was removed; zero matches or several removed rows
            // both give false.
            if (nrows == 1) {
                deleted = true;
            }
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "delete() - attempted to write while the database is closed");
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "delete() - msisdn: " + msisdn);
        }

        // False also covers a closed database, where nothing was attempted.
        return deleted;
    }
}
