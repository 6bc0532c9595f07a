package com.dortatra.wcl.sdk.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.support.v4.content.ContextCompat;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Static helper over the Android call log. Every read and write first checks the runtime
 * permission; without it reads return an empty list and writes return true without touching the
 * log.
 */
public class CallDB implements BaseColumns {
    
    /** Log identifier */
    private static final String TAG = "CallDB";

    /** Rejected call type */
    private static final int TYPE_REJECTED = 5;

    /** Row projection - fields to retrieve */
	private static final String[] SQL_COLUMNS_ALL = {
         CallLog.Calls.NUMBER,
         CallLog.Calls.TYPE,
         CallLog.Calls.DATE,
         CallLog.Calls.DURATION,
         CallLog.Calls.NEW,
         CallLog.Calls._ID,
	 };

    /** Where clause - select all calls of the handled types with date greater than */
    private static final String SQL_WHERE_SINCE = CallLog.Calls.TYPE + " IN (" +
                                                 CallLog.Calls.MISSED_TYPE + "," +
                                                 CallLog.Calls.INCOMING_TYPE + "," +
                                                 CallLog.Calls.OUTGOING_TYPE + "," +
                                                 TYPE_REJECTED + ")" +
                                                 " AND " +
                                                 CallLog.Calls.DATE + " > ?";

    /** Where clause - select all events with the given _id */
    private static final String SQL_WHERE_ID = _ID + " = ?";

    /** Order by clause - sort by ascending id */
    private static final String SQL_SORT_ID_ASC = _ID + " ASC";

    /** Order by clause - sort by ascending date */
    private static final String SQL_SORT_DATE_ASC = CallLog.Calls.DATE + " ASC";
    
    /** Generic native access */
    private static ContentResolver sResolver = COMLib.getContext().getContentResolver();

    /**
     * This class cannot be instantiated
     */
    private CallDB() {}

    /**
     * Initialize this module
     */
    static void init() {
        ReportManagerAPI.trace(TAG, "Call DB initialized");
    }
	

    /**
     * Get current call synchronization primary keys
     *
     * @return Current call table primary keys
     */
    static ArrayList<SyncPrimaryKey> getSyncPrimaryKey() {
    	
        ArrayList<SyncPrimaryKey> pkList = new ArrayList<SyncPrimaryKey>();
        Cursor cursor = null;

        try {
            // Without READ_CALL_LOG the cursor stays null and an empty list is returned. The diff
            // in CallSyncManager walks this list assuming it is sorted by ascending _ID.
            if (hasReadCallLogPermission()) cursor = sResolver.query(CallLog.Calls.CONTENT_URI,
                            				   new String[] { _ID, CallLog.Calls.DATE, CallLog.Calls.NEW },
                            				   null, null, SQL_SORT_ID_ASC);

            if ((cursor != null) && cursor.moveToFirst()) {
                // Sizes the list to the row count so it does not regrow while rows are added.
                pkList.ensureCapacity(cursor.getCount());
                do {
                    // Indices follow the projection above: 0 = _ID, 1 = DATE, 2 = NEW. The flag is
                    // true when NEW is 0.
                    pkList.add(new SyncPrimaryKey(cursor.getLong(0), cursor.getLong(1), cursor.getInt(2) == 0));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // On a failure mid-scan the rows read so far stay in the returned list.
            ReportManagerAPI.error(TAG, "CallDB exception", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return pkList;
    }


    /**
     * Get all calls since the given time
     *
     * @param since Time from which calls are fetched
     * @param maxCount Maximum number of calls to fetch
     *
     * @return Calls since the given time
     */
    static ArrayList<NativeCall> getSince(long since, int maxCount) {

    	// maxCount must not be negative. The ArrayList constructor would throw here, outside the
    	// try.
    	ArrayList<NativeCall> nativeCallList = new ArrayList<NativeCall>(maxCount);
        Cursor cursor = null;

        try {
            // The date test is strict, so a row dated exactly `since` is excluded. Ascending date
            // order makes the last element the newest, which the caller uses as the next `since`.
            if (hasReadCallLogPermission()) cursor = sResolver.query(CallLog.Calls.CONTENT_URI,
                             				   SQL_COLUMNS_ALL,
                             				   SQL_WHERE_SINCE, new String[] { String.valueOf(since) },
                             				   SQL_SORT_DATE_ASC);

            // After moveToNext the position is the index of the next row, so the loop stops once
            // maxCount rows are added. With maxCount 3, positions 0, 1 and 2 are added. The first
            // matching row is always added, even when maxCount is 0.
            if ((cursor != null) && cursor.moveToFirst()) {
                do {
                	nativeCallList.add(convertToNativeCall(cursor));
                } while (cursor.moveToNext() && (cursor.getPosition() < maxCount));                
            }
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "CallDB exception", e);
        } finally {
            if (cursor != null) cursor.close();
        }

        return nativeCallList;
    }

    /**
     * Get calls by native id
     *
     * @param nativeIdList Ids of the calls to be fetched
     * @return Fetched calls that exist
     */
    static ArrayList<NativeCall> get(ArrayList<Long> nativeIdList) {
    	
    	ArrayList<NativeCall> nativeCallList = new ArrayList<NativeCall>();
    	Cursor cursor = null;
    	
    	// One query per id. Ids with no row add nothing, so the result can be shorter than the
    	// input. A failure on one id is logged and the loop moves on to the next id.
    	for(long nativeId: nativeIdList) {
    		try {
    			if (hasReadCallLogPermission()) cursor = sResolver.query(CallLog.Calls.CONTENT_URI,
    					SQL_COLUMNS_ALL,
    					SQL_WHERE_ID,
    					new String[] { String.valueOf(nativeId) },
    					null);
    	        
    	        if ((cursor != null) && cursor.moveToFirst()) {
    	            do {
    	            	nativeCallList.add(convertToNativeCall(cursor));
    	            } while (cursor.moveToNext());                
    	        }
    		} catch (Exception e) {
    			ReportManagerAPI.error(TAG, "CallDB exception", e);
    		} finally {
    			if (cursor != null) cursor.close();
    		}
    	}

        return nativeCallList;
    }


    /**
     * Update a native call
     *
     * @param nativeCall Call object to be updated in the native call logs
     *
     * @return Operation result
     */
    static boolean set(NativeCall nativeCall) {

    	ContentValues values = convertToContentValues(nativeCall);

        ReportManagerAPI.trace(TAG, "Set Call: " + nativeCall.getNetworkId() + "; Is new: " + nativeCall.isNew());

        // New calls are inserted and get the new row id written back. Existing calls are updated
        // by their native id. The update is outside the try, so its exceptions reach the caller.
        if (nativeCall.isNew()) {
            try {
                if (hasWriteCallLogPermission()) {
                    Uri insertedURI = sResolver.insert(CallLog.Calls.CONTENT_URI, values);
                    // parseId reads the numeric last path segment of the inserted row's URI.
                    nativeCall.setNativeId(ContentUris.parseId(insertedURI));
                }
            } catch (Exception e) {
                ReportManagerAPI.error(TAG, "CallDB exception", e);
            }
        } else {
            // Update an existing call
        	if (hasWriteCallLogPermission()) sResolver.update(ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI , nativeCall.getNativeId()),
                            values, null, null);
        }

        // Always true, even when permission was missing or the insert failed.
        return true;
    }

    /**
     * Delete a native call
     *
     * @param nativeId Id of the call to be deleted from android native call logs
     * @return Operation result
     */
    static boolean delete(Long nativeId) {

    	// Unboxing means a null id throws here, before the try.
    	String[] args = {Long.toString(nativeId)};
    	
        try {
        	// If no row has this _ID nothing is deleted and the method still returns true.
        	if (hasWriteCallLogPermission()) sResolver.delete(CallLog.Calls.CONTENT_URI, _ID + "=?", args);
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "CallDB exception", e);
        }

        return true;
    }
    
    /**
     * Checked on every call, so a permission granted or revoked at runtime takes effect at once.
     */
    static boolean hasReadCallLogPermission() {
    	return (ContextCompat.checkSelfPermission(COMLib.getContext(), android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED);
    }
    
    static boolean hasWriteCallLogPermission() {
    	return (ContextCompat.checkSelfPermission(COMLib.getContext(), android.Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED);
    }
    
    /**
     * Convert native call to ContentValues
     *
     * @param nativeCall Native call to be converted
     *
     * @return ContentValues representing the given call
     */
    private static ContentValues convertToContentValues(NativeCall nativeCall) {
    	
        // Set the type
        int type;
        // Missed takes precedence over rejected when both are set. Outgoing calls ignore both
        // flags.
        if (nativeCall.isIncoming()) {
        	if(nativeCall.isMissed()) {
        		type = CallLog.Calls.MISSED_TYPE;
        	} else if (nativeCall.isRejected()) {
        		type = TYPE_REJECTED;
        	} else {
        		type = CallLog.Calls.INCOMING_TYPE;
        	}
        } else {
            type = CallLog.Calls.OUTGOING_TYPE;
        }

        ContentValues values = new ContentValues(6);
        values.put(CallLog.Calls.NUMBER, nativeCall.getPeer());
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, nativeCall.getTimestamp());
        values.put(CallLog.Calls.DURATION, nativeCall.getDuration());

        // NEW stores the inverse of "displayed"; convertToNativeCall inverts it back.
        values.put(CallLog.Calls.NEW, !nativeCall.isDisplayed());
        // PRESENTATION exists only from KITKAT, so it is written only where the platform defines
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            values.put(CallLog.Calls.NUMBER_PRESENTATION, CallLog.Calls.PRESENTATION_ALLOWED);

        return values;
    }

    /**
     * Convert call ContentProvider cursor to call object
     *
     * @param cursor Call cursor to be converted
     *
     * @return Call representing the current cursor row
     */
    private static NativeCall convertToNativeCall(Cursor cursor) {

    	// Column indices follow SQL_COLUMNS_ALL: 0 NUMBER, 1 TYPE, 2 DATE, 3 DURATION, 4 NEW, 5
    	// _ID. Reordering that array breaks these reads.
    	NativeCall nativeCall = new NativeCall();

        nativeCall.setPeer(cursor.getString(0));
        nativeCall.setTimestamp(cursor.getLong(2));
        // A new random network id is made on every conversion, so reading the same row twice gives
        // two different ids.
        nativeCall.setNetworkId(UUID.randomUUID().toString());
        nativeCall.setDuration(cursor.getLong(3));
        nativeCall.setDisplayed(!(cursor.getInt(4) > 0));
        nativeCall.setNativeId(cursor.getLong(5));

        // get() does not filter by type, so other values can reach here. For those, this method
        // leaves the direction flags unset.
        switch (cursor.getInt(1)) {
        	case CallLog.Calls.INCOMING_TYPE: {
        		nativeCall.setIncoming(true);
        		nativeCall.setMissed(false);
        		break;
        	}
        	case CallLog.Calls.OUTGOING_TYPE: {
        		nativeCall.setIncoming(false);
        		nativeCall.setMissed(false);
        		break;
        	}
        	case CallLog.Calls.MISSED_TYPE: {
        		nativeCall.setIncoming(true);
        		nativeCall.setMissed(true);
        		break;
        	}
        	case TYPE_REJECTED: {
        		nativeCall.setIncoming(true);
        		nativeCall.setRejected(true);
        		break;
        	}
        }
        
        return nativeCall;
    }

}
