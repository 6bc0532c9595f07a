/*
 * Keeps a wallpaper record for each chat id, made of a has-wallpaper flag and a file name, in the
 * Wallpaper table through a lazily created singleton over the shared ApplicationDbHelper. update
 * rewrites the row for a chat and inserts one through create when none exists. read returns the
 * record or null, and delete and deleteAll remove rows. close shuts the database handle and drops
 * the singleton. Every other method that touches the database checks that the handle is open first
 * and only logs a warning otherwise.
 */
package com.calmetra.wmc.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.database.ApplicationDbHelper;
import com.calmetra.wmc.database.entities.ChatWallpaper;

public class ChatBackgroundDatabaseAdapter {

	private static volatile ChatBackgroundDatabaseAdapter instance = null;

	private final ApplicationDbHelper database;

	private ChatBackgroundDatabaseAdapter() {
		database = ApplicationDbHelper.getInstance();
	}

	public static ChatBackgroundDatabaseAdapter getInstance() {
		if (instance == null) {
			synchronized (ChatBackgroundDatabaseAdapter.class) {
				if (instance == null) {
					instance = new ChatBackgroundDatabaseAdapter();
				}
			}
		}
		return instance;
	}

	/**
	 * Clearing instance makes the next getInstance construct a new adapter. Any database method
	 * reached while the handle is closed only logs a warning and does nothing.
	 */
	public void close() {
		SQLiteDatabase db = database.getMyWritableDatabase();
		db.close();
		instance = null;
	}

	public synchronized void create(Object obj) {
		SQLiteDatabase db = database.getMyWritableDatabase();
		ChatWallpaper chatWallpaper = (ChatWallpaper) obj;

		final String statement = "INSERT INTO Wallpaper('chat_id', 'has_wallpaper', 'filename')  VALUES (?,?,?)";

		Logger.debug("ChatBackgroundDatabaseAdapter", "create() | SQL Statement: " + statement
			+ " | Arguments: " + chatWallpaper.getChatId() + " " + (chatWallpaper.hasWallpaper() ? 1 : 0) + " "
			+ chatWallpaper.getFilename());

		if (db.isOpen()) {
			// has_wallpaper is stored as 1 or 0; cursorToObject treats any non-zero value as true.
			db.execSQL(statement, new Object[] {
				chatWallpaper.getChatId(),
				chatWallpaper.hasWallpaper() ? 1 : 0,
				chatWallpaper.getFilename()
			});
			Logger.debug("ChatBackgroundDatabaseAdapter", "create() - database cursor closed");
		} else {
			Logger.warn("ChatBackgroundDatabaseAdapter", "create() - attempted to write while the database is closed");
		}
	}

	public synchronized Object read(String chatId) {
		SQLiteDatabase db = database.getMyWritableDatabase();
		ChatWallpaper chatWallpaper = null;
		if (db.isOpen()) {
			String statement = "SELECT * FROM Wallpaper WHERE chat_id = ?";
			Cursor cursor = db.rawQuery(statement, new String[] {
				chatId
			});

			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				chatWallpaper = (ChatWallpaper) cursorToObject(cursor);
			}
			cursor.close();
		} else {
			Logger.warn("ChatBackgroundDatabaseAdapter", "read() - attempted to read while the database is closed");
			Logger.warn("ChatBackgroundDatabaseAdapter", "read() - chatId: " + chatId);
		}

		return chatWallpaper;
	}

	public synchronized void update(Object obj) {
		ChatWallpaper chatWallpaper = (ChatWallpaper) obj;
		SQLiteDatabase db = database.getMyWritableDatabase();
		if (db.isOpen()) {
			ContentValues updatedCV = new ContentValues();
			updatedCV.put("chat_id", chatWallpaper.getChatId());
			updatedCV.put("has_wallpaper", chatWallpaper.hasWallpaper() ? 1 : 0);
			updatedCV.put("filename", chatWallpaper.getFilename());

			// A count of 0 means no row exists for this chat, so the insert below makes update an
			// upsert; when rows do match, every row with the chat id is overwritten.
			int updatedEntries = db.update("Wallpaper", updatedCV, "chat_id = ?", new String[] {
				chatWallpaper.getChatId()
			});

			// No existing row for this chat, insert it instead
			if (updatedEntries == 0) {
				create(chatWallpaper);
			}

			Logger.debug("ChatBackgroundDatabaseAdapter", "update() | Arguments: " +
				chatWallpaper.getChatId() + " " + (chatWallpaper.hasWallpaper() ? 1 : 0)
				+ " " + chatWallpaper.getFilename());
		} else {
			Logger.warn("ChatBackgroundDatabaseAdapter", "update() - attempted to write while the database is closed");
		}
	}

	public synchronized boolean delete(String chatId) {
		SQLiteDatabase db = database.getMyWritableDatabase();
		boolean result = false;
		if (db.isOpen()) {
			int rows = db.delete("Wallpaper", "chat_id = ?", new String[] {
				chatId
			});

			Logger.debug("ChatBackgroundDatabaseAdapter", "delete() | Arguments: " + chatId);

			// Returns true only when exactly one row was removed. No match gives false, and so do
			// several rows for one chat id, even though those rows were deleted.
			if (rows == 1) {
				result = true;
			}
		} else {
			Logger.warn("ChatBackgroundDatabaseAdapter", "delete() - attempted to write while the database is closed");
			Logger.warn("ChatBackgroundDatabaseAdapter", "delete() - chatId: " + chatId);
		}
		return result;
	}

	public synchronized int deleteAll() {
		SQLiteDatabase db = database.getMyWritableDatabase();
		int result = 0;
		if (db.isOpen()) {
			// A where clause of "1" matches every row and makes delete return the number of rows
			// removed.
			result = db.delete("Wallpaper", "1", null);
		} else {
			Logger.warn("ChatBackgroundDatabaseAdapter", "deleteAll() - attempted to access to a closed database");
		}
		return result;
	}

	public Object cursorToObject(Cursor cursor) {
		// Column 0 is skipped, so this expects SELECT * to put chat_id, has_wallpaper and filename
		// in columns 1 to 3.
		String chatId = cursor.getString(1);
		boolean hasWallpaper = cursor.getInt(2) != 0;
		String filename = cursor.getString(3);

		return new ChatWallpaper(chatId, hasWallpaper, filename);
	}
}
