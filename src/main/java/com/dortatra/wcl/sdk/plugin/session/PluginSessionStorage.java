/*
 * Stores plugin session records in SQLite through PluginSessionDbHelper and reads them back as
 * SessionInfo lists. open() must be called first: every method that touches the database throws
 * PluginDatabaseException while the database handle is still null. storeSession works as an
 * upsert, updating rows when the session id already exists and inserting otherwise. Reads can
 * select the sessions of one user, all sessions, or those not yet notified. updateNotifiedSessions
 * then marks the open sessions from such a list as notified and deletes the closed ones.
 */
package com.dortatra.wcl.sdk.plugin.session;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;

import java.util.ArrayList;
import java.util.List;

public class PluginSessionStorage {
    private static final String TAG = "COMLib.PluginSessionStorage";
    private static final String DATABASE_NAME = "plugin_sessions.db";

    // Database fields
    private SQLiteDatabase database;
    /**
     * Owns the database file; open() takes the writable database from it and close() closes it
     * through it.
     */
    private PluginSessionDbHelper dbHelper;
    /**
     * Columns requested by every query; rows are read by looking up each column index by name, so
     * the order here does not affect parsing.
     */
    private String[] allColumns = {PluginSessionDbHelper.COLUMN_SESSION_ID, PluginSessionDbHelper.COLUMN_USER_ID,
            PluginSessionDbHelper.COLUMN_TITLE, PluginSessionDbHelper.COLUMN_SUBTITLE, PluginSessionDbHelper.COLUMN_MIMETYPE,
            PluginSessionDbHelper.COLUMN_NOTIFIED, PluginSessionDbHelper.COLUMN_CLOSED};

    public PluginSessionStorage(Context context) {
        dbHelper = new PluginSessionDbHelper(context, DATABASE_NAME);
    }

    /**
     * getWritableDatabase creates or upgrades the database as needed and throws SQLException if it
     * cannot be opened.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Booleans are stored as "true" or "false", and userId is reduced with URI.getUsername, the
     * same reduction getContactPluginSessions applies to its filter, so stored rows match later
     * lookups by user.
     */
    public void storeSession(String sessionId, String userId, String title,
                             String subtitle, String mimetype, boolean notify, boolean closed) throws PluginDatabaseException {
        if (database == null) {
            throw new PluginDatabaseException("Plugin database not initialized");
        }

        String sql = "insert into "
                + PluginSessionDbHelper.TABLE_PLUGIN_SESSIONS
                + "("
                + PluginSessionDbHelper.COLUMN_SESSION_ID + ","
                + PluginSessionDbHelper.COLUMN_USER_ID + ","
                + PluginSessionDbHelper.COLUMN_TITLE + ","
                + PluginSessionDbHelper.COLUMN_SUBTITLE + ","
                + PluginSessionDbHelper.COLUMN_MIMETYPE + ","
                + PluginSessionDbHelper.COLUMN_NOTIFIED + ","
                + PluginSessionDbHelper.COLUMN_CLOSED
                + ")"
                + " values (?,?,?,?,?,?,?)";

        // The table has no unique key, so this existence check is what keeps repeated stores of
        // one session id from adding duplicate rows.
        if (sessionExists(sessionId)){
            updateSession(sessionId, userId, title, subtitle, mimetype, notify, closed);
            return;
        }

        SQLiteStatement insert = null;
        try {
            // setTransactionSuccessful is reached only after execute succeeds; on any exception
            // the error is only logged, endTransaction rolls the insert back, and the caller is
            // not told.
            database.beginTransaction();
            insert = database.compileStatement(sql);

            // bindString throws IllegalArgumentException for a null value, so a null title,
            // subtitle, mimetype or other field makes the insert fail in the catch below.
            insert.bindString(1, sessionId);
            insert.bindString(2, URI.getUsername(userId));
            insert.bindString(3, title);
            insert.bindString(4, subtitle);
            insert.bindString(5, mimetype);
            insert.bindString(6, String.valueOf(notify));
            insert.bindString(7, String.valueOf(closed));

            insert.execute();
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            ReportManagerAPI.error(TAG, "Error saving list: " + ex);
        } finally {
            if (insert != null) {
                insert.close();
            }
            database.endTransaction();
        }
    }

    /**
     * Overwrites every column except sessionId on all rows with that id; if no row matches,
     * nothing changes and no error is raised.
     */
    public void updateSession(String sessionId, String userId, String title,
                              String subtitle, String mimetype, boolean notify, boolean closed) throws PluginDatabaseException {
        if (database == null) {
            throw new PluginDatabaseException("Plugin database not initialized");
        }

        String where = PluginSessionDbHelper.COLUMN_SESSION_ID  + " = ?";
        ContentValues values = new ContentValues();

        values.put(PluginSessionDbHelper.COLUMN_USER_ID, URI.getUsername(userId));
        values.put(PluginSessionDbHelper.COLUMN_TITLE, title);
        values.put(PluginSessionDbHelper.COLUMN_SUBTITLE, subtitle);
        values.put(PluginSessionDbHelper.COLUMN_MIMETYPE, mimetype);
        values.put(PluginSessionDbHelper.COLUMN_NOTIFIED, String.valueOf(notify));
        values.put(PluginSessionDbHelper.COLUMN_CLOSED, String.valueOf(closed));
        // String.valueOf turns a null id into the text "null", which only matches a row whose
        // stored id is literally that string.
        database.update(PluginSessionDbHelper.TABLE_PLUGIN_SESSIONS, values, where, new String[]{String.valueOf(sessionId)});
    }

    /**
     * Sets only the notified column to "true", leaving the other columns of the matching rows as
     * they are.
     */
    public void updateSessionNotification(String sessionId) throws PluginDatabaseException {
        if (database == null) {
            throw new PluginDatabaseException("Plugin database not initialized");
        }
        String where = PluginSessionDbHelper.COLUMN_SESSION_ID  + " = ?";
        ContentValues values = new ContentValues();

        values.put(PluginSessionDbHelper.COLUMN_NOTIFIED, String.valueOf(true));

        database.update(PluginSessionDbHelper.TABLE_PLUGIN_SESSIONS, values, where, new String[]{String.valueOf(sessionId)});
    }

    /**
     * Deletes every row with this id; an unknown id deletes nothing.
     */
    public void removeSession(String sessionId) throws PluginDatabaseException {
        if (database == null) {
            throw new PluginDatabaseException("Plugin database not initialized");
        }
        String where = PluginSessionDbHelper.COLUMN_SESSION_ID  + " = ?";
        database.delete(PluginSessionDbHelper.TABLE_PLUGIN_SESSIONS, where, new String[]{String.valueOf(sessionId)});
    }

    /**
     * Returns an empty list when the user has no sessions; if reading fails partway, the error is
     * logged and the rows read so far are returned.
     */
    public List<SessionInfo> getContactPluginSessions(String userId) throws PluginDatabaseException {
        if (database == null) {
            throw new PluginDatabaseException("Plugin database not initialized");
        }
        List<SessionInfo> sessionsInfo = new ArrayList<>();
        Cursor cursor = database.query(PluginSessionDbHelper.TABLE_PLUGIN_SESSIONS,
                allColumns, PluginSessionDbHelper.COLUMN_USER_ID + " = ?",
                new String[]{String.valueOf(URI.getUsername(userId))},
                null, null, null);

        if (cursor != null) {
            try {
                // moveToFirst is false for an empty result, which skips the column lookups and the
                // loop.
                if (cursor.moveToFirst()) {
                    final int sessionIdCol = cursor.getColumnIndex(PluginSessionDbHelper.COLUMN_SESSION_ID);
                    final int userIdCol = cursor.getColumnIndex(PluginSessionDbHelper.COLUMN_USER_ID);
                    final int titleCol = cursor.getColumnIndex(PluginSessionDbHelper.COLUMN_TITLE);
                    final int subtitleCol = cursor.getColumnIndex(PluginSessionDbHelper.COLUMN_SUBTITLE);
                    final int mimetypeCol = cursor.getColumnIndex(PluginSessionDbHelper.COLUMN_MIMETYPE);
                    final int closedCol = cursor.getColumnIndex(PluginSessionDbHelper.COLUMN_CLOSED);
                    do {
                        final String sessionId =  cursor.getString(sessionIdCol);
                        final String sessionUser =  cursor.getString(userIdCol);
                        final String sessionTitle =  cursor.getString(titleCol);
                        final String sessionSubtitle =  cursor.getString(subtitleCol);
                        final String sessionMimetype =  cursor.getString(mimetypeCol);
                        // Boolean.parseBoolean gives true only for "true" (ignoring case); null or
                        // any other stored text reads as not closed.
                        final boolean sessionClosed = Boolean.parseBoolean(cursor.getString(closedCol));
                        sessionsInfo.add(new SessionInfo(sessionId, sessionUser, sessionTitle, sessionSubtitle, sessionMimetype, sessionClosed));
                    } while (cursor.moveToNext());
                }
            } catch (Exception ex) {
                ReportManagerAPI.error(TAG, "Error retrieving AllPluginSessions: " + ex);
            } finally {
                cursor.close();
            }
        }
        return sessionsInfo;
    }

    /**
     * Unlike the other readers, this one does not read the closed column and builds each entry
     * with the five-argument SessionInfo constructor.
     */
    public List<SessionInfo> getAllPluginSessions() throws PluginDatabaseException {
        if (database == null) {
            throw new PluginDatabaseException("Plugin database not initialized");
        }
        List<SessionInfo> sessionsInfo = new ArrayList<>();
        Cursor cursor = database.query(PluginSessionDbHelper.TABLE_PLUGIN_SESSIONS,
                allColumns, null, null,
                null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final int sessionIdCol = cursor.getColumnIndex(PluginSessionDbHelper.COLUMN_SESSION_ID);
                    final int userIdCol = cursor.getColumnIndex(PluginSessionDbHelper.COLUMN_USER_ID);
                    final int titleCol = cursor.getColumnIndex(PluginSessionDbHelper.COLUMN_TITLE);
                    final int subtitleCol = cursor.getColumnIndex(PluginSessionDbHelper.COLUMN_SUBTITLE);
                    final int mimetypeCol = cursor.getColumnIndex(PluginSessionDbHelper.COLUMN_MIMETYPE);
                    do {
                        final String sessionId =  cursor.getString(sessionIdCol);
                        final String sessionUser =  cursor.getString(userIdCol);
                        final String sessionTitle =  cursor.getString(titleCol);
                        final String sessionSubtitle =  cursor.getString(subtitleCol);
                        final String sessionMimetype =  cursor.getString(mimetypeCol);
                        sessionsInfo.add(new SessionInfo(sessionId, sessionUser, sessionTitle, sessionSubtitle, sessionMimetype));
                    } while (cursor.moveToNext());
                }
            } catch (Exception ex) {
                ReportManagerAPI.error(TAG, "Error retrieving AllPluginSessions: " + ex);
            } finally {
                cursor.close();
            }
        }
        return sessionsInfo;
    }

    /**
     * Reports true when at least one row has this id, using the same null-to-"null" id conversion
     * as the update and delete calls.
     */
    private boolean sessionExists(String sessionId) throws PluginDatabaseException {
        if (database == null) {
            throw new PluginDatabaseException("Plugin database not initialized");
        }
        Cursor cursor = database.query(PluginSessionDbHelper.TABLE_PLUGIN_SESSIONS,
                allColumns, PluginSessionDbHelper.COLUMN_SESSION_ID + " = ?",
                new String[]{String.valueOf(sessionId)},
                null, null, null);

        boolean result = false;
        if (cursor != null) {
            result = cursor.moveToFirst();
            cursor.close();
        }
        return result;
    }

    /**
     * Selects rows whose notified text is exactly "false"; rows holding "true" or NULL are not
     * returned.
     */
    public List<SessionInfo> getSessionsWithoutNotification() throws PluginDatabaseException {
        if (database == null) {
            throw new PluginDatabaseException("Plugin database not initialized");
        }
        List<SessionInfo> sessionsInfo = new ArrayList<>();
        Cursor cursor = database.query(PluginSessionDbHelper.TABLE_PLUGIN_SESSIONS,
                allColumns, PluginSessionDbHelper.COLUMN_NOTIFIED + " = '" + String.valueOf(false) + "'", null,
                null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final int sessionIdCol = cursor.getColumnIndex(PluginSessionDbHelper.COLUMN_SESSION_ID);
                    final int userIdCol = cursor.getColumnIndex(PluginSessionDbHelper.COLUMN_USER_ID);
                    final int titleCol = cursor.getColumnIndex(PluginSessionDbHelper.COLUMN_TITLE);
                    final int subtitleCol = cursor.getColumnIndex(PluginSessionDbHelper.COLUMN_SUBTITLE);
                    final int mimetypeCol = cursor.getColumnIndex(PluginSessionDbHelper.COLUMN_MIMETYPE);
                    final int closedCol = cursor.getColumnIndex(PluginSessionDbHelper.COLUMN_CLOSED);
                    do {
                        final String sessionId =  cursor.getString(sessionIdCol);
                        final String sessionUser =  cursor.getString(userIdCol);
                        final String sessionTitle =  cursor.getString(titleCol);
                        final String sessionSubtitle =  cursor.getString(subtitleCol);
                        final String sessionMimetype =  cursor.getString(mimetypeCol);
                        final boolean sessionClosed = Boolean.parseBoolean(cursor.getString(closedCol));
                        sessionsInfo.add(new SessionInfo(sessionId, sessionUser, sessionTitle, sessionSubtitle, sessionMimetype, sessionClosed));
                    } while (cursor.moveToNext());
                }
            } catch (Exception ex) {
                ReportManagerAPI.error(TAG, "Error retrieving AllPluginSessions: " + ex);
            } finally {
                cursor.close();
            }
        }
        return sessionsInfo;
    }

    /**
     * For a list with session A open and session B closed, A gets notified set to "true" and B is
     * deleted; all updates run before any removal. An empty list does nothing and, since the
     * null-database check happens only in the callees, it does not throw even before open().
     */
    public void updateNotifiedSessions(List<SessionInfo> sessionsWithoutNotification) throws PluginDatabaseException {
        List<SessionInfo> sessionsToUpdate = new ArrayList<>();
        List<SessionInfo> sessionsToRemove = new ArrayList<>();
        for(SessionInfo tempSession: sessionsWithoutNotification){
            if(tempSession.wasClosed()){
                sessionsToRemove.add(tempSession);
            } else {
                sessionsToUpdate.add(tempSession);
            }
        }
        for(SessionInfo tempSession: sessionsToUpdate){
            updateSessionNotification(tempSession.getSessionId());
        }
        for(SessionInfo tempSession: sessionsToRemove){
            removeSession(tempSession.getSessionId());
        }
    }
}
