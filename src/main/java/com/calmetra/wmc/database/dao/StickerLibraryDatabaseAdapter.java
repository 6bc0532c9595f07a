/*
 * Stores and retrieves sticker library rows in the StickerLibrary SQLite table, mapping each row
 * to a StickerLibrary with a string id, an integer tab order and a downloaded flag kept as 1 or 0.
 * A single lazily created adapter takes the writable database from DatabaseHelper at the start of
 * every operation, and each data method is synchronized on that instance, so update() can call
 * create() and getOrder() can call count() while already holding the lock. Every database
 * operation first checks that the database is open; when it is not, it logs a warning and returns
 * an empty or default value instead of throwing. The preview and sticker version columns are read
 * and written only through their own methods, by column name, while cursorToObject reads the first
 * three columns by position.
 */
package com.calmetra.wmc.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.StickerLibrary;
import com.calmetra.wmc.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * <h1>StickerLibraryDatabaseAdapter</h1>
 * <p>
 * This class is responsible to implement all the methods required to execute database
 * transactions for the StickerLibrary Entity.
 * </p>
 */
public class StickerLibraryDatabaseAdapter implements IDatabaseAdapter {

    /**
     * Tag passed to every ReportManagerAPI log call made by this adapter, so its entries can be
     * filtered together.
     */
    private static final String TAG = "StickerLibraryDatabaseAdapter";
    //Database Wrapper
    private final DatabaseHelper databaseHelper;
    // Singleton instance
    private static StickerLibraryDatabaseAdapter mAdapterInstance = null;

    // Holds all the StickerLibrary attribute names
    private String[] allColumns = {
            "_id",
            "tab_order",
            "downloaded",
    };

    /**
     * <h1>Constructor</h1>
     * <p>
     * Class constructor
     * </p>
     */
    private StickerLibraryDatabaseAdapter(Context context) {
        this.databaseHelper = DatabaseHelper.getInstance();
    }

    /**
     * Gets the singleton instance of the adapter
     *
     * @return mAdapterInstance
     */
    public static StickerLibraryDatabaseAdapter getInstance() {
        // Creation is lazy: the adapter is built on first request, and because close() clears this
        // field, the next call after a close builds a fresh adapter.
        if (mAdapterInstance == null) {
            mAdapterInstance = new StickerLibraryDatabaseAdapter(WmcApplication.getContext());
        }
        return mAdapterInstance;
    }

    /**
     * <h1>close</h1>
     * <p>
     * In order to avoid leaks this method provides a way to force the close of the database
     * connection from outside the DatabaseAdapter class.
     * </p>
     */
    public void close() {
        // Closes the database handed out by the helper and then drops the singleton, so code that
        // still holds the old adapter and code that calls getInstance() again both go back through
        // DatabaseHelper for a database.
        SQLiteDatabase database = databaseHelper.getMyWritableDatabase();
        database.close();
        mAdapterInstance = null;
    }


    @Override
    public synchronized List<?> readAll() throws IllegalStateException {
        SQLiteDatabase database = databaseHelper.getMyWritableDatabase();
        List<StickerLibrary> sickerLibrariesList = new ArrayList<StickerLibrary>();

        // Selecting every column works here only because cursorToObject reads _id, tab_order and
        // downloaded as the first three columns of each row.
        String selectQuery = "SELECT  * FROM StickerLibrary";

        if (database.isOpen()) {
            // On an empty table moveToFirst returns false, so the loop is skipped and an empty
            // list is returned; a closed database also yields an empty list, after a warning.
            Cursor cursor = database.rawQuery(selectQuery, null);

            // Check if an existent entry was found
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                // looping through all rows and adding to list
                do {
                    StickerLibrary stickerLibrary = (StickerLibrary) cursorToObject(cursor);

                    // Adding the element to the list
                    sickerLibrariesList.add(stickerLibrary);

                } while (cursor.moveToNext());
            }

            // Each StickerLibrary is built from values already copied out of the row, so the list
            // stays usable after the cursor is closed here.
            cursor.close();

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "readAll() - database cursor closed");
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "readAll() - attempted to read while the database is closed");
        }

        return sickerLibrariesList;
    }

    @Override
    public synchronized void create(Object stickerLibraryObject) throws IllegalStateException {
        SQLiteDatabase database = databaseHelper.getMyWritableDatabase();

        StickerLibrary stickerLibrary = (StickerLibrary) stickerLibraryObject;

        // The column order in this statement must match the bound array below: id, then order,
        // then downloaded as 1 for true and 0 for false.
        String sql = "INSERT INTO StickerLibrary('_id', 'tab_order', 'downloaded')  VALUES (?,?,?)";

        // The statement and its arguments are logged before the open check, so this entry appears
        // even when the insert is then skipped.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                "create() | SQL Statement: " + sql + " | Arguments: " + stickerLibrary.getId() + " " + stickerLibrary.getOrder() + " " + ((stickerLibrary.isDownloaded()) ? 1 : 0));

        if (database.isOpen()) {
            // execSQL returns nothing, so create() cannot tell the caller whether a row was
            // written.
            database.execSQL(sql, new Object[]{stickerLibrary.getId(), stickerLibrary.getOrder(), ((stickerLibrary.isDownloaded()) ? 1 : 0),});
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "create() - database cursor closed");
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "create() - attempted to write while the database is closed");
        }
    }

    @Override
    public synchronized Object read(int id) throws IllegalStateException {
        return null;
    }

    /**
     * Looks up a single row by its string _id, bound as an argument rather than spliced into the
     * SQL; returns null when no row matches or the database is closed.
     */
    public synchronized Object read(String id) throws IllegalStateException {
        SQLiteDatabase database = databaseHelper.getMyWritableDatabase();

        StickerLibrary stickerLibrary = null;

        String query = "SELECT * FROM StickerLibrary WHERE _id = ?";

        if (database.isOpen()) {
            Cursor cursor = database.rawQuery(query, new String[]{id});
            // The cursor must sit on a row before cursorToObject reads from it; the count guard
            // that follows keeps an empty result from being read.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                stickerLibrary = (StickerLibrary) cursorToObject(cursor);
            }
            cursor.close();
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "read() - attempted to read while the database is closed");
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "read() - id: " + id);
        }

        return stickerLibrary;
    }

    @Override
    public synchronized void update(Object stickerLibraryObject) throws IllegalStateException {
        // Upserts one library: it first tries an update keyed on _id and falls back to create()
        // when nothing matched.
        StickerLibrary stickerLibrary = (StickerLibrary) stickerLibraryObject;
        SQLiteDatabase database = databaseHelper.getMyWritableDatabase();
        if (database.isOpen()) {
            // Sticker library values
            ContentValues values = new ContentValues();
            // Only the three core columns are written, so preview_version and sticker_version keep
            // whatever values the row already held.
            values.put("_id", stickerLibrary.getId());
            values.put("downloaded", (stickerLibrary.isDownloaded()) ? 1 : 0);
            // The order is passed as text built from the integer, for example an order of 4 is
            // stored from the string "4".
            values.put("tab_order", "" + stickerLibrary.getOrder());

            // Attempt to update on table
            int rowsAffected = database.update(
                    "StickerLibrary",
                    values,
                    "_id = ?",
                    new String[]{stickerLibrary.getId()});

            // Check if no elements were found and add a new entry
            if (rowsAffected == 0) {
                // When no row has this id, the update changes 0 rows and create() inserts it; for
                // example a new id "abc" with order 2 and downloaded true becomes the row ("abc",
                // 2, 1). Java lets the same thread re-enter this object's monitor, so calling the
                // synchronized create() here does not block.
                create(stickerLibrary);
            }


            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                    "update() | Arguments: " + stickerLibrary.getId().toString() + " " + stickerLibrary.getOrder() + " " + ((stickerLibrary.isDownloaded()) ? 1 : 0));
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "update() - attempted to write while the database is closed");
        }
    }

    @Override
    public synchronized boolean delete(Object stickerLibraryObject) throws IllegalStateException {
        // Delegates to delete(String) with the object's id, so the result follows the same rule
        // about how many rows were removed.
        StickerLibrary stickerLibrary = (StickerLibrary) stickerLibraryObject;
        boolean isDeleted = false;
        isDeleted = delete(stickerLibrary.getId());
        return isDeleted;
    }

    public synchronized boolean delete(String id) throws IllegalStateException {
        boolean isDeleted = false;
        SQLiteDatabase database = databaseHelper.getMyWritableDatabase();

        if (database.isOpen()) {
            // The return value is the number of rows removed, 0 when the id is not in the table,
            // which leaves isDeleted false.
            int nrows = database.delete("StickerLibrary", "_id = ?", new String[]{id});

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "delete() | Arguments: " + id);

            // isDeleted is true only when exactly one row was deleted.
            if (nrows == 1) {
                isDeleted = true;
            }
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "delete() - attempted to write while the database is closed");
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "delete() - id: " + id);
        }
        return isDeleted;
    }

    @Override
    public synchronized int count() throws IllegalStateException {
        SQLiteDatabase database = databaseHelper.getMyWritableDatabase();
        int nrows = 0;

        // The count comes from loading every row and asking the cursor how many there are, e.g.
        // three stored libraries give 3; a closed database gives 0.
        String countQuery = "SELECT * FROM StickerLibrary";

        if (database.isOpen()) {
            Cursor cursor = database.rawQuery(countQuery, null);
            nrows = cursor.getCount();
            cursor.close();
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "count() - attempted to access to a closed database");
        }

        return nrows;
    }

    @Override
    public synchronized int deleteAll() throws IllegalStateException {
        // Get the database
        SQLiteDatabase database = databaseHelper.getMyWritableDatabase();
        int nrows = 0;

        // Passing "1" as the where clause matches every row and makes SQLiteDatabase.delete return
        // how many rows it removed; the result is 0 for an empty table or a closed database.
        if (database.isOpen()) {
            // Execute and get the number of deleted rows
            nrows = database.delete("StickerLibrary", "1", null);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "deleteAll() - attempted to access to a closed database");
        }

        // Return the number of deleted entries
        return nrows;
    }

    /**
     * Reads columns by position, so the table must keep _id, tab_order and downloaded as its first
     * three columns in that order; the cursor must already be on a valid row.
     */
    @Override
    public Object cursorToObject(Cursor dbCursor) {
        // Initialize data variables
        String id = dbCursor.getString(0);
        int order = dbCursor.getInt(1);
        // Any non-zero stored value counts as downloaded: 1 gives true and 0 gives false.
        boolean downloaded = (dbCursor.getInt(2) != 0);

        StickerLibrary stickerLibrary = new StickerLibrary(id, order, downloaded);

        return stickerLibrary;
    }

    /**
     * Method that returns StickerLibrary's order
     *
     * @param id StickerLibrary id
     * @return order
     * @throws IllegalStateException
     */
    public synchronized int getOrder(String id) throws IllegalStateException {
        // Runs the same single-row lookup as read(String) and returns the tab order of the
        // matching library.
        SQLiteDatabase database = databaseHelper.getMyWritableDatabase();

        StickerLibrary stickerLibrary = null;

        String query = "SELECT * FROM StickerLibrary WHERE _id = ?";

        if (database.isOpen()) {
            Cursor cursor = database.rawQuery(query, new String[]{id});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                stickerLibrary = (StickerLibrary) cursorToObject(cursor);
            }
            cursor.close();
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "read() - attempted to read while the database is closed");
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "read() - id: " + id);
        }

        // When the id has no row the result is the number of stored libraries instead, e.g. with 5
        // rows and an unknown id the method returns 5. If the database was closed, count() logs
        // its own warning and 0 is returned.
        return (stickerLibrary != null) ? stickerLibrary.getOrder() : count();
    }

    /**
     * Method that returns StickerLibrary's downloaded status
     *
     * @param id StickerLibrary id
     * @return downloaded status
     * @throws IllegalStateException
     */
    public synchronized boolean isDownloaded(String id) throws IllegalStateException {
        // Runs the same single-row lookup as read(String) and reports only the downloaded flag.
        SQLiteDatabase database = databaseHelper.getMyWritableDatabase();

        StickerLibrary stickerLibrary = null;

        String query = "SELECT * FROM StickerLibrary WHERE _id = ?";

        if (database.isOpen()) {
            Cursor cursor = database.rawQuery(query, new String[]{id});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                stickerLibrary = (StickerLibrary) cursorToObject(cursor);
            }
            cursor.close();
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "read() - attempted to read while the database is closed");
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "read() - id: " + id);
        }

        // A missing id and a closed database both report false, so callers cannot tell those cases
        // from a library stored as not downloaded.
        return (stickerLibrary != null) ? stickerLibrary.isDownloaded() : false;
    }

    /**
     * Method that updates StickerLibrary's preview version
     *
     * @param stickerLibraryId StickerLibrary id
     * @param previewVersion   Preview version
     * @throws IllegalStateException
     */
    public synchronized void updatePreviewVersion(String stickerLibraryId, String previewVersion) throws IllegalStateException {
        // Writes only the preview_version column of an existing row; unlike update(), it never
        // inserts, so an unknown id changes nothing and only a debug entry is logged.
        SQLiteDatabase database = databaseHelper.getMyWritableDatabase();
        if (database.isOpen()) {
            // Sticker library values
            ContentValues values = new ContentValues();
            values.put("preview_version", previewVersion);

            // Attempt to update on table
            int rowsAffected = database.update(
                    "StickerLibrary",
                    values,
                    "_id = ?",
                    new String[]{stickerLibraryId});

            // Check if no elements were found
            if (rowsAffected == 0) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "update() | Unable to find library with provided id. Arguments: " + stickerLibraryId + " " + previewVersion);
            }

            // This entry is logged whether or not a row matched, so it appears after the not-found
            // entry as well.
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "update() | Arguments: " + stickerLibraryId + " " + previewVersion);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "update() - attempted to write while the database is closed");
        }
    }

    /**
     * Method that returns StickerLibrary's preview version
     *
     * @param id StickerLibrary's id
     * @return Sticker library preview version
     * @throws IllegalStateException
     */
    public synchronized String getPreviewVersion(String id) throws IllegalStateException {
        // Reads preview_version by column name rather than by position, so it does not depend on
        // where that column sits in the table.
        SQLiteDatabase database = databaseHelper.getMyWritableDatabase();

        String previewVersion = null;

        String query = "SELECT * FROM StickerLibrary WHERE _id = ?";

        if (database.isOpen()) {
            Cursor cursor = database.rawQuery(query, new String[]{id});

            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                // The value is taken from the first matching row; with no match, or with a closed
                // database, the method returns null.
                previewVersion = cursor.getString(cursor.getColumnIndex("preview_version"));
            }

            cursor.close();
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "read() - attempted to read while the database is closed");
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "read() - id: " + id);
        }

        return previewVersion;
    }

    /**
     * Method that updates StickerLibrary's stickers version
     *
     * @param stickerLibraryId StickerLibrary id
     * @param stickerVersion   Sticker version
     * @throws IllegalStateException
     */
    public synchronized void updateStickersVersion(String stickerLibraryId, String stickerVersion) throws IllegalStateException {
        // Mirrors updatePreviewVersion for the sticker_version column: it updates an existing row
        // only and logs when the id matched nothing.
        SQLiteDatabase database = databaseHelper.getMyWritableDatabase();
        if (database.isOpen()) {
            // Sticker library values
            ContentValues values = new ContentValues();
            values.put("sticker_version", stickerVersion);

            // Attempt to update on table
            int rowsAffected = database.update(
                    "StickerLibrary",
                    values,
                    "_id = ?",
                    new String[]{stickerLibraryId});

            // Check if no elements were found
            if (rowsAffected == 0) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "update() | Unable to find library with provided id. Arguments: " + stickerLibraryId + " " + stickerVersion);
            }

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "update() | Arguments: " + stickerLibraryId + " " + stickerVersion);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "update() - attempted to write while the database is closed");
        }
    }

    /**
     * Method that returns StickerLibrary's stickers version
     *
     * @param id StickerLibrary's id
     * @return Sticker library stickers version
     * @throws IllegalStateException
     */
    public synchronized String getStickerVersion(String id) throws IllegalStateException {
        // Reads the sticker_version column that updateStickersVersion writes, looking it up by
        // name on the first matching row.
        SQLiteDatabase database = databaseHelper.getMyWritableDatabase();

        String stickerVersion = null;

        String query = "SELECT * FROM StickerLibrary WHERE _id = ?";

        if (database.isOpen()) {
            Cursor cursor = database.rawQuery(query, new String[]{id});

            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                stickerVersion = cursor.getString(cursor.getColumnIndex("sticker_version"));
            }

            cursor.close();
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "read() - attempted to read while the database is closed");
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "read() - id: " + id);
        }

        // Null is returned when no row has this id or the database was closed.
        return stickerVersion;
    }

}
