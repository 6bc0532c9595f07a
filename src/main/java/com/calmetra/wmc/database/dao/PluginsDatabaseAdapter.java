/*
 * Stores plugin records in the Plugins table, one row per mime type, each with an is_new flag kept
 * as 1 or 0. A single lazily built adapter takes the shared DatabaseHelper and, in each method
 * that queries or writes, asks it for a writable database, checks isOpen, and logs a warning
 * instead of failing when the database is closed. update works as an upsert: it runs an UPDATE
 * matched on mime_type and calls create when no row changed. The Object overload of delete casts
 * to PluginDbEntry and forwards to the mime-type overload, and read(String) maps the first
 * matching row through cursorToObject.
 */
package com.calmetra.wmc.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.database.DatabaseHelper;
import com.calmetra.wmc.database.entities.PluginDbEntry;

import java.util.List;

public class PluginsDatabaseAdapter implements IDatabaseAdapter {

    /**
     * TAG for class PluginsDatabaseAdapter.
     */
    private static final String TAG = "PluginsDatabaseAdapter";

    /**
     * Instance of the PluginsDatabaseAdapter.
     */
    private static PluginsDatabaseAdapter mAdapterInstance = null;


    /**
     * Instance of the DatabaseHelper.
     */
    private final DatabaseHelper mDatabaseHelper;

    /**
     * Get an instance to the PluginsDatabaseAdapter.
     *
     * @return the object adapter instance.
     */
    public static PluginsDatabaseAdapter getInstance() {
        // Built on the first call and reused afterwards, so every caller shares the same adapter
        // and helper.
        if (mAdapterInstance == null) {
            mAdapterInstance = new PluginsDatabaseAdapter(WmcApplication.getContext());
        }
        return mAdapterInstance;
    }

    /**
     * PluginsDatabaseAdapter  class constructor.
     *
     * @param context the Context.
     */
    private PluginsDatabaseAdapter(Context context) {
        // No connection is kept here; each method fetches the writable database from the helper at
        // call time.
        mDatabaseHelper = DatabaseHelper.getInstance();
    }

    @Override
    public void create(Object pluginEntry) {
        // Gets the data repository in write mode
        SQLiteDatabase db = mDatabaseHelper.getMyWritableDatabase();
        // A ClassCastException is thrown here if the argument is not a PluginDbEntry.
        PluginDbEntry plugin = (PluginDbEntry) pluginEntry;

        // Placeholders are bound by position: the mime type first, then the flag.
        String query = "INSERT INTO Plugins('mime_type', 'is_new')  VALUES (?,?)";

        ReportManagerAPI.log(
                ReportManagerAPI.LogLevel.LL_DEBUG,
                TAG,
                "create() | SQL Statement: " + query
                        + " | Arguments: " + plugin.getMimeType() + " "
                        + plugin.isNew()
        );

        if (db.isOpen()) {
            // The boolean is stored as the integer 1 or 0, which cursorToObject reads back with
            // getInt.
            db.execSQL(query, new Object[]{
                    plugin.getMimeType(),
                    plugin.isNew() ? 1 : 0
            });

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                    "create() - database cursor closed");
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "create() - attempted to write while the database is closed");
        }
    }

    @Override
    public List<?> readAll() {
        return null;
    }

    @Override
    public Object read(int id) {
        return null;
    }

    @Override
    public void update(Object pluginEntry) {

        PluginDbEntry plugin = (PluginDbEntry) pluginEntry;

        // Gets the data repository in write mode
        SQLiteDatabase db = mDatabaseHelper.getMyWritableDatabase();

        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("mime_type", plugin.getMimeType());
            values.put("is_new", plugin.isNew() ? 1 : 0);
            // Rows are matched by mime type, and the result is the number of rows changed;
            // rewriting mime_type with its own value leaves the key unchanged.
            int result = db.update("Plugins", values,
                    "mime_type = ?",
                    new String[]{plugin.getMimeType()});

            // nothing updated: insert the entry instead
            if (result == 0) {
                // Example: updating a mime type that has no row yields result 0, so the same
                // values are inserted through create, which fetches the database again.
                this.create(plugin);
            }

            ReportManagerAPI.log(
                    ReportManagerAPI.LogLevel.LL_DEBUG,
                    TAG,
                    "update() | Arguments: "
                            + plugin.getMimeType() + " "
                            + plugin.isNew()
            );
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "update() - attempted to write while the database is closed");
        }
    }

    @Override
    public boolean delete(Object pluginEntry) {

        PluginDbEntry plugin = (PluginDbEntry) pluginEntry;

        // Because it forwards to delete(String), this returns true only when exactly one row with
        // that mime type was removed.
        return this.delete(plugin.getMimeType());
    }

    @Override
    public int count() {

        // Gets the data repository in write mode
        SQLiteDatabase db = mDatabaseHelper.getMyWritableDatabase();
        String selectQuery = "SELECT * FROM Plugins";
        int count = 0;

        if (db.isOpen()) {
            // execute the query
            Cursor cursor = db.rawQuery(selectQuery, null);
            // The count is the number of rows in a full select, and the cursor is closed at once
            // so it is not left open.
            count = cursor.getCount();
            cursor.close();
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "count() - attempted to access to a closed database");
        }

        return count;
    }

    @Override
    public int deleteAll() {
        // Gets the data repository in write mode
        SQLiteDatabase db = mDatabaseHelper.getMyWritableDatabase();
        // Stays 0 when the database is closed, so callers cannot tell that case from an empty
        // table.
        int nrows = 0;

        if (db.isOpen()) {
            // "1" as where clause makes delete() return the number of removed rows
            nrows = db.delete("Plugins", "1", null);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "deleteAll() - attempted to access to a closed database");
        }

        return nrows;
    }

    @Override
    public PluginDbEntry cursorToObject(Cursor cursor) {
        // column 0 is the row id
        String mimeType = cursor.getString(1);
        int isNew = cursor.getInt(2);

        // Positions assume the row id, mime_type and is_new columns come back from SELECT * in
        // that order.
        return new PluginDbEntry(mimeType, isNew);
    }

    /**
     * Gets a plugin from the database.
     *
     * @param mimeType     mime type
     * @return The plugin
     */
    public synchronized PluginDbEntry read(String mimeType) throws IllegalStateException {
        // Gets the data repository in write mode
        SQLiteDatabase db = mDatabaseHelper.getMyWritableDatabase();
        PluginDbEntry plugin = null;

        String query = "SELECT * FROM Plugins WHERE mime_type = ?";


        if (db.isOpen()) {
            // execute the query
            Cursor cursor = null;
            // Any exception while querying or reading the row is logged and swallowed, so the
            // caller just gets null.
            try {
                cursor = db.rawQuery(query, new String[]{mimeType});
                // getCount guards the empty result: with no match plugin stays null and nothing is
                // read from the cursor.
                cursor.moveToFirst();

                if (cursor.getCount() > 0) {
                    plugin = this.cursorToObject(cursor);
                }

            } catch (Exception e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                        "read() - attempted to read while the cursor is closed"
                                + " - mimeType: " + mimeType);
            } finally {
                // The cursor is closed on both the normal and the exception path; it is still null
                // if rawQuery itself threw.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "read() - attempted to read while the database is closed");
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "read() - mimeType: " + mimeType);
        }

        // Null means no matching row, a closed database or a failed query.
        return plugin;
    }

    /**
     * Delete a plugin from the database by its mime type.
     *
     * @param mimeType     mime type
     * @return true entry correctly deleted, false otherwise
     */
    public synchronized boolean delete(String mimeType) throws IllegalStateException {
        // Gets the data repository in write mode
        SQLiteDatabase db = mDatabaseHelper.getMyWritableDatabase();
        boolean deleted = false;

        if (db.isOpen()) {
            // execute the delete
            int nrows = db.delete("Plugins", "mime_type = ?", new String[]{mimeType});

            ReportManagerAPI.log(
                    ReportManagerAPI.LogLevel.LL_DEBUG,
                    TAG,
                    "delete() | Arguments: "
                            + mimeType
            );
            // Only exactly one removed row counts as success; if two rows shared the mime type,
            // both are deleted and false is returned.
            if (nrows == 1) {
                deleted = true;
            }
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "delete() - attempted to write while the database is closed");
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "delete() - mimeType: " + mimeType);
        }

        return deleted;
    }

}
