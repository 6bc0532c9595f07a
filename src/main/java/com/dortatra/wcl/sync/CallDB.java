/*
 * Reads and writes the Android call log through a ContentResolver, converting rows to NativeCall
 * objects or to short MinimalEntryInfo summaries, and converting NativeCall objects back to
 * inserts and updates. setup() builds the full projection mAllColumns and decides whether the
 * slot-id and number-presentation columns are used, putting _ID in their place when they are not.
 * It runs from the constructor and again on every device-info reload callback once init() has
 * subscribed. mLocker guards that column state and the reusable multiple-id query context, so
 * readers and writers see one consistent projection. Slot ids are converted through the platform
 * call provider and cached only for the duration of a single call.
 */
package com.dortatra.wcl.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.support.annotation.IntDef;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dortatra.wcl.sdk.platform.PlatformService;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.dortatra.wcl.ReportManagerAPI.error;
import static com.dortatra.wcl.ReportManagerAPI.warn;

class CallDB implements BaseColumns, PlatformService.ReloadDeviceInfoCallback {

	private static final String TAG = "COMLib.CallDB";

	// DB: CallLog.Calls._ID
	private static final String SQL_WHERE_ID = CallLog.Calls._ID + " = ?";

	// DB: CallLog.Calls.TYPE
	private static final int TYPE_REJECTED = 5;
	/**
	 * Extra type codes that are mapped to rejected and missed alongside the framework constants,
	 * both in toNativeCall and in the MinimalEntryInfo state switches.
	 */
	private static final int TYPE_REJECTED_ALT = 10;
	private static final int TYPE_MISSED_ALT = 7;

	private final ContentResolver mResolver;
	/*
	 * Query idx constants.
	 */
	private static final int COLUMN_NUMBER_IDX = 0;
	private static final int COLUMN_TYPE_IDX = 1;
	private static final int COLUMN_DATE_IDX = 2;
	private static final int COLUMN_DURATION_IDX = 3;
	private static final int COLUMN_NEW_IDX = 4;
	/**
	 * Index 5 holds mSlotIdColumnName and index 7 the number-presentation column; when either
	 * column is unused it reads _ID instead, so the projection keeps nine entries in this order.
	 */
	private static final int COLUMN_SLOT_ID_IDX = 5;
	private static final int COLUMN_ID_IDX = 6;
	private static final int COLUMN_PRESENTATION_RESTRICTED_IDX = 7;
	private static final int COLUMN_IS_READ_IDX = 8;

	/**
	 * Holds _ID when mUseSlotId is false, which keeps mAllColumns valid on devices without a slot
	 * column.
	 */
	private String mSlotIdColumnName;
	/*
	 * Information about optional columns. If any of the column is absent we'll use _ID column
	 * instead to avoid failure.
	 */
	private boolean mUseSlotId;
	// use NUMBER_PRESENTATION column if available to fill
	// "is call anonymous" field
	private boolean mUseNumberPresentation;
	private String [] mAllColumns;

	private final PlatformService mPlatformService;

	/**
	 * Shared by getEntries and getFullEntries and touched only inside mLocker. It is rebuilt only
	 * when its args array is shorter than the id list; otherwise its args are refilled.
	 */
	private MultipleColumnQueryCtx mMultipleIdQueryCtx;

	/*
	 * Guards the column setup and the shared multiple-id query context.
	 */
	private final Object mLocker = new Object();

	CallDB(ContentResolver resolver, PlatformService platformService) {
		mResolver = resolver;
		mPlatformService = platformService;

		// Must run before any query, because getFullEntries reads mAllColumns and the use flags
		// that setup fills in.
		setup();
	}

	/**
	 * Builds the values for an insert or update. NEW and IS_READ are always written as opposites,
	 * and presentation is written as allowed only when hasPresentation is true, because otherwise
	 * the column does not exist.
	 */
	private static ContentValues fromNativeCall(NativeCall call, boolean hasPresentation) {
		ContentValues res = new ContentValues(7);

		res.put(CallLog.Calls.NUMBER, call.getPeer());

		// For incoming calls, missed takes precedence over rejected. For example, an incoming call
		// flagged both missed and rejected is written as MISSED_TYPE, and an outgoing call is
		// always OUTGOING_TYPE whatever its flags.
		int type;
		if (call.isIncoming()) {
			if (call.isMissed()) {
				type = CallLog.Calls.MISSED_TYPE;
			} else if (call.isRejected()) {
				type = CallLog.Calls.REJECTED_TYPE;
			} else {
				type = CallLog.Calls.INCOMING_TYPE;
			}
		} else {
			type = CallLog.Calls.OUTGOING_TYPE;
		}
		res.put(CallLog.Calls.TYPE, type);

		res.put(CallLog.Calls.DATE, call.getTimestamp());
		res.put(CallLog.Calls.DURATION, call.getDuration());
		res.put(CallLog.Calls.NEW, !call.isDisplayed());
		res.put(CallLog.Calls.IS_READ, call.isDisplayed());
		if (hasPresentation) {
			res.put(CallLog.Calls.NUMBER_PRESENTATION, CallLog.Calls.PRESENTATION_ALLOWED);
		}

		return res;
	}

	/**
	 * Expects a cursor built from mAllColumns, read through the COLUMN_*_IDX positions. Video is
	 * always reported false, and for a type value outside the switch no incoming, missed or
	 * rejected setter is called.
	 */
	private static NativeCall toNativeCall(Cursor cursor, boolean hasPresentation) {

		NativeCall res = new NativeCall();

		String number = null;
		// With the presentation column, a restricted presentation gives a null peer. Without it,
		// the stored number strings "2" and "-2" are treated as no number.
		if(hasPresentation) {
			if (cursor.getInt(COLUMN_PRESENTATION_RESTRICTED_IDX)
					!= CallLog.Calls.PRESENTATION_RESTRICTED) {
				number = cursor.getString(COLUMN_NUMBER_IDX);
			}
		} else {
			number = cursor.getString(COLUMN_NUMBER_IDX);
			if ("2".equals(number) || "-2".equals(number)) {
				number = null;
			}
		}

		res.setPeer(number);
		res.setTimestamp(cursor.getLong(COLUMN_DATE_IDX));
		res.setDuration(cursor.getLong(COLUMN_DURATION_IDX));
		res.setHasVideo(false);
		// Consider the call displayed if _new is 0 or _is_read is set.
		res.setDisplayed(!(cursor.getInt(COLUMN_NEW_IDX) > 0 && cursor.getInt(COLUMN_IS_READ_IDX) <= 0));
		res.setNativeId(cursor.getLong(COLUMN_ID_IDX));

		switch (cursor.getInt(COLUMN_TYPE_IDX)) {
		case CallLog.Calls.MISSED_TYPE:
		case TYPE_MISSED_ALT:
			res.setIncoming(true);
			res.setMissed(true);
			break;
		case TYPE_REJECTED:
		case TYPE_REJECTED_ALT:
			res.setIncoming(true);
			res.setRejected(true);
			break;
		case CallLog.Calls.INCOMING_TYPE:
			res.setIncoming(true);
			res.setMissed(false);
			break;
		case CallLog.Calls.OUTGOING_TYPE:
			res.setIncoming(false);
			res.setMissed(false);
		}

		return res;
	}

	/**
	 * Lightweight summary of a row. Read is true when NEW is 0, so unlike toNativeCall it ignores
	 * IS_READ, and the state stays NONE for incoming and outgoing types.
	 */
	static class MinimalEntryInfo {

		@Retention(RetentionPolicy.SOURCE)
		@IntDef({
				STATE_NONE,
				STATE_MISSED,
				STATE_REJECTED
		})
		public @interface State { }

		private static final int STATE_NONE = 0;
		private static final int STATE_MISSED = 1;
		private static final int STATE_REJECTED = 2;

		private final long mId;
		private final boolean mRead;
		private final int mState;
		private final long mTimestamp;

		MinimalEntryInfo(long id, long timestamp, boolean read, @State int state) {
			mId = id;
			mRead = read;
			mState = state;
			mTimestamp = timestamp;
		}

		public long getId() {
			return mId;
		}

		public boolean isRead() {
			return mRead;
		}

		public @State int getState() {
			return mState;
		}

		public long getTimestamp() {
			return mTimestamp;
		}
	}

	/**
	 * Issues one delete per id. An exception stops the remaining deletes, and the result is then
	 * false.
	 */
	boolean deleteEntries(long[] nativeCallLogIds) {
		// An empty array returns true without querying. Deletes already issued before an exception
		// stay applied.
		if (nativeCallLogIds.length != 0) {
			try {
				for (long nativeId : nativeCallLogIds) {
					mResolver.delete(CallLog.Calls.CONTENT_URI, SQL_WHERE_ID,
							new String[]{String.valueOf(nativeId)});
				}
			} catch (Exception e) {
				error(TAG, "exception", e);
				return false;
			}
		}

		return true;
	}

	/**
	 * The projection order _ID, DATE, NEW, TYPE matches the getLong(0), getLong(1), getInt(2) and
	 * getInt(3) reads below. Returns null when the cursor is null or empty. An exception is logged
	 * and the rows collected so far are returned.
	 */
	List<MinimalEntryInfo> getEntries(List<Long> callIds) {
		ArrayList<MinimalEntryInfo> result = new ArrayList<>();
		result.ensureCapacity(callIds.size());

		// A single id uses the plain "_id = ?" selection and avoids the shared context and its
		// lock.
		if(callIds.size() == 1) {
			Cursor cursor = null;
			try {
				cursor = mResolver.query(
						CallLog.Calls.CONTENT_URI,
						new String[] { Calls._ID, Calls.DATE, Calls.NEW, Calls.TYPE },
						SQL_WHERE_ID,
						new String[] { String.valueOf(callIds.get(0))  },
						null
				);

				if (cursor == null || !cursor.moveToFirst()) {
					error(TAG, "no results!");
					result = null;
					return result;
				}

				int status = MinimalEntryInfo.STATE_NONE;
				switch (cursor.getInt(3)) {
					case Calls.MISSED_TYPE:
					case TYPE_MISSED_ALT:
						status = MinimalEntryInfo.STATE_MISSED;
						break;
					case TYPE_REJECTED:
					case TYPE_REJECTED_ALT:
						status = MinimalEntryInfo.STATE_REJECTED;
						break;
				}

				result.add(new MinimalEntryInfo(cursor.getLong(0),
						cursor.getLong(1), cursor.getInt(2) == 0, status));
			} catch (Exception e) {
				error(TAG, "exception", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else {
			Cursor cursor = null;
			try {
				// Only building the selection and running the query need the lock; rows are read
				// from the cursor after the lock is released.
				synchronized (mLocker) {
					if (mMultipleIdQueryCtx == null || mMultipleIdQueryCtx.args.length < callIds.size()) {
						mMultipleIdQueryCtx = new MultipleColumnQueryCtx(Calls._ID, callIds);
					} else {
						mMultipleIdQueryCtx.fillArgs(callIds);
					}

					cursor = mResolver.query(
							CallLog.Calls.CONTENT_URI,
							new String[]{Calls._ID, Calls.DATE, Calls.NEW, Calls.TYPE},
							mMultipleIdQueryCtx.query,
							mMultipleIdQueryCtx.args,
							null
					);
				}

				if (cursor == null || !cursor.moveToFirst()) {
					error(TAG, "no results!");
					return null;
				}

				do {
					int status = MinimalEntryInfo.STATE_NONE;
					switch (cursor.getInt(3)) {
						case Calls.MISSED_TYPE:
						case TYPE_MISSED_ALT:
							status = MinimalEntryInfo.STATE_MISSED;
							break;
						case TYPE_REJECTED:
						case TYPE_REJECTED_ALT:
							status = MinimalEntryInfo.STATE_REJECTED;
							break;
					}

					result.add(new MinimalEntryInfo(cursor.getLong(0),
							cursor.getLong(1), cursor.getInt(2) == 0, status));
				} while (cursor.moveToNext());
			} catch (Exception e) {
				error(TAG, "exception", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return result;
	}

	/**
	 * Ids come newest first by DATE and are read as ints. An empty log gives an empty list, and an
	 * exception discards any partial ids and returns a new empty list.
	 */
	List<Integer> getAllIds() {
		List<Integer> ids;

		Cursor cursor = null;
		try {
			ids = new ArrayList<>();

			cursor = mResolver.query(
					CallLog.Calls.CONTENT_URI,
					new String[]{Calls._ID},
					null,
					null,
					Calls.DATE + " DESC"
			);

			if (cursor != null && cursor.moveToFirst()) {
				do {
					ids.add(cursor.getInt(0));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			error(TAG, "getAllIds", e);
			ids = new ArrayList<>();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return ids;
	}

	/**
	 * Returns null when no rows match. An exception keeps the entries added so far.
	 */
	List<MinimalEntryInfo> getAllEntries(boolean newestToOldest) {
		ArrayList<MinimalEntryInfo> result = new ArrayList<>();

		Cursor cursor = null;
		try {
			cursor = mResolver.query(
					CallLog.Calls.CONTENT_URI,
					new String[] { Calls._ID, Calls.DATE, Calls.NEW, Calls.TYPE },
					null,
					null,
					Calls.DATE + (newestToOldest ? " DESC" : " ASC")
			);

			if(cursor == null || !cursor.moveToFirst()) {
				error(TAG, "no results!");
				result = null;
				return result;
			}

			result.ensureCapacity(cursor.getCount());
			do {
				int status = MinimalEntryInfo.STATE_NONE;
				switch (cursor.getInt(3)) {
				case Calls.MISSED_TYPE:
				case TYPE_MISSED_ALT:
					status = MinimalEntryInfo.STATE_MISSED;
					break;
				case TYPE_REJECTED:
				case TYPE_REJECTED_ALT:
					status = MinimalEntryInfo.STATE_REJECTED;
					break;
				}
				result.add(new MinimalEntryInfo(cursor.getLong(0),
						cursor.getLong(1), cursor.getInt(2) == 0, status));
			}
			while(cursor.moveToNext());
		}
		catch (Exception e) {
			error(TAG, "exception", e);
		}
		finally {
			if(cursor != null)
				cursor.close();
		}

		return result;
	}

	/**
	 * Unlike the summary queries, each branch reads the cursor while still holding mLocker, so
	 * mAllColumns, mUseNumberPresentation and mUseSlotId cannot change between the query and the
	 * reads.
	 */
	List<NativeCall> getFullEntries(boolean newestToOldest, List<Long> callIds) {
		ArrayList<NativeCall> result = new ArrayList<>();
		result.ensureCapacity(callIds.size());

		if(callIds.size() == 1) {
			Cursor cursor = null;
			// Caches slot conversions per DB value for this call only. A failed conversion is not
			// cached, so it is retried and logged for every row that carries that value.
			final Map<String, Integer> slotIdsMap = new HashMap<>();
			try {
				synchronized (mLocker) {
					cursor = mResolver.query(
							CallLog.Calls.CONTENT_URI,
							mAllColumns,
							SQL_WHERE_ID,
							new String[]{String.valueOf(callIds.get(0))},
							Calls.DATE + (newestToOldest ? " DESC" : " ASC")
					);

					if (cursor == null || !cursor.moveToFirst()) {
						error(TAG, "no results!");
						result = null;
						return result;
					}

					NativeCall call = toNativeCall(cursor, mUseNumberPresentation);

					// A slot is set only when the slot column is in use and the row's value is not
					// null; otherwise the call keeps NativeCall's default slot.
					if (mUseSlotId && !cursor.isNull(COLUMN_SLOT_ID_IDX)) {
						String dbValue = cursor.getString(COLUMN_SLOT_ID_IDX);
						Integer slotId = slotIdsMap.get(dbValue);
						if (slotId == null) {
							slotId = mPlatformService.deviceController().getCallProvider().convertSlotIdFromDBValue(dbValue);
							if (slotId != null) {
								slotIdsMap.put(dbValue, slotId);
							}
						}
						if (slotId == null) {
							error(TAG, "failed to obtain slotId | dbValue=" + dbValue);
						} else {
							call.setSlotId(slotId);
						}
					}

					result.add(call);
				}
			}
			catch (Exception e) {
				error(TAG, "exception", e);
			}
			finally {
				if(cursor != null)
					cursor.close();
			}
		} else {
			Cursor cursor = null;
			final Map<String, Integer> slotIdsMap = new HashMap<>();
			try {
				synchronized (mLocker) {
					if (mMultipleIdQueryCtx == null || mMultipleIdQueryCtx.args.length < callIds.size()) {
						mMultipleIdQueryCtx = new MultipleColumnQueryCtx(Calls._ID, callIds);
					} else {
						mMultipleIdQueryCtx.fillArgs(callIds);
					}

					cursor = mResolver.query(
							CallLog.Calls.CONTENT_URI,
							mAllColumns,
							mMultipleIdQueryCtx.query,
							mMultipleIdQueryCtx.args,
							Calls.DATE + (newestToOldest ? " DESC" : " ASC")
					);

					if (cursor == null || !cursor.moveToFirst()) {
						error(TAG, "no results!");
						return null;
					}

					result.ensureCapacity(cursor.getCount());
					do {
						NativeCall call = toNativeCall(cursor, mUseNumberPresentation);

						if (mUseSlotId && !cursor.isNull(COLUMN_SLOT_ID_IDX)) {
							String dbValue = cursor.getString(COLUMN_SLOT_ID_IDX);
							Integer slotId = slotIdsMap.get(dbValue);
							if (slotId == null) {
								slotId = mPlatformService.deviceController().getCallProvider().convertSlotIdFromDBValue(dbValue);
								if (slotId != null) {
									slotIdsMap.put(dbValue, slotId);
								}
							}
							if (slotId == null) {
								error(TAG, "failed to obtain slotId | dbValue=" + dbValue);
							} else {
								call.setSlotId(slotId);
							}
						}

						result.add(call);
					} while (cursor.moveToNext());
				}
			}
			catch (Exception e) {
				error(TAG, "exception", e);
			}
			finally {
				if(cursor != null)
					cursor.close();
			}
		}

		// Reached only for a non-null result; early returns of null skip this warning.
		if(result.size() < callIds.size()) {
			warn(TAG, "less entries were returned: outCount=" + result.size() + " inCount=" + callIds.size());
		}

		return result;
	}


	/**
	 * Subscribes so that setup() rebuilds the columns on a device-info reload; reset() removes
	 * that subscription.
	 */
	void init() {
		PlatformService.subscribeDeviceInfoReloadRequired(this);
	}

	void reset() {
		PlatformService.unsubscribeDeviceInfoReloadRequired(this);
	}

	/**
	 * An entry with native id -1 is inserted and receives the new row id. Any other id updates
	 * that row. A failure on one entry is logged and the loop continues, and the result is false
	 * if any entry failed.
	 */
	boolean setEntries(List<NativeCall> entries) {
		// The whole loop runs under mLocker so that every entry is written with the same column
		// choices.
		boolean success = true;
		synchronized (mLocker) {
			// Caches conversions per slot id, including null or empty results, so each slot is
			// converted at most once per call. An empty value leaves the slot column out of the
			// row.
			SparseArray<String> dbtps = new SparseArray<>();
			for (NativeCall call : entries) {
				ContentValues values = fromNativeCall(call, mUseNumberPresentation);

				if (mUseSlotId) {
					String dbSlotId = dbtps.get(call.getSlotId());
					if (dbSlotId == null) {
						dbSlotId = mPlatformService.deviceController().getCallProvider().convertSlotIdToDBValue(call.getSlotId());
						dbtps.put(call.getSlotId(), dbSlotId);
					}
					if (!TextUtils.isEmpty(dbSlotId)) {
						values.put(mSlotIdColumnName, dbSlotId);
					}
				}

				try {
					// The native id -1 marks an insert. When the insert returns no URI, the entry
					// keeps -1.
					if (call.getNativeId() == -1L) {
						Uri uri = mResolver.insert(
								CallLog.Calls.CONTENT_URI,
								values
						);
						if (uri != null)
						call.setNativeId(
								ContentUris.parseId(uri)
						);
					} else {
						// Updates address the row through its id URI, so no selection is passed.
						mResolver.update(
								ContentUris.withAppendedId(
										CallLog.Calls.CONTENT_URI,
										call.getNativeId()
								),
								values,
								null,
								null
						);
					}
				} catch (Exception e) {
					error(TAG, "exception", e);
					success = false;
				}
			}
		}

		return success;
	}

	private void setup() {
		/*
		 * Optional columns that are not available are replaced with the _ID
		 * column so the projection stays valid.
		 */
		synchronized (mLocker) {
			String slotIdColumnName = null;
			// The slot column is used only on multi-SIM devices whose call provider names one.
			if (mPlatformService.deviceController().getTelephonyManager()
					.isMultiSIMDevice()) {
				slotIdColumnName = mPlatformService.deviceController().getCallProvider().getSlotIdDBColumnName();
			}

			if (slotIdColumnName == null) {
				mUseSlotId = false;
				mSlotIdColumnName = CallDB._ID;
			} else {
				mUseSlotId = true;
				mSlotIdColumnName = slotIdColumnName;
			}

			// use NUMBER_PRESENTATION column if available
			// to fill "is call anonymous" field
			String numberPresentationColumnName = mPlatformService.deviceController().getCallProvider().getNumberPresentationColumnName();
			if (numberPresentationColumnName == null) {
				mUseNumberPresentation = false;
				numberPresentationColumnName = CallDB._ID;
			} else {
				mUseNumberPresentation = true;
			}

			// The order must match the COLUMN_*_IDX constants, because toNativeCall and
			// getFullEntries read by position.
			String[] baseColumns = new String[]{
					Calls.NUMBER,
					Calls.TYPE,
					Calls.DATE,
					Calls.DURATION,
					Calls.NEW,
					mSlotIdColumnName,
					Calls._ID,
					numberPresentationColumnName,
					Calls.IS_READ
			};
			mAllColumns = baseColumns;
		}
	}

	@Override
	public void onRequireDeviceInfoReload() {
		// Rebuilds the column choices under mLocker, so an ongoing read or write finishes with the
		// old projection first.
		setup();
	}
}
