package com.dortatra.wcl.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Telephony.Sms;
import android.text.TextUtils;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.jni.NativeRef;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Feeds rows from the SMS provider to the native side through onSyncCheck and onSyncAdd, and
 * watches the provider so changes can be reported by id. The platform-specific column names are
 * read again whenever device info has to be reloaded.
 */
public class SMSSyncProducer extends NativeRef implements PlatformService.ReloadDeviceInfoCallback {
    
    /**
     * These are compared with the result of onSyncCheck. Any value other than CHECK_ACTION_IGNORE
     * counts against the batch limit in processCursor, but only CHECK_ACTION_NEW leads to
     * onSyncAdd.
     */
    private static final int CHECK_ACTION_IGNORE    = 0;
    private static final int CHECK_ACTION_NOTHING   = 1;
    private static final int CHECK_ACTION_NEW       = 2;
    
    private static final String TAG = "COMLib.Sync.SMSProducer";
    
    private static final int QuerySelectBulkSize = 500;
    
    /**
     * Guards mSlotIdColumn and mDeliverDateColumn. setupPlatform can rewrite them on a reload
     * while a sync is building its projection.
     */
    private final         Object             mPlatformLocker   = new Object();
    private final         DeviceController   mDeviceController;
    private final ContentResolver    mResolver;
    private final LogObserver        mLogObserver;
    
    /**
     * Stays null unless the device reports multiple SIMs and the provider names a slot column. A
     * null value drops the slot column from the projection.
     */
    private String                   mSlotIdColumn = null;
    private String                   mDeliverDateColumn;
    
    private SMSSyncProducer(long nativeRef) {
        m_native = nativeRef;
        mDeviceController   = PlatformService.getInstance().deviceController();
        mResolver           = COMLibApp.getContext().getContentResolver();
        mLogObserver        = new LogObserver(this);
        
        // Runs before start(), so the columns are set before the first query or change callback.
        setupPlatform();
    }
    
    private void start() {
        mLogObserver.start();
        PlatformService.subscribeDeviceInfoReloadRequired(this);
    }
    
    private void stop() {
        mLogObserver.stop();
        PlatformService.unsubscribeDeviceInfoReloadRequired(this);
    }
    
    @Override
    public void onRequireDeviceInfoReload() {
        setupPlatform();
    }
    
    /**
     * The column order is fixed because processCursor reads by index: 0 id, 1 type, 2 read, 3
     * status, 4 date, 5 delivery date, 6 address, 7 body, 8 slot. The slot column is always last,
     * so a count of 9 marks that it is present.
     */
    public String[] syncColumns() {
        synchronized (mPlatformLocker) {
            if (mSlotIdColumn == null) {
                return new String[] { Sms._ID, Sms.TYPE, Sms.READ, Sms.STATUS, Sms.DATE, mDeliverDateColumn, Sms.ADDRESS, Sms.BODY };
            }
            return new String[] { Sms._ID, Sms.TYPE, Sms.READ, Sms.STATUS, Sms.DATE, mDeliverDateColumn, Sms.ADDRESS, Sms.BODY, mSlotIdColumn };
        }
    }
    
    /**
     * Returns a cursor on its first row, or null if there is no match. The caller owns the
     * returned cursor and must close it.
     */
    public Cursor syncOne(long id) {
        Cursor cursor = mResolver.query(Sms.CONTENT_URI, syncColumns(), Sms._ID + " = ?", new String[] { String.valueOf(id) }, null);
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }
    
    /**
     * A null or empty list returns null without running a query. With n ids, n parameters are
     * bound in one query; for example, 3 ids give "_id IN (?,?,?)".
     */
    public Cursor syncSome(List<Long> ids) {
        if (ids == null || ids.size() == 0)
            return null;
        final String[] columns = syncColumns();
        // The capacity is only a starting size; the builder grows as needed.
        final StringBuilder sbFilter = new StringBuilder(8 + 2 * ids.size());
        sbFilter.append(Sms._ID);
        sbFilter.append(" IN (?");
        // The first "?" is already written, so this loop adds size-1 more.
        for (int i = ids.size() - 1; i > 0; --i)
            sbFilter.append(",?");
        sbFilter.append(")");
        final String query = sbFilter.toString();
        final String[] args = new String[ids.size()];
        for (int i = 0; i < ids.size(); ++i)
            args[i] = String.valueOf(ids.get(i));
        Cursor cursor = mResolver.query(Sms.CONTENT_URI, columns, query, args, null);
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }
    
    public Cursor syncAll() {
        // Drafts are left out. Rows come newest first, so a batched processCursor handles recent
        // messages first.
        Cursor cursor = mResolver.query(Sms.CONTENT_URI, syncColumns(), "type IN (?, ?, ?, ?, ?)", new String[] {
                String.valueOf(Sms.MESSAGE_TYPE_INBOX),
                String.valueOf(Sms.MESSAGE_TYPE_SENT),
                String.valueOf(Sms.MESSAGE_TYPE_FAILED),
                String.valueOf(Sms.MESSAGE_TYPE_QUEUED),
                String.valueOf(Sms.MESSAGE_TYPE_OUTBOX),
        }, Sms.DATE + " DESC");
        
        if (cursor == null)
            return null;
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }
    
    /**
     * Returns a list with all syncable ID's.
     * 
     * @return The list of ID's.
     */
    public List<Integer> getAllIds() {
        String[] projection = new String[] {
            Sms._ID
        };
        String[] selectionArgs = new String[] {
            String.valueOf(Sms.MESSAGE_TYPE_INBOX),
            String.valueOf(Sms.MESSAGE_TYPE_SENT),
            String.valueOf(Sms.MESSAGE_TYPE_FAILED),
            String.valueOf(Sms.MESSAGE_TYPE_QUEUED),
            String.valueOf(Sms.MESSAGE_TYPE_OUTBOX),
        };
        
        // The types and ordering are the same as in syncAll, so both return the same set of rows.
        List<Integer> idList = new ArrayList<Integer>();
        
        Cursor cursor = null;
        try {
            cursor = mResolver.query(
                    Sms.CONTENT_URI,
                    projection,
                    "type IN (?, ?, ?, ?, ?)",
                    selectionArgs,
                    Sms.DATE + " DESC");
            
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int currentValue = cursor.getInt(0);
                    idList.add(currentValue);
                } while (cursor.moveToNext() == true);
            }
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "getAllIds", e);
            // If a failure happens part way through, any ids already read are discarded, so
            // callers get either every id or none.
            idList = new ArrayList<Integer>();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        
        return idList;
    }
    
    public int getCursorNumRows(Cursor cursor) {
        if (cursor == null)
            return 0;
        return cursor.getCount();
    }
    
    /**
     * Consumes the cursor in batches. It needs a cursor already on a valid row, such as the ones
     * the sync* methods return. It returns the same cursor on the next unprocessed row, or null
     * once the rows run out, in which case it has closed the cursor. Ignored rows do not count
     * toward the limit. For example, with a limit of 2 and rows NEW, IGNORE, NOTHING, NEW, the
     * call stops on the fourth row and returns it.
     */
    public Cursor processCursor(Cursor cursor, int numEntriesToProcess) {
        if (cursor == null)
            return null;
        
        final boolean hasSlotId = (cursor.getColumnCount() == 9); // _ID, TYPE, READ, STATUS, DATE, DELIVERY_DATE, ADDRESS, BODY, SLOTID
        
        // A value of zero or below still processes one entry, so each call makes progress.
        if (numEntriesToProcess <= 0)
            numEntriesToProcess = 1;
        
        for (;;) {
            long nativeID = cursor.getLong(0);
            int type = cursor.getInt(1);
            int state = convertState(type, cursor.getInt(3));
            String dbDeliveryDateValue = cursor.getString(5);
            // A null result is passed to native code as 0 here and in onSyncAdd.
            Long convertedValue = mDeviceController.getSMSProvider().convertDeliveryDateFromDBValue(dbDeliveryDateValue);
            int itemStatus = onSyncCheck(nativeID, cursor.getLong(4), cursor.getInt(2) == 1, state, convertedValue == null ? 0 : convertedValue);
            
            if (itemStatus == CHECK_ACTION_IGNORE) {
                if (!cursor.moveToNext()) {
                    // No more entries!
                    cursor.close();
                    cursor = null;
                    break;
                }
            } else {
                // Stays -1 if there is no slot column, the value is null, or the conversion
                // returns null or throws. A conversion error is only logged, and the row is still
                // added.
                int slotId = -1;
                if (hasSlotId == true) {
                    String slotValue = cursor.getString(8);
                    if (slotValue != null) {
                        try {
                            Integer converSlot = mDeviceController.getSMSProvider().convertSlotIdFromDBValue(slotValue);
                            if (converSlot != null) {
                                slotId = converSlot.intValue();
                            }
                        } catch (Exception e) {
                            ReportManagerAPI.error(TAG, "failed to obtain slotId | dbValue=" + slotValue + ", error=" + e.getMessage());
                        }
                    }
                }
                
                // Process the message
                if (itemStatus == CHECK_ACTION_NEW) {
                    onSyncAdd(nativeID, cursor.getString(6), cursor.getString(7), cursor.getLong(4), (type == Sms.MESSAGE_TYPE_INBOX), cursor.getInt(2) == 1, state, slotId, convertedValue == null ? 0 : convertedValue);
                }
                
                if (!cursor.moveToNext()) {
                    // No more entries!
                    cursor.close();
                    cursor = null;
                    break;
                }
                // If we exhausted the limit of entries to process, leave.
                if (--numEntriesToProcess == 0)
                    break;
            }
        }
        
        return cursor;
    }
    
    public native void onEntryChanged(long nativeID);
    
    public native int onSyncCheck(long nativeID, long date, boolean read, int state, long deliverDate);
    
    public native void onSyncAdd(long nativeID, String address, String body, long date, boolean incoming, boolean read, int state, int slotId, long deliverDate);
    
    /**
     * Maps provider type and status to the native state codes. A sent message whose status is
     * complete gives 3. Other statuses below STATUS_FAILED, which include STATUS_NONE and
     * STATUS_PENDING, give 1. STATUS_FAILED gives 2.
     */
    private static int convertState(int type, int nativeStatus) {
        switch (type) {
            case Sms.MESSAGE_TYPE_INBOX:
                return 1;
            case Sms.MESSAGE_TYPE_SENT:
                if (nativeStatus == Sms.STATUS_COMPLETE)
                    return 3;
                if (nativeStatus < Sms.STATUS_FAILED)
                    return 1;
                return 2;
            case Sms.MESSAGE_TYPE_FAILED:
                return 2;
            case Sms.MESSAGE_TYPE_OUTBOX:
                return 4;
            case Sms.MESSAGE_TYPE_QUEUED:
                return 5;
            default:
                // TYPE_ALL, TYPE_DRAFT
                break;
        }
        return 0;
    }
    
    private void setupPlatform() {
        synchronized (mPlatformLocker) {
            String deliveryDateColumn = mDeviceController.getSMSProvider().getDeliveryDateDBColumnName();
            // Index 5 of the projection must always name a real column, so a provider without a
            // delivery date column falls back to the send date.
            if (deliveryDateColumn == null) {
                // Set default column, which is DATE
                deliveryDateColumn = Sms.DATE;
            }
            mDeliverDateColumn = deliveryDateColumn;
            
            if (mDeviceController.getTelephonyManager().isMultiSIMDevice() == true) {
                mSlotIdColumn = mDeviceController.getSMSProvider().getSlotIdDBColumnName();
            }
        }
    }
    
    /**
     * Listens to the SMS URI and its descendants. mRegistered makes start and stop idempotent, so
     * repeated calls never register or unregister twice.
     */
    private class LogObserver extends ContentObserver {
        private static final String                 TAG                 = "COMLib.Sync.SMSProducer.Observer";
        private              SMSSyncProducer        mProducer;
        private              AtomicBoolean          mRegistered         = new AtomicBoolean(false);
        
        LogObserver(SMSSyncProducer producer) {
            // Change callbacks are delivered on the COMLibApp looper thread.
            super(new Handler(COMLibApp.getLooper()));
            mProducer = producer;
        }
        
        public void start() {
            final boolean old = mRegistered.getAndSet(true);
            if (old == false) {
                mProducer.mResolver.registerContentObserver(Sms.CONTENT_URI, true, this);
                ReportManagerAPI.info(TAG, "log observer started");
            }
        }
        
        public void stop() {
            final boolean old = mRegistered.getAndSet(false);
            if (old == true) {
                mProducer.mResolver.unregisterContentObserver(this);
                ReportManagerAPI.info(TAG, "log observer stopped");
            }
        }
        
        @Override
        public void onChange(boolean selfChange) {
            // The callback without a URI is routed as a null URI, which forces a full sync.
            onChange(selfChange, null);
        }
        
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Check for special case(s), not sure how to handle....
            final String path = uri == null ? null : uri.getPath();
            if (TextUtils.isEmpty(path)) {
                // Empty/NULL path... Special case it, force a full sync.
                mProducer.onEntryChanged(-1L);
                return;
            }
            final String safePath = path.toLowerCase();
            if (safePath.startsWith("/raw") || safePath.startsWith("/conversations") || safePath.startsWith("/draft")) {
                // Not sure what these are, notify full sync.
                mProducer.onEntryChanged(-1L);
                return;
            }
            try {
                // If the Uri is not parseable to an entry in the SMS table, a NumberFormatException will be thrown.
                long id = ContentUris.parseId(uri);
                mProducer.onEntryChanged(id);
            } catch (NumberFormatException nfe) {
                mProducer.onEntryChanged(-1L);
            } catch (UnsupportedOperationException uoe) {
                mProducer.onEntryChanged(-1L);
            }
        }
        
    }
}
