/*
 * Stores one wallpaper record per chat in the Wallpaper SQLite table, reached through a lazily
 * built singleton that takes its database from the shared DatabaseHelper. Each method that queries
 * or writes the table first checks that the writable database is open. When it is not, the method
 * logs a warning and returns an empty list, null, zero or false instead of touching the table.
 * update, delete and read(String) match rows by chat id, while read(int) matches the _id column.
 * Each row becomes a ChatBackground through cursorToObject, and update falls back to create when
 * no row exists yet for the chat.
 */
package com.calmetra.wmc.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.database.DatabaseHelper;
import com.calmetra.wmc.database.entities.ChatBackground;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to access the chat background (wallpaper) database.
 */

public class ChatBackgroundDatabaseAdapter implements IDatabaseAdapter {

	private final static String TAG = "ChatBackgroundDatabaseAdapter";
	/**
	 * Held until close() clears it, after which getInstance builds a new one.
	 */
	private static ChatBackgroundDatabaseAdapter mAdapterInstance = null;
	private final Context mContext;

	// Database fields
	private final DatabaseHelper databaseHelper;
	private String[] allColumns = { "_id", "chat_id", "filename" };

	/**
	 * Private, so instances come only from getInstance; the database handle comes from the
	 * DatabaseHelper singleton rather than from the context.
	 */
	private ChatBackgroundDatabaseAdapter(Context context) {
		mContext = context;
		databaseHelper = DatabaseHelper.getInstance();
	}

	/**
	 * Singleton get instance
	 * 
	 * @return instance
	 */
	public static ChatBackgroundDatabaseAdapter getInstance() {
		// Built on first use, or again after close() has reset the field to null.
		if (mAdapterInstance == null) {
			mAdapterInstance = new ChatBackgroundDatabaseAdapter(WmcApplication.getContext());
		}
		return mAdapterInstance;
	}

	public void close() {
		// Closes the handle obtained from the shared helper, then drops the singleton so a later
		// getInstance builds a fresh adapter.
		SQLiteDatabase database = databaseHelper.getMyWritableDatabase();
		database.close();
		mAdapterInstance = null;
	}

	/**
	 * Method to read all the chat wallpapers
	 */
	public synchronized List<?> readAll() throws IllegalStateException {
		SQLiteDatabase database = databaseHelper.getMyWritableDatabase();
		List<ChatBackground> chatWallpapersList = new ArrayList<ChatBackground>();
		String selectQuery = "SELECT  * FROM Wallpaper";

		// A closed database yields an empty list rather than an exception.
		if (database.isOpen()) {

			Cursor cursor = database.rawQuery(selectQuery, null);

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				if (cursor.getCount() > 0) {
					// Each row is converted by cursorToObject while the cursor points at it; on an
					// empty table moveToFirst returns false and the loop is skipped.
					do {
						ChatBackground chatWallpaper = (ChatBackground) cursorToObject(cursor);
						chatWallpapersList.add(chatWallpaper);
					} while (cursor.moveToNext());
				}
			}
			// Released only after every row has been copied into a ChatBackground.
			cursor.close();
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "readAll() - database cursor closed");
		} else {
			ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "readAll() - attempted to read while the database is closed");
		}

		return chatWallpapersList;
	}

	@Override
	public synchronized void create(Object chatWallpaperObject) throws IllegalStateException {
		SQLiteDatabase database = databaseHelper.getMyWritableDatabase();
		// The argument must be a ChatBackground, or the cast throws ClassCastException before
		// anything is written.
		ChatBackground chatWallpaper = (ChatBackground) chatWallpaperObject;
		final String p_sql = "INSERT INTO Wallpaper('chat_id', 'has_wallpaper', 'filename')  VALUES (?,?,?)";

		// The log text is built before the insert, so a null chat id throws
		// NullPointerException here and no row is written.
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "create() | SQL Statement: " + p_sql + " | Arguments: "
				+ chatWallpaper.getChatId().toString() + " " + ((chatWallpaper.hasWallpaper()) ? 1 : 0) + " "
				+ String.valueOf(chatWallpaper.getFilename()));

		if (database.isOpen()) {
			// Binds the chat id as text, the wallpaper flag as 1 or 0, and the filename prefixed
			// with an empty string, so a null filename is stored as the text null rather than SQL
			// NULL.
			database.execSQL(
					p_sql,
					new Object[] { chatWallpaper.getChatId().toString(),
							(chatWallpaper.hasWallpaper() ? 1 : 0),
							new String("" + chatWallpaper.getFilename()) });

			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "create() - database cursor closed");
		} else {
			ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "create() - attempted to write while the database is closed");
		}
	}

	/**
	 * Method to read a chat wallpaper with the given id
	 * 
	 * @param id
	 *            the chat wallpaper id
	 * @return the chat wallpaper with the given id
	 * @throws IllegalStateException
	 */
	public synchronized Object read(int id) throws IllegalStateException {
		SQLiteDatabase database = databaseHelper.getMyWritableDatabase();
		ChatBackground chatWallpaper = null;
		String p_query = "SELECT * FROM Wallpaper WHERE _id = ?";

		if (database.isOpen()) {
			// The int id is bound as its decimal text, e.g. 7 becomes "7", since rawQuery takes
			// only string arguments.
			Cursor cursor = database.rawQuery(p_query, new String[] { new String("" + id) });
			cursor.moveToFirst();

			// No match leaves the result null.
			if (cursor.getCount() > 0) {
				chatWallpaper = (ChatBackground) cursorToObject(cursor);
			}
			cursor.close();
		} else {
			ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "read() - attempted to read while the database is closed");
			ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "read() - id: " + id);
		}
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "read() - database cursor closed");

		return chatWallpaper;
	}

	/**
	 * Method to read a chat wallpaper with the given chat id
	 * 
	 * @param chatId
	 * @return the chat wallpaper with the given chat id
	 * @throws IllegalStateException
	 */
	public synchronized Object read(String chatId) throws IllegalStateException {
		SQLiteDatabase database = databaseHelper.getMyWritableDatabase();
		ChatBackground chatWallpaper = null;
		String p_query = "SELECT * FROM Wallpaper WHERE chat_id = ?";

		if (database.isOpen()) {
			// A chat id matching several rows returns just the first; no match returns null.
			Cursor cursor = database.rawQuery(p_query, new String[] { chatId });
			cursor.moveToFirst();

			if (cursor.getCount() > 0) {
				chatWallpaper = (ChatBackground) cursorToObject(cursor);
			}
			cursor.close();
		} else {
			ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "read() - attempted to read while the database is closed");
			ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "read() - chatId: " + chatId);
		}

		return chatWallpaper;
	}

	@Override
	public synchronized void update(Object obj) throws IllegalStateException {
		ChatBackground chatWallpaper = (ChatBackground) obj;

		SQLiteDatabase database = databaseHelper.getMyWritableDatabase();
		if (database.isOpen()) {
			ContentValues values = new ContentValues();
			values.put("chat_id", chatWallpaper.getChatId().toString());
			values.put("has_wallpaper", ((chatWallpaper.hasWallpaper()) ? 1 : 0));
			values.put("filename", new String("" + chatWallpaper.getFilename()));
			// Rows are matched on chat_id, so the stored chat id keeps its value; count is the
			// number of rows changed.
			int count = database.update("Wallpaper", values, "chat_id = ?",
					new String[] { chatWallpaper.getChatId().toString() });
			// No row exists for this chat, so the record is inserted instead; create locks on this
			// same adapter, and Java lets the thread re-enter the lock it already holds.
			if (count == 0) {
				create(chatWallpaper);
			}
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "update() | Arguments: " + chatWallpaper.getChatId().toString()
					+ " " + ((!chatWallpaper.hasWallpaper()) ? 0 : 1) + " "
					+ String.valueOf(chatWallpaper.getFilename()));
		} else {
			ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "update() - attempted to write while the database is closed");
		}
	}

	/**
	 * Method to delete the chat wallpaper
	 * 
	 * @param obj
	 *            the chat wallpaper to be deleted
	 */
	@Override
	public synchronized boolean delete(Object obj) throws IllegalStateException {
		// Delegates to the String overload, so rows are matched by chat id, not by _id.
		ChatBackground chatWallpaper = (ChatBackground) obj;
		return delete(chatWallpaper.getChatId());
	}

	/**
	 * Method to delete the chat wallpaper
	 * 
	 * @param chatId
	 *            the chat identifier
	 * @throws IllegalStateException
	 */
	public synchronized boolean delete(String chatId) throws IllegalStateException {
		boolean deleted = false;
		SQLiteDatabase database = databaseHelper.getMyWritableDatabase();
		int nrows = 0;

		if (database.isOpen()) {
			nrows = database.delete("Wallpaper", "chat_id = ?", new String[] { chatId });
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "delete() | Arguments: " + chatId);
			// True only when exactly one row was removed; no match, or two rows sharing the chat
			// id, both report false even though rows may have been deleted.
			if (nrows == 1) {
				deleted = true;
			}
		} else {
			ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "delete() - attempted to write while the database is closed");
			ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "delete() - chatId: " + chatId);
		}

		return deleted;
	}

	/**
	 * Method to get the number of chat wallpapers
	 * 
	 * @return the number of chat wallpapers
	 * @throws IllegalStateException
	 */
	public synchronized int count() throws IllegalStateException {
		SQLiteDatabase database = databaseHelper.getMyWritableDatabase();
		String countQuery = null;
		int chatCount = 0;

		if (database.isOpen()) {
			// Counts by fetching every row and reading the cursor's row count rather than using
			// SQL COUNT.
			countQuery = "SELECT * FROM Wallpaper";
			Cursor cursor = database.rawQuery(countQuery, null);

			chatCount = cursor.getCount();
			cursor.close();
		} else {
			ReportManagerAPI.log(LogLevel.LL_WARN, TAG,
					"count() - attempted to access to a closed database");
		}

		return chatCount;
	}

	/**
	 * Method to remove all chat wallpapers
	 * 
	 * @return the number of rows deleted
	 * @throws IllegalStateException
	 */
	public synchronized int deleteAll() throws IllegalStateException {
		SQLiteDatabase database = databaseHelper.getMyWritableDatabase();
		int nrows = 0;

		if (database.isOpen()) {
			// The where clause 1 matches every row, and with a non-null clause
			// SQLiteDatabase.delete returns how many rows it removed.
			nrows = database.delete("Wallpaper", "1", null);
		} else {
			ReportManagerAPI.log(LogLevel.LL_WARN, TAG,
					"deleteAll() - attempted to access to a closed database");
		}

		return nrows;
	}

	/**
	 * Reads positions 1 to 3 of a SELECT * row as chat id, wallpaper flag and filename, relying on
	 * the table's column order.
	 */
	@Override
	public Object cursorToObject(Cursor dbCursor) {
		// index 0 is id column
		final String chatId = dbCursor.getString(1);
		// Any nonzero stored flag reads as true, e.g. 1 or 2 gives true and 0 gives false.
		final boolean hasWallpaper = (dbCursor.getInt(2) == 0) ? false : true;
		final String filePath = dbCursor.getString(3);
		return new ChatBackground(chatId, hasWallpaper, filePath);
	}
}
