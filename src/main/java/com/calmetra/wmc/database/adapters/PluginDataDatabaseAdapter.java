/*
 * Stores display data for extensions in the PluginData table, keyed by mime type, with an inbox
 * icon string and a name. A lazily built singleton shares the ApplicationDbHelper. create() and
 * update() quietly ignore arguments that are null or not an ExtensionEntity, and each database
 * method logs a warning instead of acting when the database is closed. Null icons and names are
 * written as empty strings, so rows read back carry empty strings rather than null for those
 * fields.
 */
package com.calmetra.wmc.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.database.ApplicationDbHelper;
import com.calmetra.wmc.database.entities.ExtensionEntity;

public class PluginDataDatabaseAdapter {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built adapter to
     * other threads.
     */
    private static volatile PluginDataDatabaseAdapter instance = null;
    private final ApplicationDbHelper database = ApplicationDbHelper.getInstance();

    private PluginDataDatabaseAdapter() {
    }

    public static PluginDataDatabaseAdapter getInstance() {
        if (instance == null) {
            synchronized (PluginDataDatabaseAdapter.class) {
                if (instance == null) {
                    instance = new PluginDataDatabaseAdapter();
                }
            }
        }
        return instance;
    }


    /**
     * Inserts without checking for an existing mime type. The caller has to choose between
     * create() and update(), because update() here never inserts.
     */
    public void create(Object object) {
        // Anything other than an ExtensionEntity is dropped with no log and no exception.
        if (object != null && object instanceof ExtensionEntity){
            SQLiteDatabase myWritableDatabase = database.getMyWritableDatabase();
            ExtensionEntity extensionData = (ExtensionEntity) object;

            Logger.debug("PluginDataDatabaseAdapter", "create() | SQL Statement: INSERT INTO PluginData('mime_type', 'inbox_icon', 'name')  VALUES (?,?,?) | Arguments: " + extensionData.getMimeType() + " " + extensionData.getInboxIcon() + " " + extensionData.getName());
            if (myWritableDatabase.isOpen()) {
                // The mime type is bound as given. Icon and name fall back to empty strings when
                // null.
                myWritableDatabase.execSQL("INSERT INTO PluginData('mime_type', 'inbox_icon', 'name')  VALUES (?,?,?)", new Object[]{extensionData.getMimeType(), extensionData.getInboxIcon() == null ? "" : extensionData.getInboxIcon(), extensionData.getName() == null ? "" : extensionData.getName()});
                Logger.debug("PluginDataDatabaseAdapter", "create() - database cursor closed");
            } else {
                Logger.warn("PluginDataDatabaseAdapter", "create() - attempted to write while the database is closed");
            }
        }
    }

    /**
     * Rewrites the icon and name of the row whose mime_type matches; the mime type is only the key
     * and never changes. The affected-row count is discarded, so updating a mime type that has no
     * row does nothing and reports nothing.
     */
    public void update(Object object) {
        if (object != null && object instanceof ExtensionEntity) {
            ExtensionEntity extensionData = (ExtensionEntity) object;
            SQLiteDatabase myWritableDatabase = database.getMyWritableDatabase();
            if (myWritableDatabase.isOpen()) {
                ContentValues values = new ContentValues();
                values.put("inbox_icon", extensionData.getInboxIcon() == null ? "" : extensionData.getInboxIcon());
                values.put("name", extensionData.getName() == null ? "" : extensionData.getName());

                myWritableDatabase.update("PluginData", values, "mime_type = ?", new String[]{extensionData.getMimeType()});

                Logger.debug("PluginDataDatabaseAdapter", "update() | Arguments: " + extensionData.getMimeType() + " " + extensionData.getInboxIcon() + " " + extensionData.getName());
            } else {
                Logger.warn("PluginDataDatabaseAdapter", "update() - attempted to write while the database is closed");
            }
        }
    }

    /**
     * Column 0 is skipped and columns 1, 2 and 3 map to mime type, icon and name, so this depends
     * on the table's column order. The cursor must already sit on a row.
     */
    public ExtensionEntity cursorToObject(Cursor cursor) {
        String mimeType = cursor.getString(1);
        String getIconBase  = cursor.getString(2);
        String extName = cursor.getString(3);
        return new ExtensionEntity(mimeType, getIconBase, extName);
    }

    /**
     * Returns the first row for the mime type. Returns null when there is none, when the database
     * is closed or when the query throws. The cursor is closed in finally whenever one was opened.
     */
    public synchronized ExtensionEntity read(String mimeType) {
        ExtensionEntity response = null;
        Cursor cursor = null;
        SQLiteDatabase myWritableDatabase = database.getMyWritableDatabase();
        if (myWritableDatabase.isOpen()) {
            try {
                cursor = myWritableDatabase.rawQuery("SELECT * FROM PluginData WHERE mime_type = ?", new String[]{mimeType});
                // The result of moveToFirst is ignored. The count check keeps an empty result away
                // from cursorToObject.
                cursor.moveToFirst();
                if (cursor.getCount() > 0)
                    response = cursorToObject(cursor);
            } catch (Exception e) {
                Logger.warn("PluginDataDatabaseAdapter", "read() - attempted to read while the cursor is closed - mimeType: " + mimeType);
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        } else {
            Logger.warn("PluginDataDatabaseAdapter", "read() - attempted to read while the database is closed");
            Logger.warn("PluginDataDatabaseAdapter", "read() - mimeType: " + mimeType);
        }
        return response;
    }
}
