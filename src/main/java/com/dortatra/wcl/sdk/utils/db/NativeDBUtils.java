package com.dortatra.wcl.sdk.utils.db;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportManagerAPI;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Utilities related to the native platform database.
 */

public class NativeDBUtils {

	// ----------------------------------------------------------------------
	// - Attributes Definition - Other
	// ----------------------------------------------------------------------
	private static final String TAG = "COMLib.NativeDBUtils";


	// ----------------------------------------------------------------------
	// - Methods Definition - Public native database utilities
	// ----------------------------------------------------------------------
	/**
	 * Checks if the specified column exists in the specified content provider.
	 * 
	 * @param contentProvider The content provider
	 * @param column The column name that would be checked for existence
	 * @return {@code true} for success or {@code false} for failure
	 */
	public static boolean columnExists(Uri contentProvider, String column) {
		boolean isSuccess = false;


		if (TextUtils.isEmpty(column)) {
			isSuccess = false;
		} else {
			// Declare variables
			Cursor cursor = null;


			// Try to get the table columns
			try {
				// Query for the columns
				cursor = COMLibApp.getContext().getContentResolver().query(
						contentProvider, null, "0 <> 0", null, null);
				// The "0 <> 0" selection matches no row, so the query returns no data but the
				// cursor still reports the provider's column names. A null cursor leaves the
				// result false.
				if (cursor != null) {
					String[] cursorColumns = cursor.getColumnNames();
					ArrayList<String> columnsList = new ArrayList<String>(cursorColumns.length);
					Collections.addAll(columnsList, cursorColumns);
					// The match is exact and case-sensitive. The finally block still closes the
					// cursor after this return.
					return columnsList.contains(column);
				}
			} catch (Exception exception) {
				// Any failure, including a null context or an unknown URI, is logged and reported
				// as false. It is never rethrown.
				ReportManagerAPI.error(TAG, "columnExists", exception);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}


		// Return the success
		return isSuccess;
	}

	/**
	 * Prints the columns of the specified content provider.
	 * 
	 * @param contentProvider The content provider
	 */
	public static void printContentProviderColumns(Uri contentProvider) {
		// Declare variables
		Cursor cursor = null;


		// Try to read the content provider
		try {
			// Query for columns
			ReportManagerAPI.debug(TAG, "Verifying provider: contentProvider = " + contentProvider);
			// The always-false selection fetches no rows, only the column set, so this stays cheap
			// on large providers.
			cursor = COMLibApp.getContext().getContentResolver().query(
					contentProvider, null, "0 <> 0", null, null);
			if (cursor != null) {
				String[] columns = cursor.getColumnNames();
				for (int j = 0; j < columns.length; j ++) {
					ReportManagerAPI.debug(TAG, "Existent column: name = " + cursor.getColumnName(j));
				}
			}
		} catch (Exception exception) {
			ReportManagerAPI.error(TAG, "printProviderColumns", exception);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

}
