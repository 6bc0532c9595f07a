/*
 * Tracks known extension mime types in the Plugins table with an is_new flag stored as 1 or 0. A
 * lazily created singleton shares the ApplicationDbHelper. update() works as insert-or-update by
 * falling back to create() when no row matched, deleteAll() empties the table, and read() looks a
 * row up by mime type. Each database method logs a warning and does nothing when the database is
 * closed.
 */
package com.calmetra.wmc.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.database.ApplicationDbHelper;
import com.calmetra.wmc.database.entities.MimeTypeInfo;

public class PluginsDatabaseAdapter{
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built adapter to
     * other threads.
     */
    private static volatile PluginsDatabaseAdapter instance = null;
    private final ApplicationDbHelper database = ApplicationDbHelper.getInstance();

    private PluginsDatabaseAdapter() {
    }

    public static PluginsDatabaseAdapter getInstance() {
        if (instance == null) {
            synchronized (PluginsDatabaseAdapter.class) {
                if (instance == null) {
                    instance = new PluginsDatabaseAdapter();
                }
            }
        }
        return instance;
    }

    /**
     * Inserts a row and turns the boolean flag into 1 or 0, since SQLite stores no boolean type.
     * The argument must be a MimeTypeInfo or the cast throws.
     */
    public void create(Object object){
        SQLiteDatabase myWritableDatabase = database.getMyWritableDatabase();
        MimeTypeInfo plugin = (MimeTypeInfo) object;

        Logger.debug("PluginsDatabaseAdapter", "create() | SQL Statement: INSERT INTO Plugins('mime_type', 'is_new')  VALUES (?,?) | Arguments: " + plugin.getMimeType() + " " + plugin.isNew());
        if(myWritableDatabase.isOpen()){
            myWritableDatabase.execSQL("INSERT INTO Plugins('mime_type', 'is_new')  VALUES (?,?)", new Object[]{plugin.getMimeType(),(plugin.isNew() ? 1 : 0)});
            Logger.debug("PluginsDatabaseAdapter", "create() - database cursor closed");
        } else {
            Logger.warn("PluginsDatabaseAdapter", "create() - attempted to write while the database is closed");
        }
    }

	/**
	 * Writes the row matched by mime type, and if none matched, create() inserts it instead.
	 * Example: the first call for a new type updates 0 rows and inserts; a second call updates 1
	 * row and inserts nothing. This method is not synchronized, so two first calls at once can
	 * both see 0 rows.
	 */
	public void update(Object object) {
        MimeTypeInfo plugin = (MimeTypeInfo) object;
        SQLiteDatabase myWritableDatabase = database.getMyWritableDatabase();
        if(myWritableDatabase .isOpen()) {
            ContentValues values = new ContentValues();
            values.put("mime_type", plugin.getMimeType());
            values.put("is_new", plugin.isNew() ? 1 : 0);
            int count = myWritableDatabase.update("Plugins", values, "mime_type = ?", new String[]{plugin.getMimeType()});
            if(count == 0){
                create(plugin);
            }
            Logger.debug("PluginsDatabaseAdapter", "update() | Arguments: " + plugin.getMimeType() + " " + plugin.isNew());
        }else {
            Logger.warn("PluginsDatabaseAdapter", "update() - attempted to write while the database is closed");
        }
    }

    /**
     * Returns how many rows were removed, or 0 when the database is closed.
     */
    public int deleteAll() {
        int count = 0;
        SQLiteDatabase myWritableDatabase = database.getMyWritableDatabase();
        if(myWritableDatabase.isOpen()){
            // a "1" where clause removes all rows and still reports how many were removed
            count = myWritableDatabase.delete("Plugins", "1", null);
        } else {
            Logger.warn("PluginsDatabaseAdapter", "deleteAll() - attempted to access to a closed database");
        }
        return count;
    }


    /**
     * Skips column 0, reads the mime type from column 1 and the 0/1 flag from column 2 as an int,
     * and passes the flag to MimeTypeInfo unchanged.
     */
    public MimeTypeInfo cursorToObject(Cursor cursor) {
        String mimeType = cursor.getString(1);
        int isNew = cursor.getInt(2);
        return new MimeTypeInfo(mimeType, isNew);
    }

    /**
     * Returns the first row for the mime type. Returns null when there is none, when the database
     * is closed or when the query throws. The cursor is closed in finally when it was opened.
     */
    public synchronized MimeTypeInfo read(String mimeType) {
        MimeTypeInfo response = null;
        Cursor cursor = null;
        SQLiteDatabase myWritableDatabase = database.getMyWritableDatabase();
        if (myWritableDatabase.isOpen()) {
            try {
                cursor = myWritableDatabase.rawQuery("SELECT * FROM Plugins WHERE mime_type = ?", new String[]{mimeType});
                // The result of moveToFirst is ignored. The count check keeps an empty result away
                // from cursorToObject.
                cursor.moveToFirst();
                if (cursor.getCount() > 0)
                    response = cursorToObject(cursor);
            } catch (Exception e) {
                Logger.warn("PluginsDatabaseAdapter", "read() - attempted to read while the cursor is closed - mimeType: " + mimeType);
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        } else {
            Logger.warn("PluginsDatabaseAdapter", "read() - attempted to read while the database is closed");
            Logger.warn("PluginsDatabaseAdapter", "read() - mimeType: " + mimeType);
        }
        return response;
    }

}
