/*
 * Content provider for one missed-call counter table, reached through the unreadcounter path.
 * Every supported operation uses the same UriMatcher code, and other URIs throw. Queries go
 * through a strict SQLiteQueryBuilder limited to the valid projection map. Insert, update and
 * delete act on the whole table, ignore any selection, and notify content observers after each
 * change. The database comes from mDbHelper in CallPlusProvider.
 */
package com.ixvoza.callplus.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.ixvoza.callplus.utils.Logger;

public class CallPlusMissedCallProvider extends CallPlusProvider {

	private static final String LOGTAG = CallPlusMissedCallProvider.class.getName();

	public static final String AUTHORITY = "com.ixvoza.callplus.missedcallprovider";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	private static final String UNREAD_PATH = "unreadcounter";

	public static final Uri MISSED_CALL_UNREAD_URI = Uri.withAppendedPath(CONTENT_URI, UNREAD_PATH);

	private static final int MISSED_CALL_COUNTER = 1;

	/**
	 * Both patterns map to MISSED_CALL_COUNTER, so "unreadcounter/" and "unreadcounter/" followed
	 * by any one segment reach the same table.
	 */
	private static final UriMatcher mUriMatcher;
	static {
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mUriMatcher.addURI(AUTHORITY, UNREAD_PATH + "/", MISSED_CALL_COUNTER);
		mUriMatcher.addURI(AUTHORITY, UNREAD_PATH + "/*", MISSED_CALL_COUNTER);
	}

	@Override
	public boolean onCreate() {
		super.onCreate();
		return false;
	}

	@Nullable
	@Override
	public String getType(Uri uri) {
		return super.getType(uri);
	}

	@Nullable
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final SQLiteDatabase db = mDbHelper.getReadableDatabase();

		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Strict mode together with the projection map rejects requested columns that are not in
		// MISSED_CALL_VALID_PROJECTIONS.
		qb.setStrict(true);
		Cursor c;
		// Use the incoming uri to match a valid query
		switch (mUriMatcher.match(uri)) {
			case MISSED_CALL_COUNTER:
				qb.setTables("missed_call_counter_table");
				qb.setProjectionMap(CallPlusSQLiteHelper.MISSED_CALL_VALID_PROJECTIONS);
				// No grouping or having clause; the caller's selection and sort order are passed
				// through.
				c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

				return c;

			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Nullable
	@Override
	public Uri insert(Uri uri, ContentValues contentValues) {
		// Reference to database
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();

		// Switch check for the Uri
		switch(mUriMatcher.match(uri)) {
			case MISSED_CALL_COUNTER:
				// replace inserts a row or replaces one that conflicts on a unique constraint, and
				// returns the row id, or -1 on error.
				long id = db.replace("missed_call_counter_table", null, contentValues);

				// Notify any registered observer on the content changes
				Uri returnUri = Uri.withAppendedPath(uri, "" + id);
				getContext().getContentResolver().notifyChange(returnUri, null);
				Logger.d(LOGTAG, "CallPlusMissedCallProvider -> insert new count: " + contentValues.get("count"));
				return returnUri;
			default:
				throw new UnsupportedOperationException("Insert for uri " + uri + " not supported!");
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Reference to database
		int result = 0;
		final SQLiteDatabase db = mDbHelper.getWritableDatabase();

		switch(mUriMatcher.match(uri)) {
			case MISSED_CALL_COUNTER:
				// No delete options
				result = db.delete("missed_call_counter_table", null, null);
				getContext().getContentResolver().notifyChange(uri, null);
				Logger.d(LOGTAG, "CallPlusMissedCallProvider -> deleted the missed call count");
				return result;

			default: throw new UnsupportedOperationException("Cannot delete " + uri.toString());
		}
	}

	@Override
	public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
		// Reference to database
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int ris = 0;
		// Switch check for the Uri
		switch(mUriMatcher.match(uri)) {
			case MISSED_CALL_COUNTER:
					// Applies the values to every row, since selection and selectionArgs are not
					// passed on; returns the number of rows changed.
					ris = db.update("missed_call_counter_table", contentValues, null, null);
					getContext().getContentResolver().notifyChange(uri, null);
					Logger.d(LOGTAG, "CallPlusMissedCallProvider -> updated count at: " + contentValues.get("count"));
				return ris;
			default:
				throw new UnsupportedOperationException("Update for uri " + uri + " not supported!");
		}
	}
}
