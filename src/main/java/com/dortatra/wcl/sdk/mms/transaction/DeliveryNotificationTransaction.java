/*
 * Reports the retrieve status of a notified MMS to the server, and removes the local row only when
 * the status means retrieved. The status is checked in the constructor, after the superclass has
 * already loaded the transaction id. process builds the PDU, sends it, and then notifies observers
 * whatever the outcome.
 */
package com.dortatra.wcl.sdk.mms.transaction;

import android.content.Context;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.mms.module.MmsModule;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import java.io.IOException;

import wit.android.database.sqlite.ISqliteWrapper;
import wit.com.google.android.mms.MmsException;
import wit.com.google.android.mms.pdu.NotifyRespInd;
import wit.com.google.android.mms.pdu.PduComposer;

/**
 * Sends a NotifyRespInd with the retrieve status of a received MMS notification.
 */
public class DeliveryNotificationTransaction extends NotificationTransaction {

    private static final String TAG = "COMLib.Sync.Live.DeliveryNotificationTransaction";

    /**
     * Holds only 129 or 131, as enforced by the constructor.
     */
    private int mRetrieveStatus;

    DeliveryNotificationTransaction(Context context, MmsModule mmsModule, DeviceController deviceController, ISqliteWrapper sqliteWrapper, TransactionSettings connectionSettings, String contentLocation, int lineId, int retrieveStatus) throws MmsException {
        super(context, mmsModule, deviceController, sqliteWrapper, connectionSettings, contentLocation, lineId);

        // 129 = retrieved, 131 = deferred
        if (retrieveStatus != 129 && retrieveStatus != 131) {
            // Any other status stops construction, so process never sends an unchecked value.
            throw new MmsException("Invalid retrieve status=" + retrieveStatus);
        }

        mRetrieveStatus = retrieveStatus;
    }

    @Override
    public void process() {
        try {
            ReportManagerAPI.debug(TAG, "Sending NotifyRespInd | status=" + mRetrieveStatus + " | transactionId=" + mTransactionId);

            // SUCCESS is set before sending, so a caught exception still leaves this state for the
            // observers notified in finally.
            mTransactionState.setState(TransactionState.SUCCESS);

            if (TextUtils.isEmpty(mTransactionId))
                return;

            // 18 is the MMS header version (0x12)
            NotifyRespInd notifyRespInd = new NotifyRespInd(18, mTransactionId.getBytes(), mRetrieveStatus);
            // Unlike the acknowledge transaction, this composer is built without the sqlite
            // wrapper.
            byte[] notifyRespIndBytes = new PduComposer(mContext, notifyRespInd).make();

            sendPdu(notifyRespIndBytes);

            // A deferred status (131) keeps the row, and only a retrieved status (129) deletes it.
            if(mUri!=null && mRetrieveStatus == 129)
                mMmsModule.deleteMmsFromDatabase(mUri.getLastPathSegment());

        } catch (MmsException | IOException e) {
            ReportManagerAPI.error(TAG, "exception", e);
        } finally {
            // On every exit path, including exceptions, the content URI is recorded and observers
            // are notified.
            mTransactionState.setContentUri(mUri);
            notifyObservers();
        }
    }


    @Override
    public int getType() {
        // Type code 3, paired with the 4 returned by AcknowledgeNotificationTransaction.
        return 3;
    }
}
