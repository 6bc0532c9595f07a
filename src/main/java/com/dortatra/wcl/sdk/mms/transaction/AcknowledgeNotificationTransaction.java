/*
 * Sends an AcknowledgeInd PDU built from the transaction id that NotificationTransaction loaded.
 * After sending, it asks MmsModule to delete the row named by the last segment of mUri. The
 * outcome is always published through notifyObservers in the finally block.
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
import wit.com.google.android.mms.pdu.AcknowledgeInd;
import wit.com.google.android.mms.pdu.PduComposer;

public class AcknowledgeNotificationTransaction extends NotificationTransaction {

    private static final String TAG = "COMLib.Sync.Live.AcknowledgeNotificationTransaction";

    AcknowledgeNotificationTransaction(Context context, MmsModule mmsModule, DeviceController deviceController, ISqliteWrapper sqliteWrapper, TransactionSettings connectionSettings, String contentLocation, int lineId) throws MmsException {
        super(context, mmsModule, deviceController, sqliteWrapper, connectionSettings, contentLocation, lineId);
    }

    @Override
    public void process() {
        try {

            ReportManagerAPI.debug(TAG, "Sending AcknowledgeInd | transactionId=" + mTransactionId);

            // The state is set first, so the early return and any caught exception still reach the
            // finally block with SUCCESS.
            mTransactionState.setState(TransactionState.SUCCESS);

            if (TextUtils.isEmpty(mTransactionId))
                return;

            // 18 is the MMS header version (0x12)
            AcknowledgeInd acknowledgeInd = new AcknowledgeInd(18, mTransactionId.getBytes());
            // This composer is given mSqliteWrapper, unlike the one in
            // DeliveryNotificationTransaction.
            byte[] acknowledgeIndBytes = new PduComposer(mContext, acknowledgeInd, mSqliteWrapper).make();

            sendPdu(acknowledgeIndBytes);

            // Deletion runs only after sendPdu returns normally; if sending throws, the row is
            // kept.
            if(mUri!=null)
                mMmsModule.deleteMmsFromDatabase(mUri.getLastPathSegment());

        } catch (IOException | MmsException e) {
            ReportManagerAPI.error(TAG, "exception", e);
        } finally {
            // The URI is attached on every path, so observers can find the row even after a
            // failure.
            mTransactionState.setContentUri(mUri);
            notifyObservers();
        }
    }


    @Override
    public int getType() {
        // Type code 4, which sets this transaction apart from DeliveryNotificationTransaction,
        // which returns 3.
        return 4;
    }

}
