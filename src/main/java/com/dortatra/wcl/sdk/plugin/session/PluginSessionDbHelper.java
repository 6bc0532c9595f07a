/*
 * SQLite open helper for the plugin sessions database, which holds one table, plugin_sessions,
 * with seven text columns. The public column-name constants are the ones the storage class uses in
 * its inserts, updates and queries, so renaming a column here changes every query that uses it.
 * The schema is at version 1, and any upgrade drops the table and recreates it empty.
 */
package com.dortatra.wcl.sdk.plugin.session;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortatra.wcl.ReportManagerAPI;

public class PluginSessionDbHelper extends SQLiteOpenHelper {

    public static final String TABLE_PLUGIN_SESSIONS = "plugin_sessions";
    public static final String COLUMN_SESSION_ID = "sessionId";
    public static final String COLUMN_USER_ID = "userId";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_SUBTITLE = "subtitle";
    public static final String COLUMN_MIMETYPE = "mimetype";
    public static final String COLUMN_NOTIFIED = "notified";
    public static final String COLUMN_CLOSED = "closed";

    /**
     * Every column is text, including notified and closed, which hold booleans as the strings
     * "true" or "false"; there is no primary key or unique constraint, so the schema does not stop
     * rows from sharing a sessionId.
     */
    private static final String DATABASE_CREATE_SESSIONS = "create table "
            + TABLE_PLUGIN_SESSIONS + "(" + COLUMN_SESSION_ID
            + " text, " + COLUMN_USER_ID + " text, "
            + COLUMN_TITLE + " text, " + COLUMN_SUBTITLE + " text, " + COLUMN_MIMETYPE + " text, "
            + COLUMN_NOTIFIED + " text, " + COLUMN_CLOSED + " text "
            + ");";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, which deletes all
     * stored sessions.
     */
    private static final int DATABASE_VERSION = 1;

    public PluginSessionDbHelper(Context context, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE_SESSIONS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ReportManagerAPI.info("PLUGINS_SESSIONS_DB", "Upgrade from " + oldVersion + " to " + newVersion);
        // The table is dropped and then rebuilt by onCreate, so stored rows are discarded rather
        // than migrated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLUGIN_SESSIONS);
        onCreate(db);
    }
}
