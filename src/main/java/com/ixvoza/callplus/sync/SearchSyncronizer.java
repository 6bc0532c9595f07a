/*
 * Keeps a local contact search table in step with the device's phone contacts, rebuilding it on a
 * low-priority background thread whenever the contacts provider reports a change. start clears the
 * stopped flag, starts a call log number formatting pass, runs a first rebuild and then registers
 * for changes; stop unregisters and marks a refresh as pending so a running pass ends early. Each
 * pass reads phone data rows and builds one search row per distinct number of each contact. It
 * bulk-inserts those rows under a temporary id, then swaps them in for the live rows, which carry
 * temporary id 0. The working, refreshNeeded and stopped flags are read and written under this
 * object's monitor, so overlapping change events collapse into at most one follow-up pass.
 */
package com.ixvoza.callplus.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.ixvoza.callplus.phone.TelephonyUtils;
import com.ixvoza.callplus.phone.fragment.CallLogFragment;
import com.ixvoza.callplus.provider.CallPlusProvider;
import com.ixvoza.callplus.utils.Constants;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.PerformanceUtils;
import com.ixvoza.callplus.utils.StringUtils;
import com.ixvoza.callplus.utils.Utility;
import com.ixvoza.callplus.utils.phone.PhoneNumberUtilsWrapper;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * As a ContentObserver its onChange callbacks run on the Handler given to the constructor. Both
 * overloads end in synchronize, which callers such as onResume also invoke directly.
 */
public class SearchSyncronizer extends ContentObserver {

	protected static final String LOGTAG = SearchSyncronizer.class.getName();

	private static final int MIN_TO_PARALLELIZE = 100;
	private static final int MAX_THREADS = 0;
	/**
	 * working is true from the start of a pass until onSynchronizeEnd finds no pending refresh.
	 * refreshNeeded records that a change arrived during a pass, and stopped blocks follow-up
	 * passes after stop. All three are guarded by this object's monitor.
	 */
	private boolean working;
	private boolean refreshNeeded;
	private boolean stopped;
	/**
	 * Holds the result of the latest contacts permission check. It is written by getContacts on
	 * the sync thread and by onResume, so a later grant or revoke can trigger a new pass.
	 */
	private boolean mLastTimePermissionGranted;

	private Context mContext;

	public SearchSyncronizer(Context context, Handler handler) {
		super(handler);
		mContext = context;
		mLastTimePermissionGranted = false;
	}

	public void start() {
		Logger.d(LOGTAG, "Starting search synchronizer observer");
		synchronized (this) {
			stopped = false;
		}
		// The prefetch runs on its own thread and is not waited for. The first pass starts before
		// the observer is registered; after registration, notifyForDescendants true routes every
		// change under the contacts authority to onChange.
		onFirstTime();
		synchronize();
		mContext.getContentResolver().registerContentObserver(ContactsContract.AUTHORITY_URI, true, this);
	}

	public void stop() {
		Logger.d(LOGTAG, "Stopping search synchronizer observer");
		synchronized (this) {
			stopped = true;
			// Setting refreshNeeded makes a running non-first pass abort at its next row check,
			// and stopped keeps onSynchronizeEnd from starting another pass.
			refreshNeeded = true;
		}
		mContext.getContentResolver().unregisterContentObserver(this);
	}

	public void synchronize() {
		synchronized (this) {
			// A call during a running pass only marks a refresh, which the running thread picks up
			// in onSynchronizeEnd. Ten change events during one pass therefore yield a single
			// rerun.
			if (working)
				refreshNeeded = true;
			else {
				working = true;
				refreshNeeded = false;
				innerSynchronize();
			}
		}
	}

	/**
	 * Runs as the sync thread's last step, whether the pass succeeded, failed or aborted. If a
	 * refresh was requested and stop has not been called, a new thread starts while working stays
	 * true. Otherwise working is cleared, which also happens when stop has set refreshNeeded.
	 */
	private void onSynchronizeEnd() {
		synchronized (this) {
			Logger.d(LOGTAG, "Ending synchronizer thread... refresh needed = " + refreshNeeded);
			if (refreshNeeded && !stopped) {
				refreshNeeded = false;
				innerSynchronize();
			} else if (working) {
				working = false;
			}
		}
	}

	private void innerSynchronize() {
		Logger.d(LOGTAG, "Starting synchronizer thread...");
		// Each pass gets a fresh thread at priority 1, the lowest Java thread priority.
		Thread mySyncThread = new Thread(mSynchronizeRunnable, "Contacts list and search synchronization thread");
		mySyncThread.setPriority(1);
		mySyncThread.start();
	}

	@Override
	public void onChange(boolean selfChange) {
		Logger.d(LOGTAG, "SearchSynchronizer received a change event without uri, selfChange = " + selfChange);
		// The two-argument overload only logs the uri and calls synchronize, so null is accepted.
		onChange(selfChange, null);
	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {
		Logger.d(LOGTAG, "SearchSynchronizer received a change event with uri = " + uri + ", selfChange = "
				+ selfChange);
		synchronize();
	}

	/**
	 * Walks the whole call log on a minimum-priority thread and passes each number that is not a
	 * URI number to formatNumberToE164, together with that call's country ISO.
	 */
	private void onFirstTime() {
		// Format the call log numbers to E.164 in background
		Thread prefetchThread = new Thread(new Runnable() {

			@Override
			public void run() {
				if (NewPermissionModelUtils.checkReadCallLogPermission(mContext)) {
					Cursor cursor = mContext.getContentResolver().query(CallLogFragment.CALL_LOG_URI,
							CallLogFragment.CALL_LOG_PROJECTION, null, null, CallLogFragment.CALL_LOG_ORDERBY);
					if (cursor != null && cursor.moveToFirst()) {
						int idxNumber = cursor.getColumnIndex(CallLog.Calls.NUMBER);
						int idxCountryIso = -1;
						// The country ISO column is matched case-insensitively under either of two
						// names, and the first match wins.
						for (String col : cursor.getColumnNames()) {
							if (col.equalsIgnoreCase(CallLog.Calls.COUNTRY_ISO)
									|| col.equalsIgnoreCase("country-iso")) {
								idxCountryIso = cursor.getColumnIndex(col);
								break;
							}
						}
						String number;
						do {
							number = cursor.getString(idxNumber);
							if (!TelephonyUtils.isUriNumber(number)) {
								PhoneNumberUtilsWrapper.formatNumberToE164(mContext, number,
										cursor.getString(idxCountryIso), false);
							}
						} while (cursor.moveToNext());
					}
					// Runs for a null or empty cursor too, but only when the permission check
					// passed.
					DBUtils.closeCursor(cursor);
				} else {
					Logger.w(LOGTAG, "No call log prefetch as no call log permission has been granted");
				}

			}
		});
		prefetchThread.setPriority(Thread.MIN_PRIORITY);
		prefetchThread.start();
	}

	private Runnable mSynchronizeRunnable = new Runnable() {

		@Override
		public void run() {
			LinkedList<ContentValues> valuesToInsert = new LinkedList<ContentValues>();
			try {
				// The uptime timestamp serves twice. It is the temporary id stamped on every new
				// row, keeping those rows apart from live rows at id 0, and it is the start time
				// for the duration logged below.
				long temporaryTableId = SystemClock.uptimeMillis();
				// Check if DB is empty
				boolean isFirstSync;
				// One row is enough to tell whether the table is empty. An empty table means a
				// first sync, which the analyzer never aborts, so the first fill reads to the end
				// of the cursor even when changes arrive.
				Cursor c = mContext.getContentResolver().query(CallPlusProvider.SEARCH_CONTACT_URI, null, null, null,
						"search_contact_id LIMIT 1");
				if (c != null && c.moveToFirst()) {
					isFirstSync = false;
				} else {
					isFirstSync = true;
					Logger.d(LOGTAG, "Internal search db is empty");
				}
				DBUtils.closeCursor(c);

				Cursor contactsCursor = getContacts();
				// Without contacts permission getContacts returns null, and valuesToInsert stays
				// the empty list created above rather than null. The swap below then runs with
				// zero new rows and deletes every live row.
				if (contactsCursor != null) {
					contactsCursor.getCount();
					valuesToInsert = splittedContactAnalyzer(temporaryTableId, 0, contactsCursor, 0, 0, isFirstSync);
				}
				DBUtils.closeCursor(contactsCursor);
				Logger.d(LOGTAG,
						(valuesToInsert == null ? 0 : valuesToInsert.size() + 2) + " contact(s) queried and checked in "
								+ (SystemClock.uptimeMillis() - temporaryTableId) + "ms");

				// A null list means the analyzer aborted for a pending refresh or an interrupt.
				// Nothing is written, and onSynchronizeEnd decides whether to start the next pass.
				if (valuesToInsert != null) {
					try {
						long _startTime = PerformanceUtils.startPerf(LOGTAG, "synchronize contacts");
						// bulkInsert is skipped for an empty list; 0 then matches size 0 and the
						// swap still proceeds.
						int inserted = valuesToInsert.isEmpty() ? 0 : mContext.getContentResolver().bulkInsert(
								CallPlusProvider.SEARCH_CONTACT_URI, valuesToInsert.toArray(new ContentValues[0]));
						// Only a full insert swaps the tables. A short count leaves the live rows
						// untouched and removes this pass's partial temporary rows instead.
						if (inserted == valuesToInsert.size()) {

							// Delete deleted contacts
							DeletedContactsCleaner deletedContactsCleaner = new DeletedContactsCleaner(mContext);
							deletedContactsCleaner.run();

							// Replace the current rows with the temporary ones
							ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
							// Order matters here. The batch first drops the live rows at id 0 and
							// then relabels this pass's rows to 0; in the reverse order the delete
							// would also remove the freshly relabelled rows.
							ops.add(ContentProviderOperation
									.newDelete(CallPlusProvider.SEARCH_CONTACT_URI)
									.withSelection("search_temporary_id=?",
											new String[] { "0" }).withYieldAllowed(false).build());

							ops.add(ContentProviderOperation.newUpdate(CallPlusProvider.SEARCH_CONTACT_URI)
									.withSelection("search_temporary_id=?",
											new String[] { Long.toString(temporaryTableId) })
									.withValue("search_temporary_id", 0L)
									.withYieldAllowed(false).build());

							Logger.d(LOGTAG, "Swapping tables...");
							mContext.getContentResolver().applyBatch("com.ixvoza.callplus.provider.authority", ops);
							PerformanceUtils.endPerf(LOGTAG, "synchronize contacts: " + (valuesToInsert.size() + 2)
									+ " operation(s) applied ", _startTime);

							// Notify the application about contact changes
							mContext.getContentResolver().notifyChange(CallPlusProvider.SEARCH_URI, null);
						} else {
							Logger.e(LOGTAG, "Error while inserting changes into contact search table, inserted = "
									+ inserted + " from " + valuesToInsert.size());
							// Remove temporary data in case of error
							mContext.getContentResolver().delete(
									CallPlusProvider.SEARCH_CONTACT_URI,
									"search_temporary_id=?",
									new String[] { Long.toString(temporaryTableId) });
						}
					} catch (Throwable t) {
						// Any failure during insert, cleanup or swap removes the rows still
						// carrying this pass's temporary id.
						Logger.e(LOGTAG, "Error while applying changes to contact search table", t);
						// Remove temporary data in case of error
						mContext.getContentResolver().delete(
								CallPlusProvider.SEARCH_CONTACT_URI,
								"search_temporary_id=?",
								new String[] { Long.toString(temporaryTableId) });
					}
				} else {
					Logger.d(LOGTAG, "No ops to apply");
				}

			} catch (Throwable t) {
				// This catch lets onSynchronizeEnd below run even after an error, so working is
				// cleared or a pending refresh starts.
				Logger.e(LOGTAG, "Error while synchronizing search table", t);
			}
			onSynchronizeEnd();
		}

	};

	/**
	 * Checks permission on every call, records the result and returns null without permission.
	 * Only phone rows from the Data table are read. Sorting by display name and then contact id
	 * keeps all rows of one contact adjacent, which the analyzer's grouping relies on.
	 */
	private Cursor getContacts() {
		Cursor cursor = null;
		mLastTimePermissionGranted = NewPermissionModelUtils.checkReadContactsPermission(mContext);
		if (mLastTimePermissionGranted) {
			// Only phone rows are read. Within one contact, the super-primary number sorts
			// first, so it is the row kept when a duplicate number is merged.
			cursor = mContext.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					new String[] { ContactsContract.Data._ID, ContactsContract.Data.DISPLAY_NAME,
							ContactsContract.Data.DISPLAY_NAME_ALTERNATIVE, ContactsContract.Data.DISPLAY_NAME,
							ContactsContract.Data.SORT_KEY_ALTERNATIVE, ContactsContract.Data.SORT_KEY_PRIMARY,
							ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3,
							ContactsContract.Data.PHOTO_URI, ContactsContract.Data.PHOTO_THUMBNAIL_URI,
							ContactsContract.Data.LOOKUP_KEY, ContactsContract.Data.RAW_CONTACT_ID,
							ContactsContract.Data.CONTACT_ID, ContactsContract.Data.STARRED,
							ContactsContract.Data.IS_PRIMARY, ContactsContract.Data.IS_SUPER_PRIMARY },
					ContactsContract.Data.MIMETYPE + "=?", new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE },
					ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED, " + ContactsContract.Data.CONTACT_ID + ", "
							+ ContactsContract.Data.IS_SUPER_PRIMARY
							+ " DESC");
		} else {
			Logger.w(LOGTAG, "No contacts permission, cannot synchronize contacts");
		}
		return cursor;
	}

	/**
	 * Turns phone rows into search rows, one per distinct cleaned number within each contact.
	 * start and end bound the cursor positions read, with end exclusive and 0 or less meaning the
	 * end of the cursor. A null cursor makes the method open and close its own. It returns null
	 * when a non-first pass aborts, and otherwise the rows, possibly none.
	 */
	private LinkedList<ContentValues> splittedContactAnalyzer(long temporaryTableId, int threadId, Cursor c, int start,
			int end, boolean isFirstSync) {
		LinkedList<ContentValues> valuesToInsert = new LinkedList<ContentValues>();

		boolean fullCursor = false;
		if (c == null) {
			c = getContacts();
			fullCursor = true;
		}

		// A start greater than 0 moves the cursor there; an empty cursor or an out-of-range start
		// returns the empty list.
		if (c != null && ((start > 0) ? c.moveToPosition(start) : c.moveToFirst())) {

			int displayAlternativeCol = c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME_ALTERNATIVE);
			int displayPrimaryCol = c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
			int sortAlternativeCol = c.getColumnIndex(ContactsContract.Data.SORT_KEY_ALTERNATIVE);
			int sortPrimaryCol = c.getColumnIndex(ContactsContract.Data.SORT_KEY_PRIMARY);
			int dataCol = c.getColumnIndex(ContactsContract.Data.DATA1);
			int phoneTypeCol = c.getColumnIndex(ContactsContract.Data.DATA2);
			int phoneLabelCol = c.getColumnIndex(ContactsContract.Data.DATA3);
			int photoUriCol = c.getColumnIndex(ContactsContract.Data.PHOTO_URI);
			int photoThumbUriCol = c.getColumnIndex(ContactsContract.Data.PHOTO_THUMBNAIL_URI);
			int dataIdCol = c.getColumnIndex(ContactsContract.Data._ID);
			int contactIdCol = c.getColumnIndex(ContactsContract.Data.CONTACT_ID);
			int rawContactIdCol = c.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
			int lookupKeyCol = c.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
			int starredCol = c.getColumnIndex(ContactsContract.Data.STARRED);
			int isPrimaryCol = c.getColumnIndex(ContactsContract.Data.IS_PRIMARY);
			int isSuperPrimaryCol = c.getColumnIndex(ContactsContract.Data.IS_SUPER_PRIMARY);

			// Id's
			long oldContactId = -1;
			long newContactId;

			// listBuilder holds the rows of the contact being read and is flushed into
			// valuesToInsert when the contact id changes. Duplicate numbers are therefore merged
			// only within one contact, and two contacts sharing a number each keep a row.
			LinkedList<ContentValues> listBuilder = new LinkedList<ContentValues>();
			do {

				newContactId = c.getLong(contactIdCol);
				if (newContactId != oldContactId) {
					oldContactId = newContactId;
					if (!listBuilder.isEmpty()) {
						for (ContentValues v : listBuilder) {
							valuesToInsert.add(v);
						}

					}

					listBuilder.clear();
				}

				String displayNamePrimary = Utility.cleanMultipleSpacesAndTrim(c.getString(displayPrimaryCol));
				String displayNameAlternative = Utility.cleanMultipleSpacesAndTrim(c.getString(displayAlternativeCol));
				String sortAlternative = c.getString(sortAlternativeCol);
				String sortPrimary = c.getString(sortPrimaryCol);
				// The normalized name always comes from the primary display name, even when the
				// alternative form is displayed, so all name search fields follow the primary
				// form.
				String displayNameNorm = Utility.removeAccentsAndDiacritics(displayNamePrimary);

				String number = c.getString(dataCol);
				String realNumber = number;
				if (number != null) {
					// The cleaned number is both stored and used as the duplicate key; the raw
					// text is kept in search_real_number.
					number = PhoneNumberUtilsWrapper.cleanNumber(number);
				}

				ContentValues values = new ContentValues();
				values.put("search_number", number);
				values.put("search_real_number", realNumber);
				String normNumber = null;
				// A formatting failure, like an empty result, just leaves search_norm_number
				// unset.
				try {
					normNumber = PhoneNumberUtilsWrapper.formatNumberToE164(mContext, number, null, false);
				} catch (Throwable t) {
				}
				if (!TextUtils.isEmpty(normNumber)) {
					values.put("search_norm_number", normNumber);
				}

				// Both settings default to 0, which selects the primary display name and the
				// primary sort key; any other value selects the alternative.
				SharedPreferences sp = mContext.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
				String displayName;
				if (sp.getInt("SETTINGS_DISPLAY_OPTION_FORMAT_NAME", 0) == 0) {
					displayName = displayNamePrimary;
				} else {
					displayName = displayNameAlternative;
				}

				if (sp.getInt("SETTINGS_DISPLAY_OPTION_SORT_BY", 0) == 0) {
					values.put("search_display_name_sorted", sortPrimary);
				} else {
					values.put("search_display_name_sorted", sortAlternative);
				}

				if (displayName != null) {

					values.put("search_display_name", displayName);
					// search_name_number, set next, is the normalized name with spaces removed and
					// mapped to keypad digits, so Ann Lee becomes AnnLee and then 266533.
					values.put("search_display_name_normalized", displayNameNorm);

					// 1. Full name build
					values.put(
							"search_name_number",
							PhoneNumberUtils.convertKeypadLettersToDigits(StringUtils.replaceAllSpaces(displayNameNorm,
									"")));

					// 2. Name splits
					String namesplits[] = StringUtils.splitSpaces(displayNameNorm);
					// Words before the last fill search_name1 to search_name5, and the last word
					// goes to search_namelast. For Ann Marie Lee the bound is min(2, 5) = 2,
					// giving name1 Ann, name2 Marie and namelast Lee. A one-word name sets only
					// namelast, and in an eight-word name words six and seven are not stored.
					for (int i = 0; i < Math.min(namesplits.length - 1, 5); i++) {
						values.put("search_name" + (i + 1),
								namesplits[i]);
						values.put("search_name_number" + (i + 1),
								PhoneNumberUtils.convertKeypadLettersToDigits(namesplits[i]));
					}

					// 3. Name last
					if (namesplits.length > 0) {
						values.put("search_namelast",
								namesplits[namesplits.length - 1]);
						values.put("search_name_numberlast",
								PhoneNumberUtils.convertKeypadLettersToDigits(namesplits[namesplits.length - 1]));
					}
				}

				Integer starred = c.getInt(starredCol);
				Integer isPrimary = c.getInt(isPrimaryCol);
				Integer isSuperPrimary = c.getInt(isSuperPrimaryCol);
				final Long contactId = newContactId;
				final Long rawContactId = c.getLong(rawContactIdCol);
				final String lookupKey = c.getString(lookupKeyCol);

				values.put("search_number_type", c.getString(phoneTypeCol));
				values.put("search_number_label", c.getString(phoneLabelCol));
				values.put("search_photo_uri", c.getString(photoUriCol));
				values.put("search_thumb_uri", c.getString(photoThumbUriCol));

				values.put("search_data_id", c.getLong(dataIdCol));
				values.put("search_contact_id", contactId);
				values.put("search_rawcontact_id", rawContactId);
				values.put("search_lookup_key", lookupKey);

				values.put("search_starred", starred);
				// Every row carries this pass's temporary id, which is how the swap and the error
				// cleanup find it.
				values.put("search_temporary_id", temporaryTableId);

				values.put("search_is_primary", isPrimary);
				values.put("search_is_super_primary", isSuperPrimary);

				// Rows without a number are always kept. For a repeated number within the contact
				// the first row stays and only gains flags: starred, primary and super-primary are
				// raised to 1 when the later row has them, and never lowered.
				if (TextUtils.isEmpty(number)) {
					listBuilder.add(values);
				} else {
					ContentValues oldValues = findContentValues(listBuilder, number);
					if (oldValues != null) {
						if (starred.intValue() > 0
								&& oldValues.getAsInteger("search_starred").intValue() <= 0) {
							oldValues.put("search_starred", 1);
						}
						if (isPrimary.intValue() > 0
								&& oldValues.getAsInteger("search_is_primary").intValue() <= 0) {
							oldValues.put("search_is_primary", 1);
						}
						if (isSuperPrimary.intValue() > 0
								&& oldValues.getAsInteger("search_is_super_primary")
										.intValue() <= 0) {
							oldValues.put("search_is_super_primary", 1);
						}
					} else {
						listBuilder.add(values);
					}
				}

				// Abort the analysis when a refresh is pending or the thread was interrupted
				if (!isFirstSync) {
					// This is the synchronizer's own monitor, the same one synchronize and stop
					// use, so a change event or a stop seen here ends the pass.
					synchronized (this) {
						if (refreshNeeded) {
							valuesToInsert = null;
							break;
						}
					}

					// Thread.interrupted clears the thread's interrupt flag as it tests it.
					if (Thread.interrupted()) {
						valuesToInsert = null;
						break;
					}
				}

			} while (c.moveToNext() && (end <= 0 || c.getPosition() < end));

			// After an abort, valuesToInsert is null and the last contact's rows are dropped with
			// it. Otherwise that final contact is flushed here, since no later change of contact
			// id triggers the flush.
			if (valuesToInsert != null && !listBuilder.isEmpty()) {
				for (ContentValues v : listBuilder) {
					valuesToInsert.add(v);
				}
			}

		}

		// Only a cursor opened by this method is closed here; a cursor passed in is closed by the
		// caller.
		if (fullCursor) {
			DBUtils.closeCursor(c);
		}
		return valuesToInsert;
	}

	/**
	 * Scans for the first row whose search_number equals number exactly, and returns null for an
	 * empty number or list. The scan covers only the rows held for the current contact.
	 */
	private final static ContentValues findContentValues(LinkedList<ContentValues> listBuilder, String number) {
		ContentValues values = null;
		if (TextUtils.isEmpty(number) || listBuilder == null || listBuilder.isEmpty()) {
			return null;
		}

		for (ContentValues v : listBuilder) {
			if (v != null && number.equals(v.getAsString("search_number"))) {
				values = v;
				break;
			}
		}

		return values;
	}

	/**
	 * Starts a pass only when the fresh permission check differs from the last recorded one, in
	 * either direction. A grant fills the table, and a revoke runs a pass in which getContacts
	 * returns null.
	 */
	public void onResume() {
		boolean lastTime = mLastTimePermissionGranted;
		mLastTimePermissionGranted = NewPermissionModelUtils.checkReadContactsPermission(mContext);
		if (mLastTimePermissionGranted != lastTime) {
			synchronize();
		}
	}
}
