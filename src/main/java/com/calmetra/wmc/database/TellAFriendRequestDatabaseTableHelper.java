package com.calmetra.wmc.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Helper for the "TellAFriendRequest" table on the database
 */
public class TellAFriendRequestDatabaseTableHelper
{

    /**
     * Table name
     */

    public static final String TABLE_NAME = "TellAFriendRequest";

    /**
     * ID identifier
     */
    public static final String ID = "_id";

    /**
     * MSISDN identifier
     */
    public static final String MSISDN = "msisdn";

    /**
     * Timestamp identifier
     */
    public static final String TIMESTAMP = "timestamp";

    /**
     * Database creation SQL statement
     */
    private static final String DATABASE_CREATE = "CREATE TABLE "
            + TABLE_NAME
            + "( "
            + ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + MSISDN + " TEXT NOT NULL, "
            + TIMESTAMP + " INTEGER NOT NULL);";


    /**
     * Method called during creation of the database.
     * Create the table on the database
     *
     * @param database SQLiteDatabase to manage the table
     */
    public static void onCreate(SQLiteDatabase database)
    {
        // msisdn and timestamp are NOT NULL and must be supplied on every insert. _id is filled in
        // by AUTOINCREMENT when it is left out.
        database.execSQL(DATABASE_CREATE);
    }


    /**
     * Method called during upgrade of the database e.g. when you increment the database version.
     * Upgrade the table on the database
     *
     * @param database SQLiteDatabase to manage the table
     * @param oldVersion previous database version
     * @param newVersion new database version
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // Every upgrade discards all stored requests, because the table is dropped and recreated
        // empty. The DROP has to precede onCreate, since CREATE TABLE fails while the table still
        // exists.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}
