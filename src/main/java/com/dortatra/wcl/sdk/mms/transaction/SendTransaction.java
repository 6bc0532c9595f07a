/*
 * Sends one stored MMS request named by a content URI and records the server's answer on that row.
 * process checks the rate limit, loads the SendReq, composes and sends it with the progress token
 * taken from the URI id, parses the M-Send.conf, and requires its transaction id to match the
 * request's. A status of 128 stores the message id and moves the row to the Sent box with SUCCESS.
 * Every other outcome, including the early returns, is turned into FAILED in the finally block
 * before notifyObservers runs.
 */
package com.dortatra.wcl.sdk.mms.transaction;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.mms.util.RateController;
import com.dortatra.wcl.sdk.mms.util.SendingProgressTokenManager;
import com.dortatra.wcl.sdk.mms.util.Utils;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import java.util.Arrays;

import wit.android.database.sqlite.ISqliteWrapper;
import wit.android.provider.Telephony;
import wit.com.google.android.mms.MmsException;
import wit.com.google.android.mms.pdu.PduComposer;
import wit.com.google.android.mms.pdu.PduParser;
import wit.com.google.android.mms.pdu.PduPersister;
import wit.com.google.android.mms.pdu.SendConf;
import wit.com.google.android.mms.pdu.SendReq;

/**
 * This class is responsible for sending a MMS request to the server.
 */
public class SendTransaction extends Transaction {

    private static final String TAG = "COMLib.Sync.Live.SendTransaction";
    private static boolean DEBUG = true;

    /**
     * Stored request row; its numeric id also serves as the progress token, and mId holds the same
     * URI string.
     */
    private final Uri mSendReqURI;
    private Thread mThread;

    public SendTransaction(Context context, DeviceController deviceController,
                ISqliteWrapper sqliteWrapper, TransactionSettings connectionSettings,
                String uri, int slotId) {
            super(context, deviceController, connectionSettings, slotId, sqliteWrapper);
            mId = uri;
            mSendReqURI = Uri.parse(uri);
            // Registers the shared RetryScheduler with this transaction.
            attach(RetryScheduler.getInstance(context, mDeviceController, mSqliteWrapper));
    }

    @Override
    public void process() {
        try {
            RateController rateCtlr = RateController.getInstance();
            // Sending stops only when the limit is passed and the user has not allowed more; the
            // state then stays non-success, so the finally block marks the transaction FAILED.
            if (rateCtlr.isLimitSurpassed() && !rateCtlr.isAllowedByUser()) {
                ReportManagerAPI.error(TAG, "run | sending rate limit surpassed.");
                return;
            }

            PduPersister persister = PduPersister.getPduPersister(mContext, mDeviceController, mSqliteWrapper);
            SendReq sendReq = (SendReq)persister.load(mSendReqURI);

            // The id is the last path segment of the URI, e.g. a URI ending in /42 gives 42.
            long progressToken = ContentUris.parseId(mSendReqURI);
            ReportManagerAPI.debug(TAG, "run | send PDU with transactionId=" + new String(sendReq.getTransactionId())
                    + " | timestamp=" + sendReq.getDate()
                    + " | charsets=" + Utils.printMmsPartCharset( sendReq ) );

            byte[] response =  sendPdu(
                    SendingProgressTokenManager.get(progressToken),
                    new PduComposer(mContext, sendReq, mSqliteWrapper).make());

            // Removed only after sendPdu returns; lookup and removal use the same id.
            SendingProgressTokenManager.remove(progressToken);
            if (DEBUG) ReportManagerAPI.debug(TAG, "run | send mms id=" + mId + " | resp=" + new String(response));

            SendConf sendConf = (SendConf) new PduParser(response).parse();
            if (sendConf == null) {
                throw new MmsException("Invalid M-Send.SendConf PDU");
            }

            // SendReq and SendConf transaction ids must match
            byte[] sendReqId = sendReq.getTransactionId();
            byte[] sendConfId = sendConf.getTransactionId();
            ReportManagerAPI.debug(TAG, "run | new transactionId=" + new String(sendConfId)
                    + " | messageId=" + (sendConf.getMessageId() == null ? "null" : new String(sendConf.getMessageId())));
            // Byte-wise comparison, where two nulls also count as equal; on mismatch the return
            // leaves the row untouched and the finally block reports FAILED.
            if (!Arrays.equals(sendReqId, sendConfId)) {
                ReportManagerAPI.error(TAG, "run | inconsistent transactionId, sendReq="
                        + new String(sendReqId) + " | sendConf=" + new String(sendConfId));
                return;
            }

            ContentValues values = new ContentValues(2);
            int responseStatus = sendConf.getResponseStatus();
            ReportManagerAPI.info(TAG, "run | responseStatus=" + responseStatus + " | uri=" + mSendReqURI);
            values.put("resp_st", responseStatus);

            // 128 = response status OK
            if (responseStatus != 128) {
                // Only resp_st is written, so the request row records the server's error code
                // before the finally block marks FAILED.
                mSqliteWrapper.update(mContext, mContext.getContentResolver(), mSendReqURI, values, null, null);
                ReportManagerAPI.error(TAG, "run | server returned an error code=" + responseStatus);
                return;
            }

            // Written together with resp_st in one update before the move, so the row carries both
            // when it reaches the Sent box.
            String messageId = PduPersister.toIsoString(sendConf.getMessageId());
            values.put("m_id", messageId);
            mSqliteWrapper.update(mContext, mContext.getContentResolver(), mSendReqURI, values, null, null);

            // The returned URI is the row's new location, reported with SUCCESS.
            Uri uri = persister.move(mSendReqURI, Telephony.Mms.Sent.CONTENT_URI);
            mTransactionState.setState(TransactionState.SUCCESS);
            mTransactionState.setContentUri(uri);
        } catch (Throwable t) {
            ReportManagerAPI.error(TAG, t.getMessage(), t);
        }
        finally {
            // Any state other than SUCCESS, whether left by an early return or an exception, ends
            // as FAILED pointing at the request URI.
            if( mTransactionState.getState() != TransactionState.SUCCESS ) {
                mTransactionState.setState(TransactionState.FAILED);
                mTransactionState.setContentUri(mSendReqURI);
                ReportManagerAPI.error(TAG, "run | finally, delivery failed");
            }

            notifyObservers();
        }
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public boolean isValid() {
        // Send requests have no expiry check, so this transaction is always valid.
        return true;
    }

    @Override
    public void release(Context context) {
        // no-op
    }
}
