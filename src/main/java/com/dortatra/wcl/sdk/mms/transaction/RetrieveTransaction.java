/*
 * Downloads one MMS whose notification row is named by a content URI, stores the retrieved message
 * in the inbox, and reports the outcome through the transaction state. The constructor reads the
 * notification's content location, locked flag and expiry in one query, rewrites the location
 * prefix when the settings ask for it, and registers the RetryScheduler, which release later
 * detaches. process marks the notification as downloading, fetches and parses the M-Retrieve.conf,
 * and skips duplicates by message id and subject. It persists new messages under the module's MMS
 * lock, deletes the notification row, and ends every path by settling a final state and calling
 * notifyObservers.
 */
package com.dortatra.wcl.sdk.mms.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.mms.module.MmsModule;
import com.dortatra.wcl.sdk.mms.util.DownloadManager;
import com.dortatra.wcl.sdk.mms.util.Utils;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.util.KitKatHelper;

import java.util.regex.Pattern;

import wit.android.database.sqlite.ISqliteWrapper;
import wit.android.provider.Telephony;
import wit.com.google.android.mms.MmsException;
import wit.com.google.android.mms.pdu.EncodedStringValue;
import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.PduParser;
import wit.com.google.android.mms.pdu.PduPersister;
import wit.com.google.android.mms.pdu.RetrieveConf;

/**
 * RetrieveTransaction is responsible for retrieving multimedia messages from
 * the MMSC server.
 */
public class RetrieveTransaction extends Transaction {

    private static final boolean DEBUG = true;
    private static final String TAG = "COMLib.Sync.Live.RetrieveTransaction";

    /**
     * Supplies mMmsLock, which process holds while persisting the message and running the
     * follow-up row updates.
     */
    private final MmsModule mMmsModule;
    private final Uri mUri;
    /**
     * Location exactly as stored in the notification, written back onto the saved message;
     * mContentLocation, possibly rewritten, is what gets downloaded and also serves as the
     * transaction id.
     */
    private final String mOriginalContentLocation;
    private final String mContentLocation;

    /**
     * Both are filled by getContentLocation during construction; mExpiry is in seconds and feeds
     * isValid, while mLocked is copied onto the saved message.
     */
    private boolean mLocked;
    private int mExpiry;

    /**
     * Milliseconds slept before downloading on devices without KitKat support.
     */
    private static final int DOWNLOAD_DELAY = 10000;

    // Pdu columns.
    static final String[] PROJECTION = new String[] {
        "ct_l",
        "locked",
        "exp"
    };

    // Content location column.
    static final int COLUMN_CONTENT_LOCATION = 0;

    // Indicates that this message should be deleted from store or kept on store
    static final int COLUMN_LOCKED = 1;

    // Expiration absolute time in seconds.
    static final int COLUMN_EXPIRY = 2;

    /**
     * Recorded on the transaction state at the start of process.
     */
    private boolean mIsManualDownload;

    public RetrieveTransaction(Context context, MmsModule mmsModule, DeviceController deviceController, ISqliteWrapper sqliteWrapper,
            TransactionSettings connectionSettings, String uri, int slotId, boolean isManualDownload) throws MmsException {
        super(context, deviceController, connectionSettings, slotId, sqliteWrapper);
        mMmsModule = mmsModule;
        mIsManualDownload = isManualDownload;

        // Only provider URIs are accepted; any other string makes the constructor throw before any
        // query runs.
        if (!uri.startsWith("content://")) {
            // The uri must be the "content://" style.
            throw new IllegalArgumentException("Initializing from X-Mms-Content-Location is abandoned!");
        }
        mUri = Uri.parse(uri);

        // Throws MmsException when the row can't be read, so a transaction is never built without
        // a location; this call also sets mLocked and mExpiry.
        mOriginalContentLocation = getContentLocation(context, mUri);
        mContentLocation = normalizeContentLocation(mOriginalContentLocation);
        mId = mContentLocation;

        ReportManagerAPI.debug(TAG, "X-Mms-Content-Location: " + mContentLocation);
        // Paired with the detach in release.
        attach(RetryScheduler.getInstance(context, mDeviceController, mSqliteWrapper));
    }

    /**
     * Succeeds only when the query returns exactly one row; zero rows, several rows or a null
     * cursor all end in MmsException, leaving mLocked false and mExpiry 0. The cursor is closed on
     * every path through the finally block.
     */
    private String getContentLocation(Context context, Uri uri) throws MmsException {
        Cursor cursor = mSqliteWrapper.query(context, context.getContentResolver(), uri, PROJECTION, null, null, null);
        mLocked = false;
        mExpiry = 0;

        if (cursor != null) {
            try {
                if ((cursor.getCount() == 1) && cursor.moveToFirst()) {
                    mLocked = cursor.getInt(COLUMN_LOCKED) == 1;
                    mExpiry = cursor.getInt(COLUMN_EXPIRY);
                    // Column indices follow the PROJECTION order: ct_l, locked, exp.
                    return cursor.getString(COLUMN_CONTENT_LOCATION);
                }
            } finally {
                cursor.close();
            }
        }
        throw new MmsException("Cannot get X-Mms-Content-Location from: " + uri);
    }

    /**
     * Returns the input unchanged when it is empty, when there are no settings, or when either the
     * prefix or its replacement is empty.
     */
    private String normalizeContentLocation( String contentLocation) {
        if(!TextUtils.isEmpty(contentLocation) && mTransactionSettings != null ) {
            String textToReplace = mTransactionSettings.getNotificationIndUrlPrefixToReplace();
            String replacementText = mTransactionSettings.getNotificationIndUrlReplacementPrefix();

            if(!TextUtils.isEmpty(textToReplace) && !TextUtils.isEmpty(replacementText)) {
                ReportManagerAPI.debug(TAG, "normalizeContentLocation | contentLocation=" + contentLocation
                        + " | textToReplace=" + textToReplace
                        + " | replacementText=" + replacementText);

                String normalizedCl = contentLocation;
                try {
                    // Pattern.quote makes the prefix match literally, and replaceFirst rewrites
                    // only its first occurrence, wherever it appears: with prefix P and
                    // replacement R, the location PxP becomes RxP. The replacement text is not
                    // quoted, so a '$' or '\' in it is read as a group reference or escape; if
                    // that throws, the error is logged and the original location is returned.
                    normalizedCl = contentLocation.replaceFirst(Pattern.quote(textToReplace),
                                replacementText);
                } catch( Exception e ) {
                    ReportManagerAPI.error(TAG, "normalizeContentLocation", e);
                }

                ReportManagerAPI.debug(TAG, "normalizeContentLocation | normalizedCl=" + normalizedCl);
                return normalizedCl;
            }
        }

        return contentLocation;
    }

    @Override
    public void process() {
        // -1 means no decision about the notification row yet; 1 is forced when the row must be
        // kept after a server-side failure; otherwise it holds the delete count. The finally block
        // uses it to choose the final state.
        int updated = -1;

        try {
            mTransactionState.setManualDownload(mIsManualDownload);

            // Change the downloading state of the M-Notification.ind (129 = downloading).
            DownloadManager downloadManager = DownloadManager.getInstance();
            downloadManager.markState(mUri, 129);

            // Delay the download on pre-KitKat devices.
            if( !KitKatHelper.supportsKitKat() ) {
                // Blocks the calling thread for DOWNLOAD_DELAY.
                delayDownload();
            }

            byte[] resp = getPdu(mContentLocation);
            // A PDU of another type makes the cast throw ClassCastException, which the Throwable
            // handler below treats like any other failure.
            RetrieveConf retrieveConf = (RetrieveConf)new PduParser(resp).parse();

            if (retrieveConf == null) {
                throw new MmsException("Invalid M-Retrieve.conf PDU");
            }

            // Stored on the transaction state before the switch, so it is available even when the
            // status is an error.
            int retrieveStatus = retrieveConf.getRetrieveStatus();
            mTransactionState.setXMmsStatus(retrieveStatus);
            ReportManagerAPI.info(TAG, "run | retrieveStatus=" + retrieveStatus
                    + " | uri=" + mUri
                    + " | charsets=" + Utils.printMmsPartCharset( retrieveConf ));
            Uri retrieveConfUri = null;
            switch (retrieveStatus) {
            // Both 0 and 128 are treated as success; any other value takes the default branch.
            case 0:
            case 128:
                // Retrieval succeeded
                if (isDuplicateMessage(mContext, retrieveConf, mSqliteWrapper)) {
                    mTransactionState.setState(TransactionState.TX_DUPLICATE);
                    mTransactionState.setContentUri(mUri);
                }
                else {
                    // Save the received PDU (must be a M-RETRIEVE.conf).
                    PduPersister persister = PduPersister.getPduPersister(mContext, mDeviceController, mSqliteWrapper);

                    String curFrom = null;
                    if (retrieveConf.getFrom() != null && retrieveConf.getFrom().getTextString() != null) {
                        curFrom = new String(retrieveConf.getFrom().getTextString());
                    }

                    // The notification is loaded when the from text is null or empty, but its
                    // sender is copied only when the from header is entirely absent.
                    if (curFrom == null || curFrom.equals("")) {
                        GenericPdu pdu = persister.load(mUri);

                        // If retrieved conf does not have a from address, take it from the notification.
                        if (pdu != null && retrieveConf.getFrom() == null) {
                            retrieveConf.setFrom(pdu.getFrom());
                        }
                    }

                    synchronized(mMmsModule.mMmsLock) {
                        // Persisted into the inbox for this SIM slot; the returned URI names the
                        // new message row that the next updates target.
                        retrieveConfUri = persister.persist(retrieveConf, Telephony.Mms.Inbox.CONTENT_URI, mSlotId);

                        // The history timestamp keeps the server's date, while the row's date
                        // column is then overwritten with local time in whole seconds, e.g. 5,432
                        // ms becomes 5.
                        mTransactionState.setHistoryTimestamp(retrieveConf.getDate());

                        // Use local time instead of PDU time
                        ContentValues values = new ContentValues(1);
                        values.put("date", Long.valueOf(System.currentTimeMillis() / 1000L));
                        mSqliteWrapper.update(mContext, mContext.getContentResolver(), retrieveConfUri, values, null, null);

                        mTransactionState.setState(TransactionState.SUCCESS);
                        mTransactionState.setContentUri(retrieveConfUri);

                        // Update content-location if necessary
                        updateContentLocation( mContext, retrieveConfUri, mOriginalContentLocation, mLocked, mSqliteWrapper );
                    }
                }
                break;

            default:
                // Retrieval error reported by the server, keep the notification
                mTransactionState.setState(TransactionState.FAILED);
                mTransactionState.setContentUri(mUri);
                // Makes the finally block keep the notification and report FAILED instead of
                // treating the row as gone; the return skips the delete below.
                updated = 1;
                return;
            }

            ReportManagerAPI.debug(TAG, "run | deleting M-Notification.ind, uri=" + mUri + " | new=" + retrieveConfUri);
            // Reached for both a new message and a duplicate, so the notification row is removed
            // in either case.
            updated = mSqliteWrapper.delete(mContext, mContext.getContentResolver(), mUri, null, null);
        } catch (Throwable t) {
            ReportManagerAPI.error(TAG, t.getMessage(), t);

            // Only when the failure came before any decision about the row: the row's presence
            // then decides between keeping it as a failure (1) and treating it as gone (0).
            if( updated < 0 ) {
                updated = existsMms( mUri ) ? 1 : 0;
            }
        } finally {
            // Final state by case: a duplicate stays TX_DUPLICATE; a failure with updated of 0 or
            // less (row gone) becomes TX_DUPLICATE; any other non-success, such as a server error
            // with updated 1, becomes FAILED pointing at the notification URI; SUCCESS is left as
            // is.
            if( mTransactionState.getState() == TransactionState.TX_DUPLICATE ) {
                ReportManagerAPI.error(TAG, "run | finally, retrieval failed, ignoring duplicated uri=" + mUri);
            }
            // Notification no longer exists: handle it as a duplicate
            else if( updated <= 0 &&  mTransactionState.getState() != TransactionState.SUCCESS ) {
                ReportManagerAPI.error(TAG, "run | finally, retrieval failed, ignoring unknown uri=" + mUri);
                mTransactionState.setState(TransactionState.TX_DUPLICATE);
            }
            // MMS transaction result
            else if( mTransactionState.getState() != TransactionState.SUCCESS ) {
                ReportManagerAPI.error(TAG, "run | finally, retrieval failed, state="
                        + mTransactionState.getState() + " uri=" + mUri);
                mTransactionState.setState(TransactionState.FAILED);
                mTransactionState.setContentUri(mUri);
            }

            // Runs on every path, including the early return from the default branch.
            notifyObservers();
        }
    }

    /**
     * True when the query yields at least one row; any exception is logged and gives false.
     */
    private boolean existsMms( Uri uri ) {
        Cursor c = null;
        try {
            c = mSqliteWrapper.query(mContext, mContext.getContentResolver(), uri, new String[] { "_id" }, null, null, null);
            return c.moveToNext();
        } catch( Exception ex ) {
            ReportManagerAPI.error(TAG, "Error verifying MMS uri:" + mUri, ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    private void delayDownload() {
        try {
            // An interrupt ends the wait early and the download goes ahead; the interrupt is not
            // re-raised.
            Thread.sleep(DOWNLOAD_DELAY);
        } catch(InterruptedException ex) {
            // no-op
        }
    }

    /**
     * Looks for stored M-Retrieve.conf rows with the same message id; no message id or no matching
     * row means not a duplicate. Matching rows are then compared by subject.
     */
    private static boolean isDuplicateMessage(Context context, RetrieveConf rc, ISqliteWrapper sqliteWrapper) {
        byte[] rawMessageId = rc.getMessageId();
        if (rawMessageId != null) {
            String messageId = new String(rawMessageId);
            String selection = "(m_id = ? AND m_type = ?)";
            // 132 = M-Retrieve.conf message type
            String[] selectionArgs = new String[] {
                messageId, String.valueOf(132)
            };

            Cursor cursor = sqliteWrapper.query(context, context.getContentResolver(), Telephony.Mms.CONTENT_URI, new String[] { "_id", "sub", "sub_cs" }, selection, selectionArgs, null);
            if (cursor != null) {
                try {
                    if ((cursor.getCount() > 0)) {
                        return isDuplicateMessageExtra(cursor, rc);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Compares the subjects of the stored messages with the received one.
     */
    private static boolean isDuplicateMessageExtra(Cursor cursor, RetrieveConf rc) {
        EncodedStringValue encodedSubjectStored = null;
        EncodedStringValue encodedSubjectReceived = rc.getSubject();
        String subjectReceived = null;
        if (encodedSubjectReceived != null) {
            subjectReceived = encodedSubjectReceived.getString();
        }

        // Walks the matching rows in order and returns at the first decisive row: both subjects
        // absent, both present with equal non-empty text, or both with empty text give true;
        // differing non-empty text gives false. A row where only one side has non-empty text is
        // skipped, and running out of rows gives false.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int subjectIndex = cursor.getColumnIndex("sub");
            int subjectCharsetIndex = cursor.getColumnIndex("sub_cs");
            String subject = cursor.getString(subjectIndex);
            int subjectCharset = cursor.getInt(subjectCharsetIndex);
            if (subject != null) {
                // Rebuilds an encoded value from the stored text and charset so both sides are
                // compared as strings from getString.
                encodedSubjectStored = new EncodedStringValue(subjectCharset, PduPersister.getBytes(subject));
            }
            if (encodedSubjectStored == null && encodedSubjectReceived == null) {
                return true;
            } else if (encodedSubjectStored != null && encodedSubjectReceived != null) {
                String subjectStored = encodedSubjectStored.getString();
                if (!TextUtils.isEmpty(subjectStored) && !TextUtils.isEmpty(subjectReceived)) {
                    return subjectStored.equals(subjectReceived);
                }
                else if (TextUtils.isEmpty(subjectStored) && TextUtils.isEmpty(subjectReceived)) {
                    return true;
                }
            }
            cursor.moveToNext();
        }

        return false;
    }

    /**
     * Stores the location and locked flag together in one update on the given row.
     */
    private static void updateContentLocation(Context context, Uri uri, String contentLocation, boolean locked, ISqliteWrapper sqliteWrapper) {
        ContentValues values = new ContentValues(2);
        values.put("ct_l", contentLocation);
        values.put("locked", Boolean.valueOf(locked));
        sqliteWrapper.update(context, context.getContentResolver(), uri, values, null, null);
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public boolean isValid() {
        // Expiry is in seconds, so it is scaled to milliseconds first: mExpiry 1,000 gives
        // 1,000,000 ms, long past, so invalid; an expiry column of 0 is likewise always invalid.
        boolean valid = (mExpiry * 1000L) >= System.currentTimeMillis();
        ReportManagerAPI.debug(TAG, "expiry: " + mExpiry + ", isValid:" + valid);

        return valid;
    }

    @Override
    public void release(Context context) {
        detach(RetryScheduler.getInstance(context, mDeviceController, mSqliteWrapper));
    }

}
