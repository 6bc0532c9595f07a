package com.calmetra.wmc.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * SQLite database helper for recent RCS contacts
 */
public class RecentRcsContactDatabaseTableHelper {

	/**
	 * Database table name
	 */
	public static final String TABLE_NAME = "RecentRcsContact";

	// External field names, used to deal with the content provider's cursor
	public static final String ID = "_id"; // COLUMN 0
	/**
	 * The COLUMN indexes assume cursors project all columns in the order of DATABASE_CREATE.
	 */
	public static final String MSISDN = "msisdn"; // COLUMN 1
	public static final String TIMESTAMP = "timestamp"; // COLUMN 2

	/**
	 * MSISDN carries no UNIQUE constraint, so the same contact can be stored more than once.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME + "( "
			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ MSISDN + " TEXT NOT NULL, "
			+ TIMESTAMP + " INTEGER NOT NULL);";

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
	 * @param database      SQL database object
	 * @param oldVersion    Old database version
	 * @param currentVersion Current database version
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int currentVersion) {
		// Recreates the table empty, so the recent contact list is cleared on upgrade.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
}
