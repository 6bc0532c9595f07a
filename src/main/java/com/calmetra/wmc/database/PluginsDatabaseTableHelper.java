package com.calmetra.wmc.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * SQLite database table helper for the plugins
 */
public class PluginsDatabaseTableHelper {

	/**
	 * Database table name
	 */
	public static final String TABLE_NAME = "Plugins";

	// External field names, used to deal with the content provider's cursor
	public static final String ID = "_id"; // COLUMN 0
	/**
	 * The COLUMN indexes assume cursors project all columns in the order of DATABASE_CREATE.
	 */
	public static final String MIME_TYPE = "mime_type"; // COLUMN 1
	public static final String IS_NEW = "is_new"; // COLUMN 2

	/**
	 * IS_NEW is an INTEGER flag. Both data columns reject null.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME + "( "
			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ MIME_TYPE + " TEXT NOT NULL, "
			+ IS_NEW + " INTEGER NOT NULL);";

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
		// Recreates the table empty, so all plugin entries and their new flags are lost on
		// upgrade.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
}
