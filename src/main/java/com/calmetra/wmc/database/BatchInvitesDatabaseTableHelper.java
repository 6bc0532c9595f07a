package com.calmetra.wmc.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Database helper of the Batch invites table
 */
public class BatchInvitesDatabaseTableHelper {

	/**
	 * Database table name
	 */
	public static final String TABLE_NAME = "BatchInvites";

	// External field names, used to deal with the content provider's cursor
	public static final String ID = "_id"; // COLUMN 0
	/**
	 * The COLUMN indexes assume cursors project all columns in the order of DATABASE_CREATE.
	 * Reordering the statement shifts them.
	 */
	public static final String MSISDN = "msisdn"; // COLUMN 1
	public static final String STATE = "state"; // COLUMN 2
	public static final String TIMESTAMP = "timestamp";// COLUMN 3

	/**
	 * _id is AUTOINCREMENT, so ids of deleted rows are not reused. Every other column rejects null
	 * inserts.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME + "( "
			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ MSISDN + " TEXT NOT NULL, "
			+ STATE + " INTEGER NOT NULL,"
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
		// Drops the table and recreates it empty, so all stored invites are lost on upgrade. The
		// version arguments are ignored.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
}
