package com.calmetra.wmc.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * SQLite database table helper for GC Mute Notifications
 */
public class GroupChatMuteNotificationDatabaseTableHelper {

	/**
	 * Database table name
	 */
	public static final String TABLE_NAME = "GCMuteNotification";

	// External field names, used to deal with the content provider's cursor
	public static final String ID = "_id"; // COLUMN 0
	/**
	 * The COLUMN indexes assume cursors project all columns in the order of DATABASE_CREATE.
	 */
	public static final String PEER = "peer"; // COLUMN 1
	public static final String TIMESTAMP = "timestamp"; // COLUMN 2
	public static final String MUTE_DURATION = "mute_duration"; // COLUMN 3

	/**
	 * Each row stores a mute start TIMESTAMP and a MUTE_DURATION, both INTEGER and required.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME + "( "
			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ PEER + " TEXT NOT NULL, "
			+ TIMESTAMP + " INTEGER NOT NULL, "
			+ MUTE_DURATION + " INTEGER NOT NULL);";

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
		// Recreates the table empty, so every group chat mute is lost on upgrade. The version
		// arguments are ignored.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
}
