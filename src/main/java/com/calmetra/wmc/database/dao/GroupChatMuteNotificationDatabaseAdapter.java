/*
 * Keeps per-peer mute settings for group chats in the GCMuteNotification table, each row holding a
 * peer, a timestamp and a mute duration. A lazily built singleton uses the database handle from
 * the shared DatabaseHelper. Each method that touches the table first checks that the database is
 * open, and when it is not, logs a warning and returns null, zero or false. Rows are keyed by
 * peer: update rewrites a peer's row and calls create when none matched, and read(String) and
 * delete(String) look rows up the same way. cursorToObject turns a row into a
 * GroupChatMuteNotification.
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
import com.calmetra.wmc.database.entities.GroupChatMuteNotification;

import java.util.List;

/**
 * Class to access the Group Chat mute notification settings database.
 * 
 */

public class GroupChatMuteNotificationDatabaseAdapter implements IDatabaseAdapter {

	private final static String TAG = "GroupChatMuteNotificationDatabaseAdapter";
	/**
	 * Built on the first getInstance call and kept from then on.
	 */
	private static GroupChatMuteNotificationDatabaseAdapter mAdapterInstance = null;

	// Database fields
	private final DatabaseHelper mDatabaseHelper;

	/**
	 * Takes the database from the DatabaseHelper singleton; the context argument is not kept.
	 */
	private GroupChatMuteNotificationDatabaseAdapter(Context context) {
		mDatabaseHelper = DatabaseHelper.getInstance();
	}

	/**
	 * Singleton get instance
	 * 
	 * @return instance
	 */
	public static GroupChatMuteNotificationDatabaseAdapter getInstance() {
		if (mAdapterInstance == null) {
			mAdapterInstance = new GroupChatMuteNotificationDatabaseAdapter(WmcApplication.getContext());
		}
		return mAdapterInstance;
	}

	@Override
	public void create(Object obj) {
		SQLiteDatabase database = mDatabaseHelper.getMyWritableDatabase();
		// The argument must be a GroupChatMuteNotification, or the cast throws ClassCastException
		// before any write.
		GroupChatMuteNotification muteNotification = (GroupChatMuteNotification) obj;
		final String p_sql = "INSERT INTO GCMuteNotification('peer', 'timestamp', 'mute_duration')"
				+ "  VALUES (?,?,?)";

		// Logged before the open check, so the statement and its arguments appear in the log even
		// when the insert is then skipped.
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "create() | SQL Statement: " + p_sql + " | Arguments: "
				+ muteNotification.getPeer() + " "
				+ muteNotification.getTimestamp() + " "
				+ muteNotification.getMuteDuration());

		if (database.isOpen()) {
			// The three values bind in column order: peer, timestamp, mute duration.
			database.execSQL(p_sql, new Object[] { muteNotification.getPeer(), muteNotification.getTimestamp(),
					muteNotification.getMuteDuration() });
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "create() - database cursor closed");
		} else {
			ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "create() - attempted to write while the database is closed");
		}
	}

	@Override
	public List<?> readAll() {
		return null;
	}

	@Override
	public void update(Object obj) {
		GroupChatMuteNotification muteNotification = (GroupChatMuteNotification) obj;
		
		SQLiteDatabase database = mDatabaseHelper.getMyWritableDatabase();
		if (database.isOpen()) {
			ContentValues values = new ContentValues();
			values.put("peer", muteNotification.getPeer());
			values.put("timestamp", muteNotification.getTimestamp());
			values.put("mute_duration", muteNotification.getMuteDuration());
			// The peer's row is rewritten in place, with peer set to the same value it was matched
			// on.
			int count = database.update("GCMuteNotification", values, "peer = ?",
					new String[] { muteNotification.getPeer() });
			// No row for this peer yet, so it is inserted with the same three values.
			if (count == 0) {
				create(muteNotification);
			}
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "update() | Arguments: " + muteNotification.getPeer() + " "
					+ muteNotification.getTimestamp() + " "
					+ muteNotification.getMuteDuration());
		} else {
			ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "update() - attempted to write while the database is closed");
		}
	}

	@Override
	public boolean delete(Object obj) {
		GroupChatMuteNotification muteNotification = (GroupChatMuteNotification) obj;

		// Deletes by peer through the String overload.
		return delete(muteNotification.getPeer());
	}

	@Override
	public Object read(int id) {
		return null;
	}

	@Override
	public int count() {
		SQLiteDatabase database = mDatabaseHelper.getMyWritableDatabase();
		String countQuery = null;
		int count = 0;

		if (database.isOpen()) {
			// Counts by fetching every row and reading the cursor's size instead of using SQL
			// COUNT.
			countQuery = "SELECT * FROM GCMuteNotification";
			Cursor cursor = database.rawQuery(countQuery, null);

			count = cursor.getCount();
			cursor.close();
		} else {
			ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "count() - attempted to access to a closed database");
		}

		return count;
	}

	@Override
	public int deleteAll() {
		SQLiteDatabase database = mDatabaseHelper.getMyWritableDatabase();
		int nRows = 0;

		if (database.isOpen()) {
			// The where clause 1 matches all rows, and with a non-null clause delete returns how
			// many were removed.
			nRows = database.delete("GCMuteNotification", "1", null);
		} else {
			ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "deleteAll() - attempted to access to a closed database");
		}

		return nRows;
	}

	/**
	 * Reads positions 1 to 3 as peer, timestamp and mute duration, skipping column 0 and relying
	 * on the column order of SELECT *.
	 */
	@Override
	public GroupChatMuteNotification cursorToObject(Cursor dbCursor) {
		final String peer = dbCursor.getString(1);
		final long timestamp = dbCursor.getLong(2);
		final long muteDuration = dbCursor.getLong(3);
		return new GroupChatMuteNotification(peer, timestamp, muteDuration);
	}

	/**
	 * Method to read the mute notification of the given peer
	 * 
	 * @param peer
	 *            the group chat peer
	 * @return the mute notification of the given peer
	 * @throws IllegalStateException
	 */
	public synchronized GroupChatMuteNotification read(String peer) throws IllegalStateException {
		SQLiteDatabase database = mDatabaseHelper.getMyWritableDatabase();
		GroupChatMuteNotification muteNotification = null;
		String query = "SELECT * FROM GCMuteNotification WHERE peer = ?";

		if (database.isOpen()) {
			Cursor cursor = null;
			// The finally block closes the cursor whether the lookup succeeds or throws.
			try {
				cursor = database.rawQuery(query, new String[] { peer });
				cursor.moveToFirst();
				// Several rows for one peer yield only the first; no rows leave the result null.
				if (cursor.getCount() > 0) {
					muteNotification = (GroupChatMuteNotification) cursorToObject(cursor);
				}
			} catch (Exception e) {
				ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "read() - attempted to read while the cursor is closed - peer: "
						+ peer);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else {
			ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "read() - attempted to read while the database is closed");
			ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "read() - peer: " + peer);
		}

		return muteNotification;
	}

	/**
	 * Method to delete the mute notification of the given peer
	 * 
	 * @param peer
	 *            the group chat peer
	 * @throws IllegalStateException
	 */
	public synchronized boolean delete(String peer) throws IllegalStateException {
		boolean deleted = false;
		SQLiteDatabase database = mDatabaseHelper.getMyWritableDatabase();
		int nRows = 0;
		if (database.isOpen()) {
			nRows = database.delete("GCMuteNotification", "peer = ?", new String[] { peer });
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "delete() | Arguments: " + peer);
			// True only when exactly one row was removed; no match, or several rows for the same
			// peer, both report false.
			if (nRows == 1) {
				deleted = true;
			}
		} else {
			ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "delete() - attempted to write while the database is closed");
			ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "delete() - peer: " + peer);
		}
		return deleted;
	}
}
