/*
 * Stores an integer state with a timestamp for each msisdn in the BatchInvites table, through a
 * lazily created singleton over the shared ApplicationDbHelper. update overwrites the row that
 * matches the msisdn and falls back to create when none exists. read fetches one state by msisdn,
 * and readAllFailed collects the rows whose state is 4. Methods that touch the database are
 * synchronized on the singleton and only log a warning when the handle is closed.
 */
package com.calmetra.wmc.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.database.ApplicationDbHelper;
import com.calmetra.wmc.database.entities.MsisdnState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BatchInvitesDatabaseAdapter {

	private static volatile BatchInvitesDatabaseAdapter instance = null;

	private final ApplicationDbHelper database;

	private BatchInvitesDatabaseAdapter() {
		database = ApplicationDbHelper.getInstance();
	}

	public static BatchInvitesDatabaseAdapter getInstance() {
		if (instance == null) {
			synchronized (BatchInvitesDatabaseAdapter.class) {
				if (instance == null) {
					instance = new BatchInvitesDatabaseAdapter();
				}
			}
		}
		return instance;
	}

	public synchronized void create(Object obj) {
		SQLiteDatabase db = database.getMyWritableDatabase();
		MsisdnState state = (MsisdnState) obj;
		// With execSQL no row id comes back, so a failed insert surfaces as an SQLException
		// instead of a return value.
		final String statement = "INSERT INTO BatchInvites('msisdn', 'state', 'timestamp')  VALUES (?,?,?)";

		Logger.debug("BatchInvitesDatabaseAdapter", "create() | SQL Statement: " + statement + " | Arguments: " + state.getMsisdn() + " " + state.getState() + " "
			+ state.getTimestamp().getTime());

		if (db.isOpen()) {
			// The Date is stored as epoch milliseconds; cursorToObject turns it back into a Date.
			db.execSQL(statement, new Object[] {
				state.getMsisdn(), state.getState(), state.getTimestamp().getTime()
			});
			Logger.debug("BatchInvitesDatabaseAdapter", "create() - database cursor closed");
		} else {
			Logger.warn("BatchInvitesDatabaseAdapter", "create() - attempted to write while the database is closed");
		}
	}

	public synchronized void update(Object obj) {
		MsisdnState state = (MsisdnState) obj;
		SQLiteDatabase db = database.getMyWritableDatabase();
		if (db.isOpen()) {
			ContentValues updatedCV = new ContentValues();
			updatedCV.put("msisdn", state.getMsisdn());
			updatedCV.put("state", state.getState());
			updatedCV.put("timestamp", state.getTimestamp().getTime());

			int updatedEntries = db.update("BatchInvites", updatedCV, "msisdn = ?",
				new String[] {state.getMsisdn()});
			// No existing row for this msisdn, insert it instead
			if (updatedEntries == 0) {
				// create is also synchronized on this instance; Java monitors are reentrant, so
				// calling it while already holding the lock does not block.
				create(state);
			}

			Logger.debug("BatchInvitesDatabaseAdapter",
				"update() | Arguments: " + state.getMsisdn() + ", " + state.getState() + ", " + state.getTimestamp().getTime());
		} else {
			Logger.warn("BatchInvitesDatabaseAdapter", "update() - attempted to write while the database is closed");
		}
	}

	public Object cursorToObject(Cursor cursor) {
		// Column 0 is skipped, so this expects SELECT * to put msisdn, state and timestamp in
		// columns 1 to 3.
		String msisdn = cursor.getString(1);
		int state = cursor.getInt(2);
		Date expirationDate = new Date(cursor.getLong(3));

		return new MsisdnState(msisdn, state, expirationDate);
	}

	public synchronized Object read(String key) {
		SQLiteDatabase db = database.getMyWritableDatabase();
		MsisdnState state = null;
		if (db.isOpen()) {
			String statement = "SELECT * FROM BatchInvites WHERE msisdn = ?";
			Cursor cursor = db.rawQuery(statement, new String[] {
				key
			});

			// getCount decides whether a row exists; when several rows share the msisdn, only the
			// first one returned is used.
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				state = (MsisdnState) cursorToObject(cursor);
			}
			cursor.close();
		} else {
			Logger.warn("BatchInvitesDatabaseAdapter", "read() - attempted to read while the database is closed");
			Logger.warn("BatchInvitesDatabaseAdapter", "read() - msisdn: " + key);
		}

		return state;
	}

	public synchronized List<MsisdnState> readAllFailed() {
		SQLiteDatabase db = database.getMyWritableDatabase();
		List<MsisdnState> perms = new ArrayList<MsisdnState>();
		if (db.isOpen()) {
			// Matches the literal state value 4. No match returns an empty list, never null.
			Cursor cursor = db.rawQuery("SELECT  * FROM BatchInvites WHERE state = 4", null);
			if (cursor.moveToFirst() && cursor.getCount() > 0) {
				do {
					MsisdnState state = (MsisdnState) cursorToObject(cursor);
					perms.add(state);
				} while (cursor.moveToNext());
			}
			cursor.close();

			Logger.debug("BatchInvitesDatabaseAdapter", "readAllFailed() - database cursor closed");
		} else {
			Logger.warn("BatchInvitesDatabaseAdapter", "readAllFailed() - attempted to read while the database is closed");
		}

		return perms;
	}
}
