package com.calmetra.wmc.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.components.StickerLibrary;
import com.calmetra.wmc.database.ApplicationDbHelper;

/**
 * Keeps the state of each sticker library (StickerLibrary table): its tab order, whether it is
 * downloaded or new, the versions of its previews and stickers and when it was added.
 */
public class StickerLibraryAdapter {

    private static final String TAG = "StickerLibraryAdapter";

    private static volatile StickerLibraryAdapter instance = null;

    private final ApplicationDbHelper database;

    private StickerLibraryAdapter() {
        database = ApplicationDbHelper.getInstance();
    }

    public static StickerLibraryAdapter getInstance() {
        if (instance == null) {
            synchronized (StickerLibraryAdapter.class) {
                if (instance == null) {
                    instance = new StickerLibraryAdapter();
                }
            }
        }
        return instance;
    }

    /**
     * Stores the library's order and flags, adding its row when there is none.
     */
    public synchronized void update(Object obj) {
        StickerLibrary library = (StickerLibrary) obj;
        SQLiteDatabase db = database.getMyWritableDatabase();
        if (!db.isOpen()) {
            Logger.warn(TAG, "update() - attempted to write while the database is closed");
            return;
        }
        ContentValues values = new ContentValues();
        values.put("tab_order", library.getOrder());
        values.put("downloaded", library.isDownloaded() ? 1 : 0);
        values.put("is_new", library.isNew() ? 1 : 0);
        int updated = db.update("StickerLibrary", values, "_id = ?", new String[]{library.getId()});
        if (updated == 0) {
            values.put("_id", library.getId());
            values.put("timestamp", System.currentTimeMillis());
            db.insert("StickerLibrary", null, values);
        }
        Logger.debug(TAG, "update() | Arguments: " + library.getId() + " " + library.getOrder() + " " + library.isDownloaded());
    }

    /**
     * @return the stored library (id, order and flags), or null
     */
    public synchronized Object read(String id) {
        SQLiteDatabase db = database.getMyWritableDatabase();
        StickerLibrary library = null;
        if (db.isOpen()) {
            Cursor cursor = db.rawQuery("SELECT * FROM StickerLibrary WHERE _id = ?", new String[]{id});
            if (cursor.moveToFirst()) {
                library = (StickerLibrary) cursorToObject(cursor);
            }
            cursor.close();
        } else {
            Logger.warn(TAG, "read() - attempted to read while the database is closed");
        }
        return library;
    }

    public synchronized int count() {
        SQLiteDatabase db = database.getMyWritableDatabase();
        int count = 0;
        if (db.isOpen()) {
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM StickerLibrary", null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Tab order of the library; an unknown library goes after the stored ones.
     */
    public synchronized int getOrder(String id) {
        StickerLibrary library = (StickerLibrary) read(id);
        return library != null ? library.getOrder() : count();
    }

    public synchronized boolean isDownloaded(String id) {
        StickerLibrary library = (StickerLibrary) read(id);
        return library != null && library.isDownloaded();
    }

    public synchronized String getPreviewVersion(String id) {
        return readText(id, "preview_version");
    }

    public synchronized String getStickerVersion(String id) {
        return readText(id, "sticker_version");
    }

    public synchronized void updatePreviewVersion(String id, String version) {
        writeValue(id, "preview_version", version);
    }

    public synchronized void updateStickersVersion(String id, String version) {
        writeValue(id, "sticker_version", version);
    }

    /**
     * @return when the library was added (ms), or 0
     */
    public synchronized long getStickerLibraryTimestamp(String id) {
        String value = readText(id, "timestamp");
        try {
            return value != null ? Long.parseLong(value) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public synchronized void updateStickerLibraryTimestamp(String id, long timestamp) {
        writeValue(id, "timestamp", timestamp);
    }

    private String readText(String id, String column) {
        SQLiteDatabase db = database.getMyWritableDatabase();
        String value = null;
        if (db.isOpen()) {
            Cursor cursor = db.query("StickerLibrary", new String[]{column}, "_id = ?", new String[]{id}, null, null, null);
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                value = cursor.getString(0);
            }
            cursor.close();
        } else {
            Logger.warn(TAG, "read " + column + " - attempted to read while the database is closed");
        }
        return value;
    }

    private void writeValue(String id, String column, Object value) {
        SQLiteDatabase db = database.getMyWritableDatabase();
        if (!db.isOpen()) {
            Logger.warn(TAG, "write " + column + " - attempted to write while the database is closed");
            return;
        }
        ContentValues values = new ContentValues();
        if (value instanceof Long) {
            values.put(column, (Long) value);
        } else {
            values.put(column, (String) value);
        }
        db.update("StickerLibrary", values, "_id = ?", new String[]{id});
    }

    /**
     * Columns: _id, tab_order, downloaded, preview_version, sticker_version, is_new, timestamp.
     */
    public Object cursorToObject(Cursor cursor) {
        return new StickerLibrary(cursor.getString(0), cursor.getInt(1), cursor.getInt(2) != 0, cursor.getInt(5) != 0);
    }
}
