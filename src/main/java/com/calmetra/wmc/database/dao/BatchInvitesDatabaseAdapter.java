/*
 * Stores and reads invite rows in the BatchInvites SQLite table through one shared instance that
 * borrows the writable database from DatabaseHelper. Every method that touches the database is
 * synchronized on that instance and first checks that the database is open. On a closed database
 * it logs a warning and returns its default (empty list, null, 0 or false) instead of throwing.
 * Rows become BatchInvitesEntry objects in cursorToObject by fixed column positions, so queries
 * select whole rows. msisdn acts as the practical key: update writes by msisdn and falls back to
 * create, and delete and read(String) look rows up by it.
 */
package com.calmetra.wmc.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.database.DatabaseHelper;
import com.calmetra.wmc.database.entities.BatchInvitesEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Adapter class that abstracts the database access for the "BatchInvites" table
 */
public class BatchInvitesDatabaseAdapter implements IDatabaseAdapter
{

    private static final String TAG = "BatchInvitesDatabaseAdapter";

    /**
     * Static instance
     */
    private static BatchInvitesDatabaseAdapter mAdapterInstance = null;

    /**
     * All columns of the database
     */
    private String[] allColumns = {
            "_id",
            "msisdn",
            "state",
		    "timestamp" };

    /**
     * Instance of the {@link DatabaseHelper}
     */
    private final DatabaseHelper mDatabaseHelper;

    /**
     * Constructor
     *
     * @param context
     *            The context
     */
    private BatchInvitesDatabaseAdapter(Context context)
    {
        // Every adapter that uses DatabaseHelper.getInstance shares this one helper and so the
        // same database.
        mDatabaseHelper = DatabaseHelper.getInstance();
    }

    /**
     * Get an instance of BatchInvitesDatabaseAdapter already initialized with the context
     *
     * @return BatchInvitesDatabaseAdapter instance
     */
    public static BatchInvitesDatabaseAdapter getInstance()
    {
        // Created on the first call with the application context from WmcApplication.
        if (mAdapterInstance == null)
        {
            mAdapterInstance = new BatchInvitesDatabaseAdapter(WmcApplication.getContext());
        }

        return mAdapterInstance;
    }


    @Override
    public synchronized List<?> readAll() throws IllegalStateException {
        // Create the database and the entry
        SQLiteDatabase queryDatabase = mDatabaseHelper.getMyWritableDatabase();
        // Returned empty, never null, both when the table has no rows and when the database is
        // closed, so callers cannot tell the two apart.
        List<BatchInvitesEntry> awaitingList = new ArrayList<BatchInvitesEntry>();

        // SQL statement
        String selectQuery = "SELECT  * FROM "
                + "BatchInvites";

        if (queryDatabase.isOpen()) {
            // moveToFirst is false for an empty result, so the loop body never runs on an empty
            // table.
            Cursor cursor = queryDatabase.rawQuery(selectQuery, null);
            // Iterate and convert the cursor's data to a BatchInvitesEntry
            if (cursor.moveToFirst() && cursor.getCount() > 0)
            {
                do {
                    // cursorToObject reads the current row; moveToNext returns false after the
                    // last row and ends the loop.
                    BatchInvitesEntry contact = (BatchInvitesEntry) cursorToObject(cursor);
                    awaitingList.add(contact);
                } while (cursor.moveToNext());
            }

            // Closed only after all rows have been converted into entries.
            cursor.close();

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "readAll() - database cursor closed");

        }  else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "readAll() - attempted to read "
                    + "while the database is closed");
        }

        // Return the list of items on the database
        return awaitingList;
    }
    
    @Override
    public synchronized void create(Object invitesObject) throws IllegalStateException {
        // Create the database, the entry and prepare the SQL statement
        SQLiteDatabase writeDatabase = mDatabaseHelper.getMyWritableDatabase();
        BatchInvitesEntry inviteEntry = (BatchInvitesEntry) invitesObject;
        // Columns are named explicitly and no _id is given, so the database assigns it; the three
        // values are bound as ? parameters rather than joined into the SQL.
        String p_sql = "INSERT INTO " + "BatchInvites" + "("
                + "'" + "msisdn" +       "', "
                + "'" + "state" +        "', "
                + "'" + "timestamp" +    "') "
                + " VALUES (?,?,?)";

        // getTimestamp() is dereferenced here, before the open check, so a null timestamp throws
        // NullPointerException even when nothing would be written.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "create() | SQL Statement: "
                + p_sql + " | Arguments: " + inviteEntry.getMsisdn() + " "
                + inviteEntry.getState() + " "
                + inviteEntry.getTimestamp().getTime());

        // The timestamp is stored as epoch milliseconds from Date.getTime(), which cursorToObject
        // turns back into a Date.
        if (writeDatabase.isOpen()) {
            // Execute the SQL statement
            writeDatabase.execSQL(
                    p_sql,
                    new Object[] { inviteEntry.getMsisdn(), inviteEntry.getState(),
                            inviteEntry.getTimestamp().getTime() });

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                    "create() - database cursor closed");

        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "create() - attempted to write while " + "the database is closed");
        }
    }

    @Override
    public synchronized Object read(int id) throws IllegalStateException{
        // Create the database, the entry and prepare the SQL query
        SQLiteDatabase readDatabase = mDatabaseHelper.getMyWritableDatabase();
        // Stays null when no row has this _id or the database is closed.
        BatchInvitesEntry inviteEntry = null;

        if (readDatabase.isOpen()) {
            // The int id is bound as its decimal string, e.g. 42 becomes "42".
            String p_query = "SELECT * FROM " + "BatchInvites"
                    + " WHERE " + "_id" + " = ?";
            // Execute the SQL query
            Cursor cursor = readDatabase.rawQuery(p_query, new String[] { new String (""+id) });
            cursor.moveToFirst();
            // With no match the cursor holds 0 rows, so nothing is read from it and null is
            // returned.
            if (cursor.getCount() > 0)
            {
                inviteEntry = (BatchInvitesEntry) cursorToObject(cursor);
            }
            cursor.close();
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "read() - attempted to read while the database is closed");
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "read() - id: " + id);
        }
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "read() - database cursor closed");

        return inviteEntry;

    }

    @Override
    public synchronized void update(Object invitesObject) throws IllegalStateException {
        BatchInvitesEntry inviteEntry = (BatchInvitesEntry) invitesObject;
        int nrows;
        SQLiteDatabase writeDatabase = mDatabaseHelper.getMyWritableDatabase();
        if (writeDatabase.isOpen()) {
            ContentValues args = new ContentValues();
            args.put("msisdn", inviteEntry.getMsisdn());
            args.put("state", inviteEntry.getState());
            args.put("timestamp", inviteEntry.getTimestamp().getTime());
            // Matches on msisdn, not _id, so every row with that msisdn is overwritten with the
            // entry's state and timestamp.
            nrows = writeDatabase.update("BatchInvites", args, "msisdn"
                    + " = ?", new String[] { inviteEntry.getMsisdn() });
            // Upsert case: no row had this msisdn, so one is inserted. create is synchronized on
            // the same instance, and Java monitors are re-entrant, so this nested call does not
            // block.
            if (nrows == 0) {
                create(inviteEntry);
            }

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "update() | Arguments: "
                    + inviteEntry.getMsisdn() + ", " + inviteEntry.getState()
                    + ", " + inviteEntry.getTimestamp().getTime());

        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "update() - attempted to write while the database is closed");
        }
    }

    @Override
    public synchronized boolean delete(Object invitesObject) throws IllegalStateException {
        BatchInvitesEntry inviteEntry = (BatchInvitesEntry) invitesObject;
        // Removes rows by the entry's msisdn only; the result follows delete(String).
        return delete(inviteEntry.getMsisdn());
    }

    @Override
    public synchronized int count() throws IllegalStateException {
        // Create the database, the entry and prepare the SQL statement
        SQLiteDatabase readDatabase = mDatabaseHelper.getMyWritableDatabase();

        // SQL statement
        String countQuery = "SELECT * FROM "
                + "BatchInvites";
        // Also returned for a closed database, so a 0 does not prove the table is empty.
        int ncount = 0;

        if (readDatabase.isOpen()) {
            Cursor cursor = readDatabase.rawQuery(countQuery, null);
            // Counts by running SELECT * and taking the cursor's row count.
            ncount = cursor.getCount();
            cursor.close();
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "count() - attempted to access to a closed database");
        }

        return ncount;
    }

    @Override
    public synchronized int deleteAll() throws IllegalStateException {
        SQLiteDatabase readDatabase = mDatabaseHelper.getMyWritableDatabase();
        int ncount = 0;

        // A null where clause makes delete match every row; on a closed database nothing is
        // deleted and 0 is returned.
        if (readDatabase.isOpen()) {
            // Delete all rows and get how many were removed
            ncount = readDatabase.delete("BatchInvites", null, null);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "deleteAll() - attempted to access to a closed database");
        }

        return ncount;
    }

    @Override
    public Object cursorToObject(Cursor cursor) {
        // Position 0 (_id) is skipped; state is read as an int and timestamp as long milliseconds.
        // The cursor must already sit on a row and return columns in table order, as SELECT *
        // does.
        BatchInvitesEntry objectEntry = new BatchInvitesEntry(cursor.getString(1), cursor.getInt(2),
                new Date(cursor.getLong(3)));
        return objectEntry;
    }

    public synchronized Object read(String msisdn) throws IllegalStateException{
        // Create the database, the entry and prepare the SQL query
        SQLiteDatabase readDatabase = mDatabaseHelper.getMyWritableDatabase();
        BatchInvitesEntry inviteEntry = null;
        // Looks up by msisdn; if several rows share it, only the first one the query returns is
        // converted.
        String p_query = "SELECT * FROM " + "BatchInvites"
                + " WHERE " + "msisdn" + " = ?";

        if (readDatabase.isOpen()) {
            //Execute the SQL query
            Cursor cursor = readDatabase.rawQuery(p_query, new String[] { msisdn });
            cursor.moveToFirst();
            if (cursor.getCount() > 0)
            {
                inviteEntry = (BatchInvitesEntry) cursorToObject(cursor);
            }
            cursor.close();
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "read() - attempted to read while the database is closed");
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "read() - msisdn: " + msisdn);
        }

        return inviteEntry;

    }

    /**
     * Returns true only when exactly one row was removed: 0 rows gives false, and if two rows
     * share the msisdn both are deleted and false is still returned.
     */
    public synchronized boolean delete(String msisdn) throws IllegalStateException{
        // Create the database
        SQLiteDatabase writeDatabase = mDatabaseHelper.getMyWritableDatabase();
        int nrows;

        if (writeDatabase.isOpen()) {
            // Execute the delete statement
            nrows = writeDatabase.delete("BatchInvites", "msisdn" + " = ?", new String[] { msisdn });

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "delete() | Arguments: " + msisdn);

            // Check if a row was deleted
            return nrows == 1;
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "delete() - attempted to write while " + "the database is closed");
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "delete() - msisdn: " + msisdn);
            return false;
        }

    }


    /**
     * Returns the first row whose state is 2, or null when none exists or the database is closed.
     * The query has no ORDER BY, so which of several matching rows comes first is left to SQLite.
     */
    public synchronized BatchInvitesEntry readNextInviting() throws IllegalStateException{
        SQLiteDatabase readDatabase = mDatabaseHelper.getMyWritableDatabase();
        BatchInvitesEntry awaitingEntry = null;

        if (readDatabase.isOpen()) {
            String selectQuery = "SELECT * FROM "
                    + "BatchInvites"
                    + " WHERE " + "state"
                    + " = ?";
            // The state value is bound as the string "2" through the ? parameter.
            Cursor cursor = readDatabase.rawQuery(selectQuery, new String[] { "2" });
            cursor.moveToFirst();
            if (cursor.getCount() > 0)
            {
                awaitingEntry = (BatchInvitesEntry) cursorToObject(cursor);
            }
            cursor.close();
        }else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "read() - attempted to read while the database is closed");
        }

        return awaitingEntry;
    }
}
