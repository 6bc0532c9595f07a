package com.calmetra.wmc.database.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.database.ApplicationDbHelper;
import com.calmetra.wmc.database.entities.MsisdnTime;

import java.util.Date;

/**
 * Keeps the tell-a-friend status requests made (TellAFriendRequest table), to limit how many are
 * sent.
 */
public class TellAFriendRequestAdapter {

    private static final String TAG = "TellAFriendRequestAdapter";

    private static volatile TellAFriendRequestAdapter instance = null;

    private final ApplicationDbHelper database;

    private TellAFriendRequestAdapter() {
        database = ApplicationDbHelper.getInstance();
    }

    public static TellAFriendRequestAdapter getInstance() {
        if (instance == null) {
            synchronized (TellAFriendRequestAdapter.class) {
                if (instance == null) {
                    instance = new TellAFriendRequestAdapter();
                }
            }
        }
        return instance;
    }

    public synchronized void create(Object obj) {
        MsisdnTime request = (MsisdnTime) obj;
        SQLiteDatabase db = database.getMyWritableDatabase();
        if (db.isOpen()) {
            db.execSQL("INSERT INTO TellAFriendRequest('msisdn', 'timestamp') VALUES (?,?)",
                    new Object[]{request.getMsisdn(), request.getTimestamp().getTime()});
            Logger.debug(TAG, "create() | Arguments: " + request.getMsisdn());
        } else {
            Logger.warn(TAG, "create() - attempted to write while the database is closed");
        }
    }

    /**
     * Deletes the requests of the number.
     *
     * @return true if a row was deleted
     */
    public synchronized boolean delete(Object obj) {
        MsisdnTime request = (MsisdnTime) obj;
        SQLiteDatabase db = database.getMyWritableDatabase();
        if (db.isOpen()) {
            return db.delete("TellAFriendRequest", "msisdn = ?", new String[]{request.getMsisdn()}) > 0;
        }
        Logger.warn(TAG, "delete() - attempted to write while the database is closed");
        return false;
    }

    public synchronized int count() {
        SQLiteDatabase db = database.getMyWritableDatabase();
        int count = 0;
        if (db.isOpen()) {
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM TellAFriendRequest", null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        } else {
            Logger.warn(TAG, "count() - attempted to read while the database is closed");
        }
        return count;
    }

    /**
     * @return the oldest request, or null
     */
    public synchronized Object readOldest() {
        SQLiteDatabase db = database.getMyWritableDatabase();
        MsisdnTime oldest = null;
        if (db.isOpen()) {
            Cursor cursor = db.rawQuery("SELECT * FROM TellAFriendRequest ORDER BY timestamp ASC LIMIT 1", null);
            if (cursor.moveToFirst()) {
                oldest = (MsisdnTime) cursorToObject(cursor);
            }
            cursor.close();
        } else {
            Logger.warn(TAG, "readOldest() - attempted to read while the database is closed");
        }
        return oldest;
    }

    /**
     * Columns: _id, msisdn, timestamp.
     */
    public Object cursorToObject(Cursor cursor) {
        return new MsisdnTime(cursor.getString(1), new Date(cursor.getLong(2)));
    }
}
