package com.calmetra.wmc.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Helper for the "TellAFriend" table on the database
 */
public class TellAFriendDatabaseTableHelper
{		
    /**
     * Table name
     */
    public static final String TABLE_NAME = "TellAFriend";

    /**
     * ID identifier
     */
    public static final String ID = "_id";
    
    /**
     * MSISDN identifier
     */
    public static final String MSISDN = "msisdn";
    
    /**
     * RECOGNIZED identifier
     */
    public static final String RECOGNIZED = "recognized";
    
    /**
     * INVITED identifier
     */
    public static final String INVITED = "invited";
    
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
			+ RECOGNIZED + " INTEGER NOT NULL,"
			+ INVITED + " INTEGER NOT NULL,"
			+ TIMESTAMP + " INTEGER NOT NULL);";
    
    
    /**
     * Method called during creation of the database.
     * Create the table on the database
     * 
     * @param database SQLiteDatabase to manage the table
     */
	public static void onCreate(SQLiteDatabase database) 
	{
		// Every column except _id is NOT NULL, so each insert must supply msisdn, recognized,
		// invited and timestamp. _id is filled in by AUTOINCREMENT.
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
		// Any upgrade, whatever oldVersion and newVersion are, drops the table and recreates it
		// empty, so all stored rows are lost. The DROP must run first because DATABASE_CREATE has
		// no IF NOT EXISTS and would fail on an existing table.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
}
