package com.calmetra.wmc.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.database.ApplicationDbHelper;
import com.calmetra.wmc.database.entities.ContactInvite;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps the tell-a-friend state of each number (TellAFriend table), one row per msisdn.
 */
public class TellAFriendAdapter {

    private static final String TAG = "TellAFriendAdapter";

    private static volatile TellAFriendAdapter instance = null;

    private final ApplicationDbHelper database;

    private TellAFriendAdapter() {
        database = ApplicationDbHelper.getInstance();
    }

    public static TellAFriendAdapter getInstance() {
        if (instance == null) {
            synchronized (TellAFriendAdapter.class) {
                if (instance == null) {
                    instance = new TellAFriendAdapter();
                }
            }
        }
        return instance;
    }

    public synchronized void create(Object obj) {
        ContactInvite invite = (ContactInvite) obj;
        SQLiteDatabase db = database.getMyWritableDatabase();
        if (db.isOpen()) {
            db.insert("TellAFriend", null, toValues(invite));
            Logger.debug(TAG, "create() | Arguments: " + invite.getMsisdn());
        } else {
            Logger.warn(TAG, "create() - attempted to write while the database is closed");
        }
    }

    /**
     * Updates the row of the number, or adds it when there is none.
     */
    public synchronized void update(Object obj) {
        ContactInvite invite = (ContactInvite) obj;
        SQLiteDatabase db = database.getMyWritableDatabase();
        if (db.isOpen()) {
            int updated = db.update("TellAFriend", toValues(invite), "msisdn = ?", new String[]{invite.getMsisdn()});
            if (updated == 0) {
                create(invite);
            }
            Logger.debug(TAG, "update() | Arguments: " + invite.getMsisdn() + " | invited = " + invite.isInvited());
        } else {
            Logger.warn(TAG, "update() - attempted to write while the database is closed");
        }
    }

    private ContentValues toValues(ContactInvite invite) {
        ContentValues values = new ContentValues();
        values.put("msisdn", invite.getMsisdn());
        values.put("recognized", invite.isRecognized() ? 1 : 0);
        values.put("invited", invite.isInvited() ? 1 : 0);
        values.put("timestamp", invite.getTimestamp() != null ? invite.getTimestamp().getTime() : 0L);
        values.put("invited_timestamp", invite.getInviteTimestamp() != null ? invite.getInviteTimestamp().getTime() : 0L);
        return values;
    }

    public synchronized Object read(String msisdn) {
        List<ContactInvite> list = query("SELECT * FROM TellAFriend WHERE msisdn = ?", new String[]{msisdn});
        return list.isEmpty() ? null : list.get(0);
    }

    public synchronized List<?> readAll() {
        return query("SELECT * FROM TellAFriend", null);
    }

    /**
     * Numbers recognized as users of the service.
     */
    public synchronized List<ContactInvite> readAllRecognized() {
        return query("SELECT * FROM TellAFriend WHERE recognized = 1", null);
    }

    private List<ContactInvite> query(String statement, String[] args) {
        List<ContactInvite> result = new ArrayList<>();
        SQLiteDatabase db = database.getMyWritableDatabase();
        if (db.isOpen()) {
            Cursor cursor = db.rawQuery(statement, args);
            if (cursor.moveToFirst()) {
                do {
                    result.add((ContactInvite) cursorToObject(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } else {
            Logger.warn(TAG, "query() - attempted to read while the database is closed");
        }
        return result;
    }

    /**
     * Columns: _id, msisdn, recognized, invited, timestamp, invited_timestamp (0 when not invited).
     */
    public Object cursorToObject(Cursor cursor) {
        String msisdn = cursor.getString(1);
        boolean recognized = cursor.getInt(2) != 0;
        boolean invited = cursor.getInt(3) != 0;
        Date timestamp = new Date(cursor.getLong(4));
        long invitedTimestamp = cursor.getLong(5);
        return new ContactInvite(msisdn, recognized, invited, timestamp, invitedTimestamp != 0 ? new Date(invitedTimestamp) : null);
    }
}
