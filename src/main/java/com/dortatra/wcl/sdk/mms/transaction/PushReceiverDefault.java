package com.dortatra.wcl.sdk.mms.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sync.live.mms.WclMmsContentAuthorityTranslator;
import com.dortatra.wcl.sync.live.mms.WclMmsContentSubIdColumnTranslator;
import com.dortatra.wcl.util.KitKatHelper;

import wit.android.database.sqlite.ISqliteWrapper;
import wit.android.database.sqlite.SqliteWrapper;
import wit.android.provider.Telephony;
import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.NotificationInd;
import wit.com.google.android.mms.pdu.PduHeaders;
import wit.com.google.android.mms.pdu.PduParser;
import wit.com.google.android.mms.pdu.PduPersister;

/**
 * Receives MMS WAP pushes: delivery and read reports are stored in the inbox; a notification of a
 * new message is stored and its download is queued with the TransactionService.
 */
public class PushReceiverDefault extends BroadcastReceiver implements IPushReceiver {
    private static final String TAG = "COMLib.Sync.Live.PushReceiverDefault";

    protected final ISqliteWrapper mSqliteWrapper = new SqliteWrapper(
            new WclMmsContentAuthorityTranslator(), new WclMmsContentSubIdColumnTranslator());

    @Override
    public void onReceive(Context context, Intent intent) {
        handleBroadcastIntent(context, intent);
    }

    @Override
    public boolean handleBroadcastIntent(Context context, Intent intent) {
        byte[] pushData = intent.getByteArrayExtra("data");
        GenericPdu pdu = pushData != null ? new PduParser(pushData).parse() : null;
        if (pdu == null) {
            ReportManagerAPI.warn(TAG, "handleBroadcastIntent | invalid push data");
            return false;
        }
        if (verifyThirdParty(context, intent)) {
            return false;
        }
        PduPersister persister = PduPersister.getPduPersister(context,
                PlatformService.getInstance().deviceController(), mSqliteWrapper);
        int slotId = intent.getIntExtra("slotId", -1);
        try {
            switch (pdu.getMessageType()) {
                case PduHeaders.MESSAGE_TYPE_DELIVERY_IND:
                case PduHeaders.MESSAGE_TYPE_READ_ORIG_IND:
                    persister.persist(pdu, Telephony.Mms.Inbox.CONTENT_URI, slotId);
                    return true;
                case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
                    if (isDuplicateNotification(context, (NotificationInd) pdu, mSqliteWrapper)) {
                        return true;
                    }
                    Uri uri = persister.persist(pdu, Telephony.Mms.Inbox.CONTENT_URI, slotId);
                    Intent service = new Intent();
                    service.putExtra(TransactionService.TYPE, 0);
                    service.putExtra(TransactionService.STATE_URI, uri.toString());
                    service.putExtra(TransactionService.SLOTID, slotId);
                    TransactionService.postWork(context, service);
                    return true;
                default:
                    ReportManagerAPI.warn(TAG, "handleBroadcastIntent | unexpected push type " + pdu.getMessageType());
                    return false;
            }
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "handleBroadcastIntent | cannot store push", e);
            return false;
        }
    }

    /**
     * @return true when another app is the default SMS app and so handles the push
     */
    protected boolean verifyThirdParty(Context context, Intent intent) {
        return !KitKatHelper.isDefaultSmsApp(context);
    }

    /**
     * @return true when a notification with the same content location is already stored
     */
    protected static boolean isDuplicateNotification(Context context, NotificationInd nInd, ISqliteWrapper sqliteWrapper) {
        byte[] contentLocation = nInd.getContentLocation();
        if (contentLocation == null) {
            return false;
        }
        Cursor cursor = sqliteWrapper.query(context, context.getContentResolver(), Telephony.Mms.CONTENT_URI,
                new String[] {Telephony.Mms._ID}, "ct_l = ? AND " + Telephony.Mms.MESSAGE_TYPE + " = ?",
                new String[] {new String(contentLocation), String.valueOf(PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND)}, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }
}
