package com.calmetra.wmc.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * SQLite database table helper for the StickerLibrary
 */
public class StickerLibraryDatabaseTableHelper {

	/**
	 * Database table name
	 */
	public static final String TABLE_NAME = "StickerLibrary";

	// External field names, used to deal with the content provider's cursor
	public static final String ID = "_id"; // COLUMN 0
	/**
	 * Stored in a column named "tab_order", not "order", which is an SQL keyword.
	 */
	public static final String ORDER = "tab_order"; // COLUMN 1
	public static final String DOWNLOADED = "downloaded"; // COLUMN 2
	public static final String PREVIEW_VERSION = "preview_version"; // COLUMN 3
	public static final String STICKER_VERSION = "sticker_version"; // COLUMN 4

	/**
	 * _id is a caller-supplied TEXT key, not AUTOINCREMENT. The two version columns may be null.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME + "( "
			+ ID + " TEXT PRIMARY KEY NOT NULL, "
			+ ORDER + " INTEGER NOT NULL, "
			+ DOWNLOADED + " INTEGER NOT NULL, "
			+ PREVIEW_VERSION + " TEXT, "
			+ STICKER_VERSION + " TEXT);";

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
		// Recreates the table empty, so download state and versions of every sticker library are
		// lost on upgrade.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
}
