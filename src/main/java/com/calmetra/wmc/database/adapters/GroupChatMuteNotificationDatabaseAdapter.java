/*
 * Keeps per-peer mute records for group chat notifications in the GCMuteNotification table, one
 * peer with its timestamp and mute duration per row. A lazily created singleton wraps the shared
 * ApplicationDbHelper, and each method that touches the database first fetches the writable handle
 * and only logs a warning if it is not open. update() keys the row by peer and falls back to
 * create() when nothing matched, so it works as insert-or-update. read(), readAll() and delete()
 * look rows up by peer, and cursorToObject rebuilds PeerMute objects by column position.
 */
package com.calmetra.wmc.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.database.ApplicationDbHelper;
import com.calmetra.wmc.database.entities.PeerMute;

import java.util.ArrayList;
import java.util.List;

public class GroupChatMuteNotificationDatabaseAdapter {
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * constructed adapter.
     */
    private static volatile GroupChatMuteNotificationDatabaseAdapter instance = null;
    private final ApplicationDbHelper database = ApplicationDbHelper.getInstance();

    public static GroupChatMuteNotificationDatabaseAdapter getInstance() {
        // The first check skips the lock once the adapter exists. The second check, inside the
        // lock, stops two threads racing on the first call from building two adapters.
        if (instance == null) {
            synchronized (GroupChatMuteNotificationDatabaseAdapter.class) {
                if (instance == null) {
                    instance = new GroupChatMuteNotificationDatabaseAdapter();
                }
            }
        }
        return instance;
    }

    private GroupChatMuteNotificationDatabaseAdapter() {
    }

    /**
     * Inserts a new row with bound parameters. The argument must be a PeerMute or the cast throws
     * ClassCastException. No existing row is looked for here, and update() only calls this after
     * its UPDATE matched nothing.
     */
    public synchronized void create(Object object){
        SQLiteDatabase myWritableDatabase = database.getMyWritableDatabase();
        PeerMute mute = (PeerMute) object;

        Logger.debug("GroupChatMuteNotificationDatabaseAdapter", "create() | SQL Statement: INSERT INTO GCMuteNotification('peer', 'timestamp', 'mute_duration')  VALUES (?,?,?) | Arguments: " + mute.getPeer() + " " + mute.getTimestamp() + " " + mute.getMuteDuration());
        if(myWritableDatabase.isOpen()){
            myWritableDatabase.execSQL("INSERT INTO GCMuteNotification('peer', 'timestamp', 'mute_duration')  VALUES (?,?,?)", new Object[]{mute.getPeer(),mute.getTimestamp(),mute.getMuteDuration()});
            Logger.debug("GroupChatMuteNotificationDatabaseAdapter", "create() - database cursor closed");
        } else {
            Logger.warn("GroupChatMuteNotificationDatabaseAdapter", "create() - attempted to write while the database is closed");
        }
    }

    /**
     * Returns every stored mute as a list, never null. If the database is closed the list is
     * empty. If the query or a row conversion throws, the exception is only logged and the rows
     * added so far are returned.
     */
    public List<PeerMute> readAll() {
        Cursor cursor = null;
        List<PeerMute> result = new ArrayList<>();
        SQLiteDatabase myWritableDatabase = database.getMyWritableDatabase();

        if (myWritableDatabase.isOpen()) {
            try {
                cursor = myWritableDatabase.rawQuery("SELECT * FROM GCMuteNotification",null);
                if(cursor.moveToFirst()){
                    if(cursor.getCount()>0){
                        do {
                            Object obj = cursorToObject(cursor);
                            result.add((PeerMute)obj);
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception e) {
                Logger.warn("GroupChatMuteNotificationDatabaseAdapter", "readAll() - attempted to read all while the cursor is closed");
            } finally {
                // Closing in finally releases the cursor even when the query or cursorToObject
                // throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }else{
            Logger.warn("GroupChatMuteNotificationDatabaseAdapter", "readAll() - attempted to read all while the database is closed");

        }
        return result;
    }

    public void update(Object object) {
        // Uses the record's own peer as the key, so the row whose peer equals the new value is
        // overwritten.
        update(object,((PeerMute)object).getPeer());
    }

    /**
     * id picks the row to overwrite and may differ from the record's peer, in which case that
     * row's peer column is renamed. Example: update(mute with peer B, "A") rewrites row A to peer
     * B. If no row has peer A, a row for B is inserted instead.
     */
    public synchronized void update(Object object,String id) {
        PeerMute mute = (PeerMute) object;
        SQLiteDatabase myWritableDatabase = database.getMyWritableDatabase();
        if(myWritableDatabase .isOpen()) {
            ContentValues values = new ContentValues();
            values.put("peer", mute.getPeer());
            values.put("timestamp", mute.getTimestamp());
            values.put("mute_duration", mute.getMuteDuration());
            int count = myWritableDatabase.update("GCMuteNotification", values, "peer = ?", new String[]{id});
            // Zero matched rows means this id has no record yet, so the values are inserted. The
            // nested call to the synchronized create() works because Java monitors are reentrant.
            if(count == 0){
                create(mute);
            }
            Logger.debug("GroupChatMuteNotificationDatabaseAdapter", "update() | Arguments: " + mute.getPeer() + " " + mute.getTimestamp()+ " " + mute.getMuteDuration());
        }else {
            Logger.warn("GroupChatMuteNotificationDatabaseAdapter", "update() - attempted to write while the database is closed");
        }
    }


    /**
     * Reads by position: index 0 is skipped and indices 1, 2 and 3 are taken as peer, timestamp
     * and mute duration, so the table's column order must match. The cursor must already sit on a
     * row.
     */
    public PeerMute cursorToObject(Cursor cursor) {
        String peer = cursor.getString(1);
        long timestamp = cursor.getLong(2);
        long muteDuration = cursor.getLong(3);
        return new PeerMute(peer, timestamp, muteDuration);
    }

    /**
     * Returns the first row for the peer. Returns null when there is none, when the database is
     * closed or when the query throws.
     */
    public synchronized PeerMute read(String peer) {
        PeerMute response = null;
        Cursor cursor = null;
        SQLiteDatabase myWritableDatabase = database.getMyWritableDatabase();
        if (myWritableDatabase.isOpen()) {
            try {
                cursor = myWritableDatabase.rawQuery("SELECT * FROM GCMuteNotification WHERE peer = ?", new String[]{peer});
                // The result of moveToFirst is ignored. The count check below keeps an empty
                // result from reaching cursorToObject.
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                        response = cursorToObject(cursor);
                }

            } catch (Exception e) {
                Logger.warn("GroupChatMuteNotificationDatabaseAdapter", "read() - attempted to read while the cursor is closed - peer: " + peer);
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }else {
            Logger.warn("GroupChatMuteNotificationDatabaseAdapter", "read() - attempted to read while the database is closed");
            Logger.warn("GroupChatMuteNotificationDatabaseAdapter", "read() - peer: " + peer);
        }
        return response;
    }


    /**
     * Returns true only when exactly one row was removed. No match gives false, and so would
     * several rows for the same peer, even though all of them were deleted.
     */
    public synchronized boolean delete(String peer) {
        boolean result = false;
        SQLiteDatabase myWritableDatabase = database.getMyWritableDatabase();
        if(myWritableDatabase.isOpen()){
            // delete() reports the number of removed rows
            int count = myWritableDatabase.delete("GCMuteNotification", "peer = ?", new String[]{peer});

            Logger.debug("GroupChatMuteNotificationDatabaseAdapter", "delete() | Arguments: " + peer);
            if(count == 1)
                result = true;
        }else {
            Logger.warn("GroupChatMuteNotificationDatabaseAdapter", "delete() - attempted to write while the database is closed");
            Logger.warn("GroupChatMuteNotificationDatabaseAdapter", "delete() - peer: " + peer);
        }
        return result;
    }

}
