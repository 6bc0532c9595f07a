/*
 * Maps file-transfer ids to a stream id and an extension mime type in the PluginFtInfo table. A
 * lazily created singleton shares the ApplicationDbHelper. create(), delete() and read() are
 * synchronized on it, and each logs a warning instead of acting when the database is closed. Rows
 * are inserted through insert(), found and removed by ft_id, and rebuilt as PluginFtInfo objects
 * by cursorToObject.
 */
package com.calmetra.wmc.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.database.ApplicationDbHelper;
import com.calmetra.wmc.database.entities.PluginFtInfo;

public class PluginFtInfoDatabaseAdapter{

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed adapter
     * to other threads.
     */
    private static volatile PluginFtInfoDatabaseAdapter instance = null;

    // SQLite database helper instance
    private final ApplicationDbHelper database = ApplicationDbHelper.getInstance();

    public static PluginFtInfoDatabaseAdapter getInstance() {
        if (instance == null) {
            synchronized (PluginFtInfoDatabaseAdapter.class) {
                if (instance == null) {
                    instance = new PluginFtInfoDatabaseAdapter();
                }
            }
        }
        return instance;
    }

    private PluginFtInfoDatabaseAdapter() {
    }

    /**
     * The argument must be a PluginFtInfo or the cast throws. SQLiteDatabase.insert catches SQL
     * errors and returns -1, so a failed insert is logged as an error rather than thrown.
     */
    public synchronized void create(Object data) {

        PluginFtInfo ftInfo = (PluginFtInfo) data;
        SQLiteDatabase myWritableDatabase = database.getMyWritableDatabase();
        if (myWritableDatabase.isOpen()) {
            Logger.debug("PluginFtInfoDatabaseAdapter", "create | ft id = " + ftInfo.getFtId() + " stream id = " + ftInfo.getStreamId());

            ContentValues contentValues = new ContentValues();
            contentValues.put("ft_id", ftInfo.getFtId());
            contentValues.put("stream_id", ftInfo.getStreamId());
            contentValues.put("extension_mimetype", ftInfo.getExtensionMimeType());

            long rowId = myWritableDatabase.insert("PluginFtInfo", null, contentValues);

            if (rowId == -1) {
                Logger.error("PluginFtInfoDatabaseAdapter", "Error inserting");
            }
        } else {
            Logger.warn("PluginFtInfoDatabaseAdapter", "create - attempted to write while the database is closed");
        }
    }


    /**
     * Only the ft id of the passed PluginFtInfo is used, turned into a string for the placeholder.
     * Returns true only when exactly one row was removed; no match gives false.
     */
    public synchronized boolean delete(Object object) {
        boolean result = false;
        PluginFtInfo ftInfo = (PluginFtInfo) object;
        int id = ftInfo.getFtId();
        SQLiteDatabase myWritableDatabase = database.getMyWritableDatabase();
        if (myWritableDatabase.isOpen()) {
            // delete() reports the number of removed rows
            int count = myWritableDatabase.delete("PluginFtInfo", "ft_id = ?", new String[]{String.valueOf(id)});
            Logger.debug("PluginFtInfoDatabaseAdapter", "delete() | Arguments: " + id);
            if (count == 1) {
                result = true;
            }
        } else {
            Logger.warn("PluginFtInfoDatabaseAdapter", "delete() - attempted to write while the database is closed");
            Logger.warn("PluginFtInfoDatabaseAdapter", "delete() - ft id: " + id);
        }
        return result;
    }


    /**
     * Returns a PluginFtInfo typed as Object. Returns null when no row has this ft id or when the
     * database is closed.
     */
    public synchronized Object read(int id) {
        PluginFtInfo StructData = null;
        SQLiteDatabase myWritableDatabase = database.getMyWritableDatabase();
        if (myWritableDatabase.isOpen()) {
            Cursor cursor = myWritableDatabase.rawQuery(
                    "SELECT * FROM PluginFtInfo WHERE ft_id = ?",
                    new String[]{String.valueOf(id)}
            );
            // The result of moveToFirst is ignored. The count check keeps an empty result from
            // reaching cursorToObject.
            cursor.moveToFirst();
            if (cursor.getCount() > 0)
                StructData = (PluginFtInfo) cursorToObject(cursor);
            cursor.close();
        } else {
            Logger.warn("PluginFtInfoDatabaseAdapter", "read() - attempted to read while the database is closed");
            Logger.warn("PluginFtInfoDatabaseAdapter", "read() - ft id: " + id);
        }
        Logger.debug("PluginFtInfoDatabaseAdapter", "read() - database cursor closed");

        return StructData;
    }

    /**
     * Starts at column 0: columns 0, 1 and 2 are read as ft id, stream id and extension mime type,
     * so the table must list ft_id first. The cursor must already sit on a row.
     */
    public Object cursorToObject(Cursor cursor) {

        int ftId = cursor.getInt(0);
        String streamId = cursor.getString(1);
        String extensionType = cursor.getString(2);
        return new PluginFtInfo(ftId, streamId, extensionType);

    }
}
