package com.calmetra.wmc.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.database.DatabaseHelper;
import com.calmetra.wmc.database.entities.TellAFriendRequestEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Singleton adapter for the TellAFriendRequest table. Database methods are synchronized on the one
 * instance. A closed database gets a logged warning and a default return (empty list, null, 0 or
 * false).
 */
public class TellAFriendRequestDatabaseAdapter implements IDatabaseAdapter {

    private final DatabaseHelper mDatabaseHelper = DatabaseHelper.getInstance();

    private static final String TAG = "TellAFriendRequestDatabaseAdapter";
    private static TellAFriendRequestDatabaseAdapter mAdapterInstance = null;

    private String[] allColumns = { "_id",
            "msisdn",
            "timestamp" };

    /**
     * The context argument is not stored.
     */
    private TellAFriendRequestDatabaseAdapter(Context context) {

    }

    /**
     * Gets an instance of this class
     *
     * @return an instance of this class
     */
    public static synchronized TellAFriendRequestDatabaseAdapter getInstance() {
        // Verify if an instance is already initialized
        if (mAdapterInstance == null) {
            // Create a new instance
            mAdapterInstance = new TellAFriendRequestDatabaseAdapter(WmcApplication.getContext());
        }

        return mAdapterInstance;
    }

    /**
     * Reads all items of the database
     *
     * @return a list of tell a friend requests
     * @throws IllegalStateException
     */
    @Override
    public synchronized List<?> readAll() throws IllegalStateException {

        // Get writable database
        SQLiteDatabase db = mDatabaseHelper.getMyWritableDatabase();

        // The result is never null: an empty table and a closed database both give an empty list.
        List<TellAFriendRequestEntry> tellAFriendEntries = new ArrayList<>();

        // Select All Query
        String selectQuery = "SELECT  * FROM TellAFriendRequest";

        if (db.isOpen()) {

            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through allentries and adding to list
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                do {
                    TellAFriendRequestEntry entry = (TellAFriendRequestEntry) cursorToObject(cursor);

                    tellAFriendEntries.add(entry);
                } while (cursor.moveToNext());
            }

            cursor.close();

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                    "readAll() - database cursor closed");

        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "readAll() - attempted to read while the " + "database is closed");
        }

        return tellAFriendEntries;
    }

    /**
     * Creates a new tell a friend request in the database
     *
     * @param tellAFriendObject
     * @throws IllegalStateException
     */
    @Override
    public synchronized void create(Object tellAFriendObject) throws IllegalStateException {

        // Get writable database
        SQLiteDatabase db = mDatabaseHelper.getMyWritableDatabase();

        TellAFriendRequestEntry te = (TellAFriendRequestEntry) tellAFriendObject;
        String sqlStatement = "INSERT INTO TellAFriendRequest('msisdn', 'timestamp')  VALUES (?,?)";

        // This is logged before the open check, so a null timestamp throws even when the database
        // is closed.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                TAG,
                "create() | SQL Statement: " + sqlStatement +
                        " | Arguments: " +
                        te.getMsisdn() + " " +
                        te.getTimestamp().getTime());

        if (db.isOpen()) {

            // Insert entry in database
            db.execSQL(sqlStatement,
                    new Object[] {
                            te.getMsisdn(),
                            te.getTimestamp().getTime()
                    });

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                    TAG,
                    "create() - database cursor closed");
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN,
                    TAG,
                    "create() - attempted to write while the database is closed");
        }

    }

    /**
     * Reads a tell a friend request
     *
     * @param id
     * @return
     * @throws IllegalStateException
     */
    @Override
    public synchronized Object read(int id) throws IllegalStateException {

        // Get writable database
        SQLiteDatabase db = mDatabaseHelper.getMyWritableDatabase();

        TellAFriendRequestEntry tellAFriendEntry = null;

        if (db.isOpen()) {

            String query = "SELECT * FROM TellAFriendRequest WHERE _id = ?";
            Cursor cursor = db.rawQuery(query, new String[] { new String("" + id) });

            // When nothing matches, moveToFirst returns false, and the count check stops
            // cursorToObject from reading.
            cursor.moveToFirst();

            if (cursor.getCount() > 0) {
                tellAFriendEntry = (TellAFriendRequestEntry) cursorToObject(cursor);
            }

            cursor.close();
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "read() - attempted to read while the database is closed");
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "read() - id: " + id);

        }
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                "read() - database cursor closed");

        return tellAFriendEntry;
    }

    /**
     * Updates a tell a friend request
     *
     * @param object
     * @throws IllegalStateException
     */
    @Override
    public synchronized void update(Object object) throws IllegalStateException {
        // Any other type throws ClassCastException here, and a null object throws on getMsisdn.
        TellAFriendRequestEntry te = (TellAFriendRequestEntry) object;

        // Get writable database
        SQLiteDatabase db = mDatabaseHelper.getMyWritableDatabase();
        if (db.isOpen()) {

            ContentValues values = new ContentValues();
            values.put("msisdn", te.getMsisdn());
            values.put("timestamp", te.getTimestamp().getTime());

            // updating row
            int rowsAffected = db.update("TellAFriendRequest", values,
                    "msisdn = ?",
                    new String[] { te.getMsisdn() });
            // Zero matched rows means no request exists for this msisdn yet, so it is inserted.
            // create re-enters the same monitor, which Java permits.
            if (rowsAffected == 0) {

                create(te);
            }

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                    TAG,
                    "update() | Arguments: " +
                            te.getMsisdn() + ", " +
                            te.getTimestamp().getTime());

        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "update() - attempted to write while the database " + "is closed");
        }

    }

    /**
     * Deletes a tell a friend request
     *
     * @param object
     * @throws IllegalStateException
     */
    @Override
    public synchronized boolean delete(Object object) throws IllegalStateException {
        // This removes by msisdn, so all requests for that number go, whatever their _id.
        TellAFriendRequestEntry entry = (TellAFriendRequestEntry) object;
        return delete(entry.getMsisdn());
    }

    /**
     * Reads the number of entries of the database
     *
     * @return the number of entries of the database
     * @throws IllegalStateException
     */
    @Override
    public synchronized int count() throws IllegalStateException {
        // Get writable database
        SQLiteDatabase db = mDatabaseHelper.getMyWritableDatabase();

        int count = 0;
        // This walks the whole table to count it. A closed database also yields 0.
        String countQuery = "SELECT * FROM TellAFriendRequest";

        if (db.isOpen()) {
            // Execute the query
            Cursor cursor = db.rawQuery(countQuery, null);
            count = cursor.getCount();
            cursor.close();

        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "count() - attempted to access to a closed database");
        }

        return count;
    }

    /**
     * Deletes all entries of the database
     *
     * @return the number of entries that were deleted
     * @throws IllegalStateException
     */
    @Override
    public synchronized int deleteAll() throws IllegalStateException {
        // Get writable database
        SQLiteDatabase db = mDatabaseHelper.getMyWritableDatabase();

        int nRows = 0;

        if (db.isOpen()) {
            // "1" as where clause makes delete() report the number of removed rows
            nRows = db.delete("TellAFriendRequest", "1", null);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "deleteAll() - attempted to access to a closed " + "database");
        }

        return nRows;
    }

    /**
     * Converts a cursor to a tell a friend request
     *
     * @param dbCursor
     *            database cursor
     *
     * @return the conversion
     */
    @Override
    public Object cursorToObject(Cursor dbCursor) {

        TellAFriendRequestEntry tellAFriendEntry = null;

        // The indexes assume SELECT * yields _id, msisdn, timestamp in that order, as allColumns
        // lists them. _id is dropped.
        String msisdn = dbCursor.getString(1);
        // The stored value is epoch milliseconds as written by create and update. For example, a
        // stored 60000 gives one minute past the epoch.
        Date timestamp = new Date(dbCursor.getLong(2));

        tellAFriendEntry = new TellAFriendRequestEntry(msisdn, timestamp);

        return tellAFriendEntry;
    }

    /**
     * Reads a tell a friend request entry from the database
     *
     * @param msisdn
     * @return the tell a friend entry that was read
     * @throws IllegalStateException
     */
    public synchronized Object read(String msisdn) throws IllegalStateException {

        // Get writable database
        SQLiteDatabase db = mDatabaseHelper.getMyWritableDatabase();

        TellAFriendRequestEntry tellAFriendEntry = null;

        String query = "SELECT * FROM TellAFriendRequest WHERE msisdn = ?";

        if (db.isOpen()) {
            // With several rows for one msisdn, only the first the cursor returns is read.
            Cursor cursor = db.rawQuery(query, new String[] { msisdn });

            cursor.moveToFirst();

            if (cursor.getCount() > 0) {
                // extract the entry
                tellAFriendEntry = (TellAFriendRequestEntry) cursorToObject(cursor);
            }

            cursor.close();
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "read() - attempted to read while the database is closed");
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "read() - msisdn: " + msisdn);
        }

        return tellAFriendEntry;
    }

    /**
     * Reads a tell a friend request entry from the database
     *
     * @return The oldest tell a friend request entry
     *
     * @throws IllegalStateException
     */
    public synchronized Object readOldest() throws IllegalStateException {

        // Get writable database
        SQLiteDatabase db = mDatabaseHelper.getMyWritableDatabase();

        TellAFriendRequestEntry tellAFriendEntry = null;

        // Ascending order puts the smallest timestamp, the oldest request, first, and only that
        // row is read. Rows with equal timestamps come back in no defined order.
        String query = "SELECT * FROM TellAFriendRequest ORDER BY timestamp ASC";

        if (db.isOpen()) {
            Cursor cursor = db.rawQuery(query, new String[] {});

            cursor.moveToFirst();

            if (cursor.getCount() > 0) {
                // extract the entry
                tellAFriendEntry = (TellAFriendRequestEntry) cursorToObject(cursor);
            }

            cursor.close();
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "read() - attempted to read while the database is closed");
        }

        // Returns null when the table is empty or the database is closed.
        return tellAFriendEntry;
    }

    /**
     * Deletes a tell a friend request from the database
     *
     * @param msisdn
     *            tell a friend request to delete
     *
     * @return true if the request was deleted from the database; false if it was not deleted.
     *
     * @throws IllegalStateException
     */
    public synchronized boolean delete(String msisdn) throws IllegalStateException {
        // Get writable database
        SQLiteDatabase db = mDatabaseHelper.getMyWritableDatabase();

        boolean deleted = false;

        if (db.isOpen()) {
            int nDeleted = db.delete("TellAFriendRequest", "msisdn = ?", new String[] { msisdn });

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                    "delete() | Arguments: " + msisdn);

            // This is true only for exactly one removed row. Several rows for one msisdn are all
            // deleted but report false.
            if (nDeleted == 1) {
                deleted = true;
            }

        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "delete() - attempted to write while the database " + "is closed");
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "delete() - msisdn: " + msisdn);
        }

        return deleted;
    }

}
