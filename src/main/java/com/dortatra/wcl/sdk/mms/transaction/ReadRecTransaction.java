package com.dortatra.wcl.sdk.mms.transaction;

import android.content.Context;
import android.net.Uri;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import wit.android.database.sqlite.ISqliteWrapper;
import wit.com.google.android.mms.pdu.EncodedStringValue;
import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.MultimediaMessagePdu;
import wit.com.google.android.mms.pdu.PduComposer;
import wit.com.google.android.mms.pdu.PduHeaders;
import wit.com.google.android.mms.pdu.PduPersister;
import wit.com.google.android.mms.pdu.ReadRecInd;
import wit.com.google.android.mms.pdu.RetrieveConf;

/**
 * Sends the read report (m-read-rec-ind) of a received message to its sender.
 */
public class ReadRecTransaction extends Transaction {
    private static final String TAG = "COMLib.Sync.Live.ReadRecTransaction";

    private final Uri mReadReportURI;

    public ReadRecTransaction(Context context, DeviceController deviceController, ISqliteWrapper sqliteWrapper,
            TransactionSettings connectionSettings, String uri, int slotId) {
        super(context, deviceController, connectionSettings, slotId, sqliteWrapper);
        mReadReportURI = Uri.parse(uri);
        mId = uri;
        attach(RetryScheduler.getInstance(context, deviceController, sqliteWrapper));
    }

    @Override
    public void process() {
        try {
            PduPersister persister = PduPersister.getPduPersister(mContext, mDeviceController, mSqliteWrapper);
            GenericPdu pdu = persister.load(mReadReportURI);
            if (!(pdu instanceof RetrieveConf) || pdu.getFrom() == null) {
                ReportManagerAPI.warn(TAG, "process | no received message with a sender at " + mReadReportURI);
                return;
            }
            RetrieveConf received = (RetrieveConf) pdu;
            ReadRecInd readRecInd = new ReadRecInd();
            readRecInd.setMessageId(received.getMessageId());
            readRecInd.setTo(new EncodedStringValue[] {received.getFrom()});
            readRecInd.setDate(System.currentTimeMillis() / 1000);
            readRecInd.setReadStatus(PduHeaders.READ_STATUS_READ);
            sendPdu(new PduComposer(mContext, readRecInd).make());
            mTransactionState.setState(TransactionState.SUCCESS);
            mTransactionState.setContentUri(mReadReportURI);
        } catch (Throwable t) {
            ReportManagerAPI.error(TAG, "process | read report failed", t);
        } finally {
            if (mTransactionState.getState() != TransactionState.SUCCESS) {
                mTransactionState.setState(TransactionState.FAILED);
                mTransactionState.setContentUri(mReadReportURI);
            }
            notifyObservers();
        }
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void release(Context context) {
        detach(RetryScheduler.getInstance(context, mDeviceController, mSqliteWrapper));
    }
}
