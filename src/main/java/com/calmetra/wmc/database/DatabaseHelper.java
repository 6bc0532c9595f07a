package com.calmetra.wmc.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;

import java.io.File;

/**
 * Database helper - handles all tables creation and upgrading
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	// Old database name constants
	private static final String OLD_DATABASE_NAME = "drafts.db";
	private static final String OLD_DATABASE_JOURNAL_NAME = "drafts.db-journal";

	// Database name and version
	private static final String DATABASE_NAME = "application.db";
	private static final String DATABASE_JOURNAL_NAME = "application.db-journal";
	/**
	 * Raising this requires a new case for the previous version at the end of the onUpgrade
	 * switch. Otherwise databases at that version are not touched.
	 */
	private static final int DATABASE_VERSION = 9;

	// Database instance and helper
	private static DatabaseHelper mInstance;
	private static SQLiteDatabase mDatabase;

	/**
	 * Database Helper constructor
	 *
	 * @param context Application context
	 */
	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Database Helper constructor
	 *
	 * @param context       Application context
	 * @param name          Database name
	 * @param factory       Cursor Factory
	 * @param currentVersion Current database version
	 */
	private DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int currentVersion) {
		super(context, name, factory, currentVersion);
	}

	/**
	 * Returns the instance of the Database Helper
	 *
	 * @return DatabaseHelper instance
	 */
	public static synchronized DatabaseHelper getInstance() {
		if (mInstance == null) {
			// Must run before the helper is built, so that opening application.db finds the
			// renamed file rather than creating a new empty one.
			checkDatabaseName(WmcApplication.getContext());
			mInstance = new DatabaseHelper(WmcApplication.getContext());
			// Opening here triggers onCreate or onUpgrade on first access.
			mDatabase = mInstance.getWritableDatabase();
		}

		return mInstance;
	}

	/**
	 * Method executed on database creation
	 *
	 * @param database Database object
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		// Creates every current table. Drafts is not created here, because onUpgrade drops it from
		// version 3 on.
		ChatBackgroundDatabaseTableHelper.onCreate(database);
		TellAFriendDatabaseTableHelper.onCreate(database);
		TellAFriendRequestDatabaseTableHelper.onCreate(database);
		GroupChatMuteNotificationDatabaseTableHelper.onCreate(database);
		StickerLibraryDatabaseTableHelper.onCreate(database);
		RecentRcsContactDatabaseTableHelper.onCreate(database);
		BatchInvitesDatabaseTableHelper.onCreate(database);
		PluginsDatabaseTableHelper.onCreate(database);
	}

	/**
	 * Method executed on database version change
	 *
	 * @param database      Database object
	 * @param oldVersion    Old database version
	 * @param currentVersion Current database version
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int currentVersion) {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, getClass().getSimpleName(), "Upgrading database " + "from version " + oldVersion + " to " + currentVersion);
		// The cases deliberately fall through. Upgrading from version N runs every step from N up
		// to 8. For example, from 6 it upgrades RecentRcsContact, BatchInvites and Plugins. An
		// oldVersion with no case (0 or 9 and above) changes nothing.
		switch (oldVersion) {
			case 1:
				ChatBackgroundDatabaseTableHelper.onUpgrade(database, oldVersion, currentVersion);
			case 2:
				TellAFriendDatabaseTableHelper.onUpgrade(database, oldVersion, currentVersion);
				TellAFriendRequestDatabaseTableHelper.onUpgrade(database, oldVersion, currentVersion);
			case 3:
				DraftsDatabaseTableHelper.onUpgrade(database, oldVersion, currentVersion);
			case 4:
				GroupChatMuteNotificationDatabaseTableHelper.onUpgrade(database, oldVersion, currentVersion);
			case 5:
				StickerLibraryDatabaseTableHelper.onUpgrade(database, oldVersion, currentVersion);
			case 6:
				RecentRcsContactDatabaseTableHelper.onUpgrade(database, oldVersion, currentVersion);
			case 7:
				BatchInvitesDatabaseTableHelper.onUpgrade(database, oldVersion, currentVersion);
			case 8:
				PluginsDatabaseTableHelper.onUpgrade(database, oldVersion, currentVersion);
		}
	}

	/**
	 * Getter of the writable database. It verifies if the database is open,
	 * otherwise tries to open it.
	 *
	 * @return mDatabase Database
	 */
	public SQLiteDatabase getMyWritableDatabase() {
		synchronized (DatabaseHelper.class) {
			// Reopens the connection if finish() or close() closed it.
			if (mDatabase == null || !mDatabase.isOpen()) {
				mDatabase = getWritableDatabase();
			}
			return mDatabase;
		}
	}

	/**
	 * Finishes the database and the Database Helper
	 */
	public static synchronized void finish() {
		if (mDatabase != null && mDatabase.isOpen()) {
			mDatabase.close();
		}
		if (mInstance != null) {
			mInstance.close();
		}
		if (mDatabase != null) {
			mDatabase.close();
			mDatabase = null;
		}
	}

	@Override
	public synchronized void close() {
		super.close();
		// Clearing the singleton makes the next getInstance() build a new helper, including a
		// fresh name check.
		mInstance = null;
	}

	/**
	 * Checks if the database file name has changed and purposes to change it accordingly
	 *
	 * @param context Application context
	 */
	private static void checkDatabaseName(Context context) {
		// Check if the database file exists
		File databaseFile = context.getDatabasePath(OLD_DATABASE_NAME);
		// Runs only when the old file exists. The journal is moved with it so that pending changes
		// stay paired with their database.
		if (databaseFile.exists()) {
			// Rename database file
			File newDatabaseFile = new File(databaseFile.getParentFile(), DATABASE_NAME);
			databaseFile.renameTo(newDatabaseFile);

			// Check if the journal file exists
			File journalFile = context.getDatabasePath(OLD_DATABASE_JOURNAL_NAME);
			if (journalFile.exists()) {
				File newJournalFile = new File(journalFile.getParentFile(), DATABASE_JOURNAL_NAME);
				journalFile.renameTo(newJournalFile);
			}
		}
	}
}
