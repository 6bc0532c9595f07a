/*
 * Reads and updates MMS rows through the Telephony MMS content provider, and reads and writes a
 * separate sync table reached through Telephony.WMmsSync. Lookups map between native row ids, MMS
 * message ids (m_id), network ids and thread ids, and read addresses, parts, slot ids and
 * per-recipient report status. The sync table links a native id to a network id with a pendingSync
 * flag: storeNativeIdNetworkIdLink writes it, and loadNativeId, loadNetworkId and
 * loadSyncPendingNativeIds read it. Most calls go through the injected ISqliteWrapper, but
 * markNativeMmsAsRead uses the ContentResolver directly. Many methods log failures and return a
 * fallback value such as -1, null, an empty string or an empty list.
 */
package com.dortatra.wcl.sdk.mms;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import java.util.ArrayList;
import java.util.List;

import wit.android.database.sqlite.ISqliteWrapper;
import wit.android.provider.Telephony;
import wit.com.google.android.mms.pdu.DeliveryInd;
import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.PduPersister;
import wit.com.google.android.mms.pdu.ReadOrigInd;

/**
 * Class that handles MMS in the database
 */
public class MmsDatabase {

    private static final String TAG = "COMLib.Sync.Live.MMSDatabase";

    /**
     * Every provider call takes this context and its ContentResolver; it is assigned only in the
     * constructor.
     */
    private Context mContext;

    private final ISqliteWrapper mSqliteWrapper;
    private final DeviceController mDeviceController;

    /**
     * Stores the three dependencies as given, with no null checks, so a null argument fails later
     * at the first call that uses it.
     */
    public MmsDatabase(Context context, DeviceController deviceController, ISqliteWrapper sqliteWrapper) {
        this.mContext = context;
        this.mSqliteWrapper = sqliteWrapper;
        this.mDeviceController = deviceController;
    }

	/**
	 * Disables MMS auto-accept setting
	 * @param uri MMS uri
	 */
	public void disableAutoAccept(Uri uri) {
		try {
			ContentValues values = new ContentValues();
			// No selection is passed, so every row the uri addresses gets allow_autoaccept set to
			// 0.
			values.put("allow_autoaccept", 0);
			// The affected-row count is only logged; a failure is logged and swallowed, so callers
			// cannot tell whether anything changed.
			int updated = mSqliteWrapper.update(this.mContext, this.mContext.getContentResolver(), uri, values, null, null);
			ReportManagerAPI.debug(TAG, "disableAutoAccept | updated=" + updated);
		} catch (Exception e) {
			ReportManagerAPI.error(TAG, "unable to disable auto-accept", e);
		}
	}

	/**
	 * Gets auto-accept MMS date
	 * @param nativeId native message id
	 * @return date or -1 on error
	 */
	public long getAutoAcceptMmsDateMillis(long nativeId) {
		Cursor cursor = null;
		try {
		    // The id is appended as a path segment so the query targets a single message row; the
		    // selection then also requires allow_autoaccept = 1, so a message with auto-accept
		    // disabled yields no row and -1.
		    Uri uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, nativeId);
		    String[] projection = new String[] { "date" };
		    String selection = "allow_autoaccept = 1";
		    cursor = mSqliteWrapper.query(this.mContext, this.mContext.getContentResolver(),
		            uri, projection, selection, null, null);
		    if ((cursor != null) && (cursor.moveToFirst())) {
		        long date = cursor.getLong(0);
		        // The date column is converted from seconds to milliseconds, for example 1234
		        // becomes 1234000.
		        return date*1000L;
		    }
		} catch (Exception ex) {
		    ReportManagerAPI.error(TAG, "Error:" + ex, ex);
		} finally {
		    if (cursor != null) {
		        cursor.close();
		    }
		}

		return -1L;
	}

    /**
     * Find Mms message ids given their native ids
     *
     * @param nativeIds native message ids
     * @return list of Mms message ids
     */
    public List<String> getMmsMessageIds(List<Long> nativeIds) {

        List<String> msgIds = new ArrayList<String>();
        Cursor cursor = null;
        try {

            // Ids are joined into an IN list, for example [3, 7] becomes "_id IN (3,7)"; a null
            // projection returns all columns, so m_id is then located by name.
            cursor = mSqliteWrapper.query(this.mContext, this.mContext.getContentResolver(),
                    Telephony.Mms.CONTENT_URI, null,
                    "_id IN (" + TextUtils.join(",", nativeIds) + ")", null, null);

            // getColumnIndex returns -1 when the column is absent, and the list then stays empty.
            int coldMessageId = cursor.getColumnIndex("m_id");
            if (cursor.moveToFirst() && coldMessageId >= 0) {
                do {
                    // Results follow cursor order, not input order, and ids with no matching row
                    // are simply absent, so the list can be shorter than nativeIds.
                    msgIds.add(cursor.getString(coldMessageId));
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ReportManagerAPI.error(TAG, "Error:" + ex, ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return msgIds;
    }

	/**
	 * Retrieves Mms Pdu given a native message id
	 * @param nativeId native message id
	 * @return Mms Pdu
	 */
    public GenericPdu retrieveMmsPdu(String nativeId) {
		// The id string becomes a path segment, so "42" addresses the row at CONTENT_URI/42.
		return retrieveMmsPdu(Telephony.Mms.CONTENT_URI.buildUpon().appendPath(nativeId).build());
	}

    public GenericPdu retrieveMmsPdu(Uri uri) {
        GenericPdu pdu = null;
        try {
            // The persister is built from the same context, device controller and wrapper as this
            // class; any exception is logged and null is returned, so callers must check for null.
            pdu = PduPersister.getPduPersister(this.mContext, this.mDeviceController, this.mSqliteWrapper).load(uri);
        } catch (Exception me) {
	        ReportManagerAPI.error(TAG, "retrieveMmsPdu | failed loading mms from uri=" + uri, me);
        }
        return pdu;
    }

    /**
	 * Retrieves mms slot Id from a native messageId
	 * @param nativeId native message id
	 * @return slot Id
	 */
	public int retrieveSlotId(long nativeId) {

		// Stays -1 when no column name is available, no row is found, the value cannot be
		// converted or the query fails.
		int slotId = -1;
		// The device's MMS provider supplies the column name and the wrapper translates it; an
		// empty or null result skips the query entirely.
		String columnName = mSqliteWrapper.translateSlotIdColumnName(mDeviceController.getMMSProvider().getSlotIdDBColumnName());
		if (!TextUtils.isEmpty(columnName)) {
			Cursor cursor = null;
			try {
				Uri uri = Uri.parse(Telephony.Mms.CONTENT_URI.toString() + "/" + nativeId);
				String[] projection = new String[] {columnName};
				cursor = mSqliteWrapper.query(mContext, mContext.getContentResolver(),
						uri, projection,
					null, null, null);

				if ((cursor != null) && (cursor.moveToFirst())) {
					// The raw column text is converted by the provider, and a null conversion
					// leaves slotId at -1.
					Integer value = mDeviceController.getMMSProvider().convertSlotIdFromDBValue(cursor.getString(0));
					if (value != null) {
						slotId = value;
					}
				}
			} catch (Exception e) {
				ReportManagerAPI.error(TAG, "retrieveSlotId | unable to load slotId", e);
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}

		return slotId;
	}

    /**
     * Get from address for MMS message
     * @param nativeId MMS native message id
     * @return from address or empty string
     */
    public String getMessageFromAddress(long nativeId) {
        // The addr sub-path of a message holds one row per address, each tagged with a type.
        Uri uri = Uri.parse(Telephony.Mms.CONTENT_URI.toString() + "/" + nativeId + "/addr");
        String selection = "type = ?";
        // 137 is the "from" address type
        String[] selectionArgs = new String[] { String.valueOf(137) };
        String[] projection = { "address" };
        // The query runs before the try block, so only errors raised while reading the cursor are
        // logged here.
        Cursor cursor = mSqliteWrapper.query(mContext, mContext.getContentResolver(),
                uri, projection, selection, selectionArgs, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first matching row is used; the value is returned as stored, which may
                // be null.
                return cursor.getString(0);
            }
        } catch (Exception ex) {
            ReportManagerAPI.error(TAG, "getMessageFromAddress", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // An empty string is returned when no row matches or reading fails.
        return "";
    }

	/**
	 * Get to addresses for MMS message
	 * @param nativeId MMS native message id
	 * @return ArrayList of addresses
	 */
	public ArrayList<String> getMessageToAddresses(long nativeId) {

		Uri uri = Uri.parse(Telephony.Mms.CONTENT_URI.toString() + "/" + nativeId + "/addr");
		ArrayList<String> addresses = new ArrayList<String>();
		String selection = "type = ?";
		// 151 is the "to" address type
		String[] selectionArgs = new String[] { String.valueOf(151) };
		String[] projection = { "address" };
		// Same addr lookup as getMessageFromAddress, but every matching row is collected in cursor
		// order.
		Cursor cursor = mSqliteWrapper.query(mContext, mContext.getContentResolver(),
				uri, projection, selection, selectionArgs, null);
		try {
			if ((cursor != null) && (cursor.moveToFirst())) {
				do {
					String address = cursor.getString(0);
					// Rows with a null address are skipped, so the list can be shorter than the
					// number of rows.
					if (address != null) {
						addresses.add(address);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ReportManagerAPI.error(TAG, "getMessageToAddresses", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return addresses;
	}

    /**
     * Public entry point that always searches with message type 128; the two-argument form stays
     * private.
     */
    public long findNativeIdByMessageId(String messageId) {
        return findNativeIdByMessageId(messageId, 128);
    }

	/**
	 * Find native messageId for a given messageId
	 * @param messageId message id
	 * @param messageType MMS message type
	 * @return native message id
	 */
	private long findNativeIdByMessageId(String messageId, int messageType) {

		// Both m_id and m_type must match, and the first row's _id is returned, or -1 when none
		// matches.
		String selection =
			"(" +
			"m_id = ? AND " +
			"m_type = ?)";
		String[] selectionArgs = new String[] {messageId, String.valueOf(messageType)};
		String[] projection = new String[] { "_id" };
		// No catch block exists here, so a query or read exception propagates to the caller; the
		// finally block still closes the cursor.
		Cursor cursor = mSqliteWrapper.query(mContext, mContext.getContentResolver(),
				Telephony.Mms.CONTENT_URI, projection, selection, selectionArgs, null);

		try {
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return -1;
	}

	/**
	 * Gets native messageId from networkId
	 * @param networkId network id
	 * @return native message id
	 */
	public String loadNativeId(String networkId) {
		String nativeId = null;
		// A null or empty networkId returns null without querying.
		if (!TextUtils.isEmpty(networkId)) {
			Cursor cursor = null;
			try {
				// The lookup is encoded entirely in the uri path as
				// nativeId/networkId/<networkId>, with no selection; the answer is the first
				// column of the first row.
				Uri uri = Telephony.WMmsSync.contentUriBuilder(COMLibApp.getContext())
						.appendPath("nativeId")
						.appendPath("networkId")
						.appendPath(networkId)
						.build();
				cursor = mSqliteWrapper.query(mContext, mContext.getContentResolver(),
						uri, null,
						null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					nativeId = cursor.getString(0);
				}
			} catch (Exception e) {
				ReportManagerAPI.error(TAG, "loadNativeId | unable to load nativeId | networkId=" + networkId, e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return nativeId;
	}

	/**
	 * Gets networkId from native message id
	 * @param nativeId native message id
	 * @return networkId
	 */
	public String loadNetworkId(String nativeId) {
		String networkId = null;
		// Mirror of loadNativeId: a null or empty nativeId returns null without querying.
		if (!TextUtils.isEmpty(nativeId)) {
			Cursor cursor = null;
			try {
				// The path order is reversed, networkId/nativeId/<nativeId>, to ask for the
				// network id.
				Uri uri = Telephony.WMmsSync.contentUriBuilder(COMLibApp.getContext())
						.appendPath("networkId")
						.appendPath("nativeId")
						.appendPath(nativeId)
						.build();
				cursor = mSqliteWrapper.query(mContext, mContext.getContentResolver(),
						uri, null,
						null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					networkId = cursor.getString(0);
				}
			} catch (Exception e) {
				ReportManagerAPI.error(TAG, "loadNetworkId | unable to load networkId | nativeId=" + nativeId, e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return networkId;
	}

	/**
	 * Store nativeId/networkId links for further usage
	 * @param nativeId native id
	 * @param networkId network id
	 * @param syncPending true if need sync
	 */
	public void storeNativeIdNetworkIdLink(String nativeId, String networkId, boolean syncPending) {
		ReportManagerAPI.debug(TAG, "storeNativeIdNetworkIdLink | nativeId=" + nativeId + " | networkId=" + networkId + " | pendingSync=" + syncPending);

		// Nothing is stored when networkId is null or empty; nativeId is not checked.
		if (!TextUtils.isEmpty(networkId)) {
			Cursor cursor = null;
			try {
				Uri uri = Telephony.WMmsSync.contentUri(COMLibApp.getContext());
				cursor = mSqliteWrapper.query(mContext, mContext.getContentResolver(),
						uri, new String[]{"nativeId"},
					"networkId = ? AND nativeId = ?",
					new String[]{networkId, nativeId}, null);

				// A row matching both ids only has pendingSync rewritten. Otherwise a new row is
				// inserted, so a networkId already linked to a different nativeId gains a second
				// row instead of being changed.
				if (cursor != null && cursor.moveToFirst()) {
					//Update the link if need
					ContentValues cv = new ContentValues();
					cv.put("nativeId", nativeId);
					cv.put("pendingSync", syncPending);
					mSqliteWrapper.update(mContext, mContext.getContentResolver(), uri, cv,
							"networkId = ? AND nativeId = ?",
							new String[]{networkId, nativeId});
				}
				else {
					//Store the new link if not already exists
					ContentValues values = new ContentValues();
					values.put("networkId", networkId);
					values.put("nativeId", nativeId);
					values.put("pendingSync", syncPending);
					mSqliteWrapper.insert(mContext, mContext.getContentResolver(), uri, values);
				}
			} catch (Exception e) {
				ReportManagerAPI.error(TAG, "storeNativeIdNetworkIdLink | unable to store link | nativeId=" + nativeId + " | networkId=" + networkId, e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Load sync pending list
	 * @return list of native ids of MMS pending sync
	 */
	public List<String> loadSyncPendingNativeIds() {
		List<String> list = new ArrayList<String>();
		Cursor cursor = null;
		try {
			Uri uri = Telephony.WMmsSync.contentUri(COMLibApp.getContext());
			// Only rows whose pendingSync equals "1" are read, ordered by _id ascending, so the
			// earliest inserted links come first.
			cursor = mSqliteWrapper.query(mContext, mContext.getContentResolver(),
					uri, new String[] {"nativeId"},
					"pendingSync = ?", new String[]{"1"},
					"_id ASC");

			if (cursor != null && cursor.moveToFirst()) {
				do {
					// nativeId is read as an int and converted back to text, so a stored 42 is
					// returned as "42".
					list.add(String.valueOf(cursor.getInt(0)));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			ReportManagerAPI.error(TAG, "loadSyncPendingNativeIds | unable load sync pending native ids", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Removes a MMS
	 * @param nativeId native message id
	 */
    public int deleteMmsFromDatabaseInternal(String nativeId) {
        ReportManagerAPI.debug(TAG, "deleteMmsFromDatabaseInternal | nativeId=" + nativeId);

        // 0 is returned for a null or empty id or a failed delete; otherwise the provider's
        // deleted-row count is returned.
        int deletedCount = 0;
        if (!TextUtils.isEmpty(nativeId)) {
            Uri uri;
            try {
                // remove the record from the MMS table
                uri = Telephony.Mms.CONTENT_URI.buildUpon().appendPath(nativeId).build();
                // Only the message row is deleted here; its parts are removed separately by
                // deleteMmsContentFromDatabaseInternal.
                deletedCount = mSqliteWrapper.delete(mContext, mContext.getContentResolver(), uri, null, null);
            } catch (Exception ex) {
                ReportManagerAPI.error(TAG, "deleteMmsFromDatabaseInternal", ex);
            }
        }

        return deletedCount;
	}

	/**
	 * Removes a MMS content
	 * @param nativeId native message id
	 */
    public int deleteMmsContentFromDatabaseInternal(String nativeId) {
        ReportManagerAPI.debug(TAG, "deleteMmsContentFromDatabaseInternal | nativeId=" + nativeId);

        int deletedCount = 0;
        if (!TextUtils.isEmpty(nativeId)) {
        	// Parts live in their own table and are matched by their mid column, which holds the
        	// owning message's native id.
        	Uri uri = Uri.parse("content://mms/part");
        	Cursor c = mSqliteWrapper.query(mContext, mContext.getContentResolver(),
                uri, new String[]{"_id"}, "mid = ?",
                new String[]{nativeId}, null);
        	try {
    	        if (c!=null && c.moveToFirst()) {
    	        	do {
			        	// Each part is deleted on its own and a failure is only warned about, so
			        	// the loop continues. The total counts successful deletes only: with three
			        	// parts and one failure, it is 2 if each delete reports 1.
			        	try {
			        		// id is the individual id of the part to remove from DB
			        		uri = Uri.parse("content://mms/part/" + c.getLong(0));
                            deletedCount += mSqliteWrapper.delete(mContext, mContext.getContentResolver(), uri, null, null);
    		            } catch (Throwable e) {
    		            	ReportManagerAPI.warn(TAG, "deleteMmsContentFromDatabaseInternal | unable to delete MMS content");
    		            }
    	        	} while(c.moveToNext());
    	        } else {
    	        	ReportManagerAPI.warn(TAG, "deleteMmsContentFromDatabaseInternal | no part found");
    	        }
			} finally {
				if (c != null) {
					c.close();
				}
			}
        }


        return deletedCount;
    }

	/**
	 * Marks incoming messages as read
	 * @param nativeId null for all native message, else only for that nativeId
	 * @param dateSeconds MMS sent date before or equal to that date
	 * @param readStatus read status
     * @param seenStatus seen status
	 */
	public void markNativeMmsAsRead(String nativeId, long dateSeconds, boolean readStatus, boolean seenStatus) {
        Uri uriSMSURI = Uri.parse("content://mms");
        // With no nativeId, the update targets the whole mms table and not a single message.
        if(nativeId != null)
        {
            uriSMSURI = Uri.parse("content://mms" + "/" + nativeId);
        }
        ContentValues values = new ContentValues();
        values.put("read", readStatus?1:0);
        values.put("seen", seenStatus?1:0);

        // Only rows whose read column is 0 are changed, so rows already marked read are never
        // updated by this method.
        String whereClause = "read == ?";

        String[] whereArgs;
        // A positive dateSeconds adds an upper bound on date, compared in seconds; zero or a
        // negative value applies no date limit.
        if (dateSeconds > 0)
        {
            whereClause += " AND date <= ?";
            whereArgs = new String[] { "0", String.valueOf(dateSeconds) };
        }
        else
        {
            whereArgs = new String[] { "0" };
        }

        try
        {
            // The affected-row count is ignored, and failures are logged and swallowed.
            mContext.getContentResolver().update(uriSMSURI, values, whereClause, whereArgs);
		}
		catch (Exception ex)
		{
            ReportManagerAPI.error(TAG, "markNativeMmsAsRead", ex);
		}
	}

	/**
	 * Return the message's thread id
	**/
	public long findThreadId(GenericPdu pdu, int type) {
		String messageId;
		// 134 is a delivery indication, otherwise a read-orig indication
		if (type == 134) {
			// The message id bytes are decoded with the platform default charset.
			messageId = new String(((DeliveryInd) pdu).getMessageId());
		} else {
			messageId = new String(((ReadOrigInd) pdu).getMessageId());
		}

		String selection =
			"(" +
			"m_id = ? AND " +
			"m_type = 128" +
			")";
		String[] selectionArgs = new String[] { messageId };
		String[] projection = new String[] { "thread_id" };
		Cursor cursor = mSqliteWrapper.query(mContext, mContext.getContentResolver(),
				Telephony.Mms.CONTENT_URI, projection, selection, selectionArgs, null);

		try {
			// Exactly one matching row is required; zero or several matches return -1.
			if ((cursor != null) && (cursor.getCount() == 1) && cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return -1L;
	}

	/**
	 * Return the message's native id
	**/
	public long findMessageId(GenericPdu pdu, int type) {
		String messageId;
		// 134 is a delivery indication, otherwise a read-orig indication
		if (type == 134) {
			// Same cast rule as findThreadId; this method differs only in returning _id instead of
			// thread_id.
			messageId = new String(((DeliveryInd) pdu).getMessageId());
		} else {
			messageId = new String(((ReadOrigInd) pdu).getMessageId());
		}

		String selection =
			"(" +
			"m_id = ? AND " +
			"m_type = 128" +
			")";
		String[] selectionArgs = new String[] { messageId };
		String[] projection = new String[] { "_id" };
		Cursor cursor = mSqliteWrapper.query(mContext, mContext.getContentResolver(),
				Telephony.Mms.CONTENT_URI, projection, selection, selectionArgs, null);

		try {
			// As in findThreadId, an ambiguous match with more than one row returns -1.
			if ((cursor != null) && (cursor.getCount() == 1) && cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return -1L;
	}

    /**
     * Returns address <-> Report_status list
     * @param nativeId   MMS nativeId
     *
     * @return  Addresses list
     */
    public List<Pair<String, MmsReportStatus>> getRecipientsReportStatus(long nativeId) {
        Cursor cursor = null;
        // The projection order fixes the column indices used below: 0 is address, 1 is
        // delivery_status and 2 is read_status.
        final String[] REPORT_REQUEST_PROJECTION = new String[] {
                "address",
                "delivery_status",
                "read_status",
        };

        List<Pair<String, MmsReportStatus>> stateList = new ArrayList<Pair<String, MmsReportStatus>>();
        try {
            cursor = mSqliteWrapper.query(mContext, mContext.getContentResolver(),
                    Uri.withAppendedPath(Telephony.Mms.REPORT_STATUS_URI, Long.toString(nativeId)),
                    REPORT_REQUEST_PROJECTION, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst())
                {
                    do {
                        String address = cursor.getString(0);

                        MmsReportStatus status = new MmsReportStatus();

                        // Look for a READ Notification first
                        int readStatus = cursor.getInt(2);
                        // A read_status of 128 sets both read and delivered, and delivery_status
                        // is consulted only when that test fails. For example, read 0 with
                        // delivery 129 gives delivered only.
                        if (readStatus == 128) {
                            status.read = true;
                            status.delivered = true;
                        }
                        else
                        {
                            // No read notification, check the delivery status
                            int deliveryStatus = cursor.getInt(1);

                            if (deliveryStatus == 129) {
                                status.delivered = true;
                            }
                        }

                        // Recipients with neither flag set are left out, so an empty list can mean
                        // either no reports or a failed query.
                        if (status.delivered || status.read) {
                            stateList.add(new Pair<String, MmsReportStatus>(address, status));
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            ReportManagerAPI.error(TAG, "Error:" + ex, ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return stateList;
    }


    /**
     * A mutable holder filled by getRecipientsReportStatus; both flags start false.
     */
    public static class MmsReportStatus {
        public boolean read = false;
        public boolean delivered = false;
    }

}
