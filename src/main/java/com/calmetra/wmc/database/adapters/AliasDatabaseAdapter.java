/*
 * Persists alias strings keyed by normalized phone number in the AliasData table, through a lazily
 * created singleton that reaches the database via the shared ApplicationDbHelper. Writes go
 * through create, or through update, which falls back to create when no row matches the number.
 * Reads build NumberAlias objects with cursorToObject. Each method first checks that the database
 * handle is open; when it is closed, the method only logs and gives no write, an empty list or
 * null, never an exception.
 */
package com.calmetra.wmc.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.database.ApplicationDbHelper;
import com.calmetra.wmc.database.entities.NumberAlias;

import java.util.ArrayList;
import java.util.List;

public class AliasDatabaseAdapter {

	private static final String TAG = "AliasDatabaseAdapter";

	/**
	 * Volatile so that a thread reading it outside the lock in getInstance sees a fully
	 * constructed adapter; the second null check inside the lock keeps two racing threads from
	 * both constructing one.
	 */
	private static volatile AliasDatabaseAdapter instance = null;

	private final ApplicationDbHelper database;

	private AliasDatabaseAdapter() {
		database = ApplicationDbHelper.getInstance();
	}

	public static AliasDatabaseAdapter getInstance() {
		if (instance == null) {
			synchronized (AliasDatabaseAdapter.class) {
				if (instance == null) {
					instance = new AliasDatabaseAdapter();
				}
			}
		}
		return instance;
	}

	public void create(Object obj) {
		// Null or any other type is ignored without a log entry.
		if (obj == null || !(obj instanceof NumberAlias)) {
			return;
		}

		SQLiteDatabase db = database.getMyWritableDatabase();
		NumberAlias na = (NumberAlias) obj;
		if (db.isOpen()) {
			Logger.debug(TAG, "create() | normalizedNumber= " + na.getNormalizedNumber() + " alias= " + na.getAlias() + " timestamp= " + na.getUpdatedTimestamp());

			ContentValues values = new ContentValues();
			values.put("normalized_number", na.getNormalizedNumber());
			values.put("alias", na.getAlias());
			values.put("updated_timestamp", na.getUpdatedTimestamp());
			long id = db.insert("AliasData", null, values);
			// insert reports a failed row as -1 instead of throwing, so the failure shows only in
			// the log.
			if (id == -1) {
				Logger.error(TAG, "Error inserting");
			}
		} else {
			Logger.warn(TAG, "create() - attempted to write while the database is closed");
		}
	}

	public List<NumberAlias> readAll() {
		SQLiteDatabase db = database.getMyWritableDatabase();
		List<NumberAlias> data = new ArrayList<NumberAlias>();
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery("SELECT  * FROM AliasData", null);
			// moveToFirst is false for an empty result, so the do-while body runs only when there
			// is at least one row.
			if (cursor.moveToFirst() && cursor.getCount() > 0) {
				do {
					NumberAlias na = (NumberAlias) cursorToObject(cursor);
					data.add(na);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} else {
			Logger.debug(TAG, "readAll() - attempted to read while the database is closed");
		}
		return data;
	}

	public void update(Object obj) {
		NumberAlias na = (NumberAlias) obj;
		SQLiteDatabase db = database.getMyWritableDatabase();
		if (db.isOpen()) {
			ContentValues updatedCV = new ContentValues();
			updatedCV.put("normalized_number", na.getNormalizedNumber());
			updatedCV.put("alias", na.getAlias());
			updatedCV.put("updated_timestamp", na.getUpdatedTimestamp());
			// Matching on normalized_number overwrites every row with that number; a count of 0
			// triggers the insert below, so update acts as an upsert.
			int updatedEntries = db.update("AliasData", updatedCV, "normalized_number = ?", new String[] {
				na.getNormalizedNumber()
			});
			// No existing row for this number, insert it instead
			if (updatedEntries == 0) {
				create(na);
			}

			Logger.debug(TAG, "update() | Arguments: " + na.getNormalizedNumber() + " " + na.getAlias() + " " + na.getUpdatedTimestamp());
		} else {
			Logger.warn(TAG, "update() - attempted to write while the database is closed");
		}
	}

	public NumberAlias read(final String number) {
		NumberAlias na = null;
		SQLiteDatabase db = database.getMyWritableDatabase();
		if (db.isOpen()) {
			String statement = "SELECT * FROM AliasData WHERE normalized_number = ?";
			Cursor cursor = db.rawQuery(statement, new String[] {
				number
			});

			// When several rows share the number, only the first one returned is used.
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				na = (NumberAlias) cursorToObject(cursor);
			}
			cursor.close();
		} else {
			Logger.warn(TAG, "read() - attempted to read while the database is closed");
			Logger.warn(TAG, "read() - number: " + number);
		}

		Logger.debug(TAG, "read() - database cursor closed");
		return na;
	}

	public Object cursorToObject(Cursor cursor) {
		// Columns are read by position, so this relies on SELECT * returning normalized_number,
		// alias and updated_timestamp as the first three columns, in that order.
		String normalized = cursor.getString(0);
		String alias = cursor.getString(1);
		long timestamp = cursor.getLong(2);
		return new NumberAlias(normalized, alias, timestamp);
	}
}
