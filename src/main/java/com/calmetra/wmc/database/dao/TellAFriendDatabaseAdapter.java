package com.calmetra.wmc.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.database.DatabaseHelper;
import com.calmetra.wmc.database.entities.TellAFriendEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Singleton adapter for the TellAFriend table. Database methods are synchronized on the one
 * instance, so they run one at a time. On a closed database they log a warning and return a
 * default (empty list, null, 0 or false).
 */
public class TellAFriendDatabaseAdapter implements IDatabaseAdapter {

    private final DatabaseHelper mDatabaseHelper = DatabaseHelper.getInstance();

    private static final String TAG = "TellAFriendDatabaseAdapter";
    private static TellAFriendDatabaseAdapter mAdapterInstance = null;

    /**
     * This order mirrors the indexes cursorToObject reads from a SELECT * row.
     */
    private String[] allColumns = { "_id",
            "msisdn",
            "recognized",
            "invited",
            "timestamp" };

    private TellAFriendDatabaseAdapter(Context context) {

    }

    /**
     * Gets an instance of this class
     *
     * @return an instance of this class
     */
    public static TellAFriendDatabaseAdapter getInstance() {
        // Verify if an instance is already initialized
        if (mAdapterInstance == null) {
            // Create a new instance
            mAdapterInstance = new TellAFriendDatabaseAdapter(WmcApplication.getContext());
        }

        return mAdapterInstance;
    }

    /**
     * Reads all items of the database
     *
     * @return a list of tell a friend entries
     * @throws IllegalStateException
     */
    @Override
    public synchronized List<?> readAll() throws IllegalStateException {

        // Get writable database
        SQLiteDatabase db = mDatabaseHelper.getMyWritableDatabase();

        // The result is never null: an empty table and a closed database both give an empty list.
        List<TellAFriendEntry> tellAFriendEntries = new ArrayList<>();

        // Select All Query
        String selectQuery = "SELECT  * FROM TellAFriend";

        if (db.isOpen()) {

            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through allentries and adding to list
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                do {
                    TellAFriendEntry entry = (TellAFriendEntry) cursorToObject(cursor);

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
     * Creates a new tell a friend entry in the database
     *
     * @param tellAFriendObject
     * @throws IllegalStateException
     */
    @Override
    public synchronized void create(Object tellAFriendObject) throws IllegalStateException {

        // Get writable database
        SQLiteDatabase db = mDatabaseHelper.getMyWritableDatabase();

        TellAFriendEntry te = (TellAFriendEntry) tellAFriendObject;
        String sqlStatement =
                "INSERT INTO TellAFriend('msisdn', 'recognized', 'invited', 'timestamp')  VALUES (?,?,?,?)";

        // This runs before the open check, so a null timestamp throws here even when the database
        // is closed.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                TAG,
                "create() | SQL Statement: " + sqlStatement +
                        " | Arguments: " +
                        te.getMsisdn() + " " +
                        (te.isRecognized() ? 1 : 0) + " " +
                        (te.isInvited() ? 1 : 0) + " " +
                        te.getTimestamp().getTime());

        if (db.isOpen()) {

            // Insert entry in database
            db.execSQL(sqlStatement,
                    new Object[] {
                            te.getMsisdn(),
                            (te.isRecognized() ? 1 : 0),
                            (te.isInvited() ? 1 : 0),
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
     * Reads a tell a friend entry
     *
     * @param id
     * @return
     * @throws IllegalStateException
     */
    @Override
    public synchronized Object read(int id) throws IllegalStateException {

        // Get writable database
        SQLiteDatabase db = mDatabaseHelper.getMyWritableDatabase();

        TellAFriendEntry tellAFriendEntry = null;

        if (db.isOpen()) {

            String query = "SELECT * FROM TellAFriend WHERE _id = ?";
            Cursor cursor = db.rawQuery(query, new String[] { new String("" + id) });

            // On an empty result moveToFirst returns false, and the count check keeps
            // cursorToObject from reading a row that is not there.
            cursor.moveToFirst();

            if (cursor.getCount() > 0) {
                tellAFriendEntry = (TellAFriendEntry) cursorToObject(cursor);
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
     * Updates a tell a friend entry
     *
     * @param object
     * @throws IllegalStateException
     */
    @Override
    public synchronized void update(Object object) throws IllegalStateException {
        // Any other type throws ClassCastException here, and a null object throws on getMsisdn.
        TellAFriendEntry te = (TellAFriendEntry) object;

        // Get writable database
        SQLiteDatabase db = mDatabaseHelper.getMyWritableDatabase();
        if (db.isOpen()) {

            ContentValues values = new ContentValues();
            values.put("msisdn", te.getMsisdn());
            values.put("recognized", te.isRecognized() ? 1 : 0);
            values.put("invited", te.isInvited() ? 1 : 0);
            values.put("timestamp", te.getTimestamp().getTime());

            // updating row
            int rowsAffected = db.update("TellAFriend", values,
                    "msisdn = ?",
                    new String[] { te.getMsisdn() });
            // When no row matches, the entry is inserted instead, so update behaves as
            // insert-or-replace. The nested create call takes the same monitor again, which Java
            // allows.
            if (rowsAffected == 0) {

                create(te);
            }

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                    TAG,
                    "update() | Arguments: " +
                            te.getMsisdn() + ", " +
                            (te.isRecognized() ? 1 : 0) + ", " +
                            (te.isInvited() ? 1 : 0) + ", " +
                            te.getTimestamp().getTime());

        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "update() - attempted to write while the database " + "is closed");
        }

    }

    /**
     * Deletes a tell a friend entry
     *
     * @param object
     * @throws IllegalStateException
     */
    @Override
    public synchronized boolean delete(Object object) throws IllegalStateException {
        // This deletes by msisdn, not by _id, so every row with that msisdn is removed.
        TellAFriendEntry entry = (TellAFriendEntry) object;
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
        // This counts by walking a full SELECT. A closed database also gives 0, so the result
        // cannot tell it from an empty table.
        String countQuery = "SELECT * FROM TellAFriend";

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
            nRows = db.delete("TellAFriend", "1", null);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "deleteAll() - attempted to access to a closed " + "database");
        }

        return nRows;
    }

    /**
     * Converts a cursor to a tell a friend entry
     *
     * @param dbCursor
     *            database cursor
     *
     * @return the conversion
     */
    @Override
    public Object cursorToObject(Cursor dbCursor) {

        TellAFriendEntry tellAFriendEntry = null;

        // The indexes assume SELECT * returns _id, msisdn, recognized, invited, timestamp in that
        // order. Inserting a column before timestamp shifts every read below. _id is not carried
        // into the entry.
        String msisdn = dbCursor.getString(1);
        // Any non-zero value reads as true. A stored 1 gives true and 0 gives false, matching what
        // create and update write.
        boolean recognized = dbCursor.getInt(2) != 0;
        boolean invited = dbCursor.getInt(3) != 0;
        // The stored value is epoch milliseconds from Date.getTime(). For example, 1000 becomes
        // one second after the epoch.
        Date timestamp = new Date(dbCursor.getLong(4));

        tellAFriendEntry = new TellAFriendEntry(msisdn, recognized, invited, timestamp);

        return tellAFriendEntry;
    }

    /**
     * Reads a tell a friend entry from the database
     *
     * @param msisdn
     * @return the tell a friend entry that was read
     * @throws IllegalStateException
     */
    public synchronized Object read(String msisdn) throws IllegalStateException {

        // Get writable database
        SQLiteDatabase db = mDatabaseHelper.getMyWritableDatabase();

        TellAFriendEntry tellAFriendEntry = null;

        String query = "SELECT * FROM TellAFriend WHERE msisdn = ?";

        if (db.isOpen()) {
            // If several rows share the msisdn, only the first one the cursor returns is read.
            Cursor cursor = db.rawQuery(query, new String[] { msisdn });

            cursor.moveToFirst();

            if (cursor.getCount() > 0) {
                // extract the entry
                tellAFriendEntry = (TellAFriendEntry) cursorToObject(cursor);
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
     * Deletes a tell a friend entry from the database
     *
     * @param msisdn
     *            tell a friend entry to delete
     *
     * @return true if the entry was deleted from the database; false if it was not deleted.
     *
     * @throws IllegalStateException
     */
    public synchronized boolean delete(String msisdn) throws IllegalStateException {
        // Get writable database
        SQLiteDatabase db = mDatabaseHelper.getMyWritableDatabase();

        boolean deleted = false;

        if (db.isOpen()) {
            int nDeleted = db.delete("TellAFriend", "msisdn = ?", new String[] { msisdn });

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                    "delete() | Arguments: " + msisdn);

            // This is true only when exactly one row was removed. No match gives false, and so do
            // two or more rows with this msisdn, even though all of them were removed.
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

    /**
     * Reads all recognized items of the database
     *
     * @return a list of tell a friend entries
     * @throws IllegalStateException
     */
    public synchronized List<TellAFriendEntry> readAllRecognized() throws IllegalStateException {

        // Get writable database
        SQLiteDatabase db = mDatabaseHelper.getMyWritableDatabase();

        List<TellAFriendEntry> tellAFriendEntries = new ArrayList<>();

        // Select All Query
        String selectQuery = "SELECT  * FROM TellAFriend WHERE recognized = 1";

        if (db.isOpen()) {

            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through allentries and adding to list
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                do {
                    TellAFriendEntry entry = (TellAFriendEntry) cursorToObject(cursor);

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
}
