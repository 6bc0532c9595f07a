package com.dortatra.wcl.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Telephony.Sms;
import android.provider.Telephony.TextBasedSmsColumns;
import android.text.TextUtils;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.jni.NativeRef;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.util.JavaUtils;
import com.dortatra.wcl.util.KitKatHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class to provide consumer methods to interact with the native SMS store.
 */
public class SMSSyncConsumer extends NativeRef implements PlatformService.ReloadDeviceInfoCallback {
    private static final String TAG = "COMLib.Sync.SMSConsumer";
    /**
     * This caps the ids in one IN query. For example, 250 ids become blocks of 100, 100 and 50.
     */
    private static final int BULK_SIZE = 100; // Maximum number of ids per query

    private final DeviceController mDeviceController;
    private final ContentResolver mResolver;
    /**
     * Inserts, updates and column setup hold this lock, so a batch is written with one consistent
     * set of column names. Deletes do not take it because they never read those columns.
     */
    private final Object mPlatformLocker = new Object();

    /**
     * True if a slot id column is available, stored in {@link #mSlotIdColumn}.
     */
    private boolean mUseSlotId;
    /**
     * When {@link #mUseSlotId} is true, the column to use, else {@link android.provider.BaseColumns#_ID}.
     */
    private String mSlotIdColumn;

    /**
     * True if a delivery date column is available, stored in {@link #mDeliverDateColumn}.
     */
    private boolean mUseDeliverDate;

    /**
     * When {@link #mUseDeliverDate} is true, the column to use, else {@link Sms#DATE}.
     */
    private String mDeliverDateColumn;

    /**
     * Columns are resolved here once, and again only when a device info reload is requested after
     * start().
     */
    private SMSSyncConsumer(long nativeRef) {
        m_native = nativeRef;
        mResolver = COMLibApp.getContext().getContentResolver();
        mDeviceController = PlatformService.getInstance().deviceController();
        setupPlatform();
    }

    /*
     * Subscribes to device info reload notifications.
     */
    private void start() {
        PlatformService.subscribeDeviceInfoReloadRequired(this);
    }

    /*
     * Unsubscribes from device info reload notifications.
     */
    private void stop() {
        PlatformService.unsubscribeDeviceInfoReloadRequired(this);
    }

    @Override
    public void onRequireDeviceInfoReload() {
        // This runs under mPlatformLocker, so a batch that is already being written finishes with
        // the old columns.
        setupPlatform();
    }

    /**
     * Method to process new messages natively, returns the new native IDs.
     *
     * @param messages The list of new messages to be processed.
     * @return A hashmap with the message's previous ID as key and the new native ID as value.
     */
    public Map<Long, Long> processNewSMSs(List<NativeSMS> messages) {
        // Keys are the messages' prior native ids, so messages sharing an id, for example several
        // still at INVALID_ID, keep only the last entry. Messages that fail are left out. An
        // exception stops the loop, and the entries gathered so far are returned.
        Map<Long, Long> map = new HashMap<>();
        synchronized (mPlatformLocker) {
            try {
                for (NativeSMS message : messages) {
                    Uri result = mResolver.insert(Sms.CONTENT_URI, convertToContentValues(message));

                    if (result == null) {
                        ReportManagerAPI.warn(TAG, "Invalid message URI, ignoring");
                        continue;
                    }

                    // parseId gives -1 when the URI has no trailing segment.
                    long id = ContentUris.parseId(result);
                    if (id < 0) {
                        ReportManagerAPI.warn(TAG, "Invalid URI '" + result + "'");
                        continue;
                    }

                    map.put(message.getNativeId(), id);
                }
            }
            catch (Exception e) {
                ReportManagerAPI.error(TAG, "Error processing new messages - exception: " + e.getMessage());
            }
        }
        return map;
    }

    /**
     * Method to process updated messages natively.
     *
     * @param messages The list of updated messages to be processed.
     */
    public void processUpdatedSMSs(List<NativeSMS> messages) {
        synchronized (mPlatformLocker) {
            try {
                for (NativeSMS message : messages) {
                    // Rows are addressed by native id. An exception skips all remaining messages.
                    Uri uri = ContentUris.withAppendedId(Sms.CONTENT_URI, message.getNativeId());
                    mResolver.update(uri, convertToContentValues(message), null, null);
                }
            }
            catch (Exception e) {
                ReportManagerAPI.error(TAG, "Error processing updated messages - exception: " + e.getMessage());
            }
        }
    }

    /**
     * Method to process deleted messages natively.
     *
     * @param ids The list of IDs to be deleted.
     */
    public void processDeletedSMSs(List<Long> ids) {
        // An exception on one id skips the rest of the list.
        try {
            for (long id : ids) {
                Uri uri = ContentUris.withAppendedId(Sms.CONTENT_URI, id);
                mResolver.delete(uri, null, null);
            }
        }
        catch (Exception e) {
            ReportManagerAPI.error(TAG, "Error processing deleted messages - exception: " + e.getMessage());
        }
    }

    /**
     * Method to process deleted threads/conversations natively (this is different from a deleted message, since it will delete the messages of the whole thread/conversation).
     *
     * @param ids The list of message IDs whose threads are to be deleted.
     */
    public void processDeletedSMSThreads(List<Long> ids) {
        // Each id is resolved on its own. Two ids in the same thread cause two deletes, and the
        // second one matches nothing.
        try {
            for (long id : ids) {
                long threadId = getThreadId(id);

                // Sanity
                if (threadId == -1) {
                    continue;
                }
                processDeletedSMSThread(threadId);
            }
        }
        catch (Exception e) {
            ReportManagerAPI.error(TAG, "Error processing deleted messages - exception: " + e.getMessage());
        }
    }

    public void processDeletedSMSThread(Long threadId) {
        try {
            // Only these five types are removed. Rows of any other type in the thread, such as
            // drafts, are kept.
            mResolver.delete(Sms.CONTENT_URI,
                    Sms.TYPE + " IN (?, ?, ?, ?, ?) AND (" + Sms.THREAD_ID + " = ?)",
                    new String[]{String.valueOf(Sms.MESSAGE_TYPE_INBOX),
                            String.valueOf(Sms.MESSAGE_TYPE_SENT),
                            String.valueOf(Sms.MESSAGE_TYPE_FAILED),
                            String.valueOf(Sms.MESSAGE_TYPE_QUEUED),
                            String.valueOf(Sms.MESSAGE_TYPE_OUTBOX),
                            String.valueOf(threadId)});
        }
        catch (Exception e) {
            ReportManagerAPI.error(TAG, "Error processing deleted thread - exception: " + e.getMessage());
        }
    }

    /**
     * Method to setup all the variables that depend on the Platform API, in a
     * way that they can change at runtime if the phone changes the platform
     * API.
     */
    private void setupPlatform() {
        // After this runs, both column fields are non-null because each falls back to a default
        // name. The use flags alone decide whether the column is written.
        synchronized (mPlatformLocker) {
            // Setup the deliver date
            {
                String column = mDeviceController.getSMSProvider().getDeliveryDateDBColumnName();
                mUseDeliverDate = column != null;
                if (!mUseDeliverDate) {
                    column = Sms.DATE;
                }
                mDeliverDateColumn = column;
            }

            // Setup the multi-SIM column
            {
                // On single-SIM devices, any slot column reported by the provider is ignored.
                if (!mDeviceController.getTelephonyManager().isMultiSIMDevice()) {
                    // If the device is not multi-SIM, don't consider the column
                    mSlotIdColumn = null;
                }
                else {
                    // Try to get the column from the SMS provider
                    mSlotIdColumn = mDeviceController.getSMSProvider().getSlotIdDBColumnName();
                }
                mUseSlotId = mSlotIdColumn != null;
                if (!mUseSlotId) {
                    mSlotIdColumn = BaseColumns._ID;
                }
            }

        }
    }

    /**
     * Retrieves the thread ID given the message ID, returns NativeSMS.INVALID_ID if it wasn't detected.
     *
     * @param id The unique message identifier.
     * @return The thread ID or NativeSMS.INVALID_ID.
     */
    private long getThreadId(long id) {
        // query may return a null cursor. The resulting exception is logged and INVALID_ID is
        // returned.
        long threadId = NativeSMS.INVALID_ID;

        Cursor cursor = null;
        try {
            Uri uri = ContentUris.withAppendedId(Sms.CONTENT_URI, id);
            cursor = mResolver.query(uri, new String[]{Sms.THREAD_ID}, null, null, null);

            if (!cursor.moveToFirst()) {
                return threadId;
            }
            threadId = cursor.getLong(0);
        }
        catch (Exception e) {
            ReportManagerAPI.error(TAG, "Error obtaining thread id - exception: " + e.getMessage());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return threadId;
    }

    private ContentValues convertToContentValues(NativeSMS message) {
        // Incoming messages ignore their state. Outgoing messages in NONE, TRANSFERRED, QUEUED or
        // OUTBOX are stored as sent with no status. date stays -1 except for DELIVERED and FAILED.
        int type = Sms.MESSAGE_TYPE_SENT;
        int status = Sms.STATUS_NONE;
        long date = -1;

        if (message.isIncoming()) {
            type = Sms.MESSAGE_TYPE_INBOX;
        }
        else {
            switch (message.getState()) {
                case NativeSMS.STATE_OUTBOX:
                    break;
                case NativeSMS.STATE_DELIVERED: // setting STATUS_COMPLETE forces delivered
                    status = Sms.STATUS_COMPLETE;
                    date = message.getStateTimestamp();
                    break;
                case NativeSMS.STATE_FAILED:
                    type = Sms.MESSAGE_TYPE_FAILED;
                    date = message.getStateTimestamp();
                    break;
            }
        }

        // The base 8 values are type, status, address, body, date, seen, protocol and read. This
        // number is only the initial capacity.
        final int numberOfValues = 8 + (mUseDeliverDate ? 1 : 0) + (mUseSlotId ? 1 : 0);
        ContentValues values = new ContentValues(numberOfValues);
        values.put(TextBasedSmsColumns.TYPE, type);
        values.put(TextBasedSmsColumns.STATUS, status);
        values.put(TextBasedSmsColumns.ADDRESS, message.getPeer());
        values.put(TextBasedSmsColumns.BODY, message.getContent());
        values.put(TextBasedSmsColumns.DATE, message.getTimestamp());
        values.put(TextBasedSmsColumns.SEEN, 1);
        if (TextUtils.isEmpty(message.getProtocol())) {
            values.putNull(TextBasedSmsColumns.PROTOCOL);
        }
        else {
            values.put(TextBasedSmsColumns.PROTOCOL, message.getProtocol());
        }

        // Outgoing messages and incoming read messages are marked as read
        {
            // When READ is omitted for unread incoming messages, an insert gets the provider
            // default and an update keeps the stored value. An update therefore never clears the
            // read flag.
            boolean read = !message.isIncoming() || message.isRead();
            if (read) {
                values.put(Sms.READ, 1);
            }
        }

        // Set the date if it was requested, is valid and has an information converter available
        if (mUseDeliverDate && date > 0) {
            // The converted string gates the write and is the stored value.
            final String converted = mDeviceController.getSMSProvider().convertDeliveryDateToDBValue(date);
            if (!TextUtils.isEmpty(converted)) {
                values.put(mDeliverDateColumn, converted);
            }
        }

        // Set the SIM slot id/sub id if it was requested and has a valid value available
        if (mUseSlotId) {
            // INVALID_ID is passed on as well, and an empty result leaves the slot column out.
            final String slotIdFormatted = mDeviceController.getSMSProvider().convertSlotIdToDBValue(message.getSlotId());
            if (!TextUtils.isEmpty(slotIdFormatted)) {
                values.put(mSlotIdColumn, slotIdFormatted);
            }
        }
        return values;
    }

    /**
     * Deletes the messages or threads of the given native ids, depending on the type of their conversation.
     *
     * @param nativeIds The native ids involved in the thread deletion.
     */
    private void syncDeletedThreads(List<Long> nativeIds) {
        // Thread types are looked up in one batch, then each id deletes either its own row or its
        // whole thread, depending on that type.
        Set<Long> threadsToProcess = new HashSet<>();
        Set<Long> cleanedThreadIds = new HashSet<>();
        Map<Long, Long> nativeIdsToThreads = new HashMap<>();
        Map<Long, Integer> threadIdsToTypes = new HashMap<>();

        // Query the ids in blocks of limited size.
        List<List<Long>> partitionedNativeIds = JavaUtils.partitionList(nativeIds, BULK_SIZE);
        for (List<Long> partition : partitionedNativeIds) {
            Cursor cursor = null;
            try {
                // Retrieve the native ids mapping, to easily know which thread identifier is being processed
                MultipleColumnQueryCtx queryCtx = new MultipleColumnQueryCtx(BaseColumns._ID, partition);
                cursor = mResolver.query(Sms.CONTENT_URI, new String[]{BaseColumns._ID, Sms.THREAD_ID}, queryCtx.query, queryCtx.args, null);

                // continue still runs finally, so the cursor is closed before the next block.
                if (!cursor.moveToFirst()) {
                    continue;
                }

                // Note: the deleted ids may belong to more than one thread
                do {
                    Long nativeId = cursor.getLong(0);
                    Long threadId = cursor.getLong(1);

                    threadsToProcess.add(threadId);
                    nativeIdsToThreads.put(nativeId, threadId);
                }
                while (cursor.moveToNext());
            }
            catch (Exception e) {
                ReportManagerAPI.error(TAG, "Error obtaining thread ids - exception: " + e.getMessage());
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Gather the conversation types of the involved threads
        if (!threadsToProcess.isEmpty()) {
            // This URI returns one row per thread with a type column. Only types 0 and 1 lead to a
            // delete.
            Uri uri = Uri.parse("content://mms-sms/conversations?simple=true");
            Cursor cursor = null;
            try {
                MultipleColumnQueryCtx queryCtx = new MultipleColumnQueryCtx(BaseColumns._ID, new ArrayList<>(threadsToProcess));
                cursor = mResolver.query(uri, new String[]{BaseColumns._ID, Sms.TYPE}, queryCtx.query, queryCtx.args, null);

                if (cursor.moveToFirst()) {
                    do {
                        threadIdsToTypes.put(cursor.getLong(0), cursor.getInt(1));
                    }
                    while (cursor.moveToNext());
                }
            }
            catch (Exception e) {
                ReportManagerAPI.error(TAG, "Error obtaining thread types - exception: " + e.getMessage());
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Clean up, keeping a set of already cleaned threads to avoid deleting them again
            for (long nativeId : nativeIds) {
                Long threadId = nativeIdsToThreads.get(nativeId);
                if ((threadId != null) && !cleanedThreadIds.contains(threadId)) {
                    Integer conversationType = threadIdsToTypes.get(threadId);
                    if (conversationType == null) {
                        continue;
                    }

                    // Conversation type 1: delete only this message
                    if (conversationType == 1) {
                        processDeletedSMSs(Collections.singletonList(nativeId));
                    }
                    // Conversation type 0: delete the whole thread and remember it
                    else if (conversationType == 0) {
                        processDeletedSMSThread(threadId);
                        cleanedThreadIds.add(threadId);
                    }
                }
            }
        }
    }

    /**
     * Returns true if this application is currently the default sms app.
     *
     * @return true if this {@link COMLibApp} is the default SMS application.
     */
    private static boolean isDefaultSmsApp() {
        return KitKatHelper.isDefaultSmsApp(COMLibApp.getContext());
    }
}
