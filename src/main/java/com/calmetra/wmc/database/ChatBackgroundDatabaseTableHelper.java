package com.calmetra.wmc.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * SQLite database table helper for the wallpaper
 */
public class ChatBackgroundDatabaseTableHelper {

	/**
	 * Database table name
	 */
	public static final String TABLE_NAME = "Wallpaper";

	// External field names, used to deal with the content provider's cursor
	public static final String ID = "_id"; // COLUMN 0
	/**
	 * The COLUMN indexes assume cursors project all columns in the order of DATABASE_CREATE.
	 */
	public static final String CHAT_ID = "chat_id"; // COLUMN 1
	public static final String HAS_WALLPAPER = "has_wallpaper"; // COLUMN 2
	public static final String FILENAME = "filename"; // COLUMN 3

	/**
	 * HAS_WALLPAPER is an INTEGER flag. FILENAME is NOT NULL, so a row without a wallpaper still
	 * needs some filename value.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME + "( "
			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ CHAT_ID + " TEXT NOT NULL, "
			+ HAS_WALLPAPER + " INTEGER NOT NULL, "
			+ FILENAME + " TEXT NOT NULL);";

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
		// Recreates the table empty, so all chat wallpaper settings are lost. The version
		// arguments are ignored.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
}
