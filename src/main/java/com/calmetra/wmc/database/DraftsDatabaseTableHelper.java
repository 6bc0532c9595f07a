package com.calmetra.wmc.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * SQLite database table helper for drafts
 */
public class DraftsDatabaseTableHelper {

    /** Database table name */
    public static final String TABLE_NAME = "Drafts";

    // External field names, used to deal with the content provider's cursor
    public static final String ID = "_id"; // COLUMN 0
    /**
     * The COLUMN indexes assume cursors project all columns in the order of DATABASE_CREATE.
     */
    public static final String PEER = "peer"; // COLUMN 1
    public static final String DRAFT_MSG = "draft_msg"; // COLUMN 2
    public static final String TIMESTAMP = "timestamp"; // COLUMN 3

    /**
     * TIMESTAMP is stored as TEXT here, unlike the INTEGER timestamps of the other tables.
     */
    private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME + "( "
            + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + PEER + " TEXT NOT NULL, "
            + DRAFT_MSG + " TEXT NOT NULL, "
            + TIMESTAMP + " TEXT NOT NULL);";

    /**
     * Used during the database instantiation
     *
     * @param database SQL database to be written with this table's creation statement
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Used during the database upgrade process
     *
     * @param database SQL database object
     * @param oldVersion Old database version
     * @param currentVersion Current database version
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int currentVersion) {
        // Only drops the table and never recreates it. DatabaseHelper.onCreate does not create it
        // either, so no drafts table exists after this runs.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
