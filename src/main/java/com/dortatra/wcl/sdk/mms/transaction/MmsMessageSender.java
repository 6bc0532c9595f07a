package com.dortatra.wcl.sdk.mms.transaction;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.api.settings.GlobalSettingsInterface;
import com.dortatra.wcl.sdk.mms.util.SendingProgressTokenManager;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import wit.android.database.sqlite.ISqliteWrapper;
import wit.android.provider.Telephony;
import wit.com.google.android.mms.MmsException;
import wit.com.google.android.mms.pdu.PduHeaders;
import wit.com.google.android.mms.pdu.PduPersister;
import wit.com.google.android.mms.pdu.SendReq;

/**
 * Queues a stored message for sending: it goes to the outbox and the TransactionService sends it
 * (a SendTransaction) on the given SIM slot.
 */
public class MmsMessageSender implements MessageSender {
    private static final String TAG = "COMLib.Sync.Live.MmsMessageSender";

    private final Context mContext;
    private final DeviceController mDeviceController;
    private final ISqliteWrapper mSqliteWrapper;
    private final Uri mMessageUri;
    private final long mMessageSize;

    public MmsMessageSender(Context context, DeviceController deviceController, ISqliteWrapper sqliteWrapper,
            Uri location, long messageSize) {
        mContext = context;
        mDeviceController = deviceController;
        mSqliteWrapper = sqliteWrapper;
        mMessageUri = location;
        mMessageSize = messageSize;
    }

    /**
     * Sets the headers the user's settings decide: date, report requests, class and priority.
     */
    public void prepareMMS(SendReq sendReq, Integer slotId) throws MmsException {
        GlobalSettingsInterface settings = COMLibApp.getGlobalSettings();
        sendReq.setDate(System.currentTimeMillis() / 1000L);
        sendReq.setMessageClass(PduHeaders.MESSAGE_CLASS_PERSONAL_STR.getBytes());
        sendReq.setPriority(PduHeaders.PRIORITY_NORMAL);
        sendReq.setDeliveryReport(settings.isMmsRequestDeliveryReportActive() ? PduHeaders.VALUE_YES : PduHeaders.VALUE_NO);
        sendReq.setReadReport(settings.isMmsRequestReadReportActive() ? PduHeaders.VALUE_YES : PduHeaders.VALUE_NO);
        ReportManagerAPI.debug(TAG, "prepareMMS | slotId=" + slotId);
    }

    @Override
    public boolean sendMessage(long token, int slotId) throws MmsException {
        if (mMessageUri == null) {
            throw new MmsException("Null message URI.");
        }
        Uri outbox = PduPersister.getPduPersister(mContext, mDeviceController, mSqliteWrapper)
                .move(mMessageUri, Telephony.Mms.Outbox.CONTENT_URI);
        SendingProgressTokenManager.put(ContentUris.parseId(outbox), token);
        ReportManagerAPI.debug(TAG, "sendMessage | uri=" + outbox + " | size=" + mMessageSize + " | slotId=" + slotId);

        Intent service = new Intent();
        service.putExtra(TransactionService.TYPE, 1);
        service.putExtra(TransactionService.STATE_URI, outbox.toString());
        service.putExtra(TransactionService.SLOTID, slotId);
        TransactionService.postWork(mContext, service);
        return true;
    }
}
