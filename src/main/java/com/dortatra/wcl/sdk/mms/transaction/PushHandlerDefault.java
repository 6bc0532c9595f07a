package com.dortatra.wcl.sdk.mms.transaction;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.mms.TokenInfo;
import com.dortatra.wcl.sdk.mms.TokenManager;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import java.util.Arrays;
import java.util.Objects;

import wit.android.database.sqlite.ISqliteWrapper;
import wit.com.google.android.mms.pdu.SendReq;

/**
 * Defines the default contract for processing requests from an external source.
 */
class PushHandlerDefault implements IPushHandler {

    private static final String TAG = "COMLib.Sync.Live.PushHandlerDefault";
    private Context mContext;
    private DeviceController mDeviceController;
    private ISqliteWrapper mSqliteWrapper;

    /**
     * Constructor.
     */
    PushHandlerDefault(Context context, DeviceController deviceController, ISqliteWrapper sqliteWrapper) {
        mContext = context;
        mSqliteWrapper = sqliteWrapper;
        mDeviceController = deviceController;
    }

    /**
     * The system made this call so that the application knows to send a MMS.
     *
     * @param sendReq      the data structure containing the MMS information
     * @param uri          the destination to which to store the MMS
     * @param destAddresses the addresses to which the MMS will be sent
     * @param localId      the local unique identifier the service assigned to the new file
     */
    @Override
    public void sendMms(SendReq sendReq, Uri uri, String[] destAddresses, String localId, Integer lineId) throws Exception {
        // Objects.toString keeps a null lineId from throwing while the log line is built.
        ReportManagerAPI.info(TAG, "sendMms | uri=" + uri + " | recipients=" + Arrays.toString(
                destAddresses) + " | networkId=" + localId + " | slotId=" + Objects.toString(
                lineId));

        // The token ties the recipients, localId and the last path segment of uri together for the
        // sender to reference later. A null uri throws here.
        long token = TokenManager.generateToken(
                new TokenInfo(destAddresses, localId, uri.getLastPathSegment()));
        MmsMessageSender sender = new MmsMessageSender(mContext, mDeviceController, mSqliteWrapper,
                uri, sendReq.getMessageSize());

        // lineId is unboxed to int for sendMessage, so a null lineId throws NullPointerException.
        sender.sendMessage(token, lineId);
    }

    /**
     * The system made this call so that the application knows to download a MMS.
     *
     * @param uri             the destination to which to store the MMS
     * @param contentLocation the location to fetch the MMS
     * @param localId         the local unique identifier the service assigned to the new file
     */
    @Override
    public void downloadMms(Uri uri, String contentLocation, String localId, Integer lineId, boolean manualDownload) throws Exception {
        ReportManagerAPI.info(TAG, "downloadMms | contentLocation=" + contentLocation + " | uri=" + uri + " | networkId=" + localId + " isManualDownload=" + manualDownload + " | slotId=" + Objects.toString(lineId));

        // Downloading is handed to TransactionService through these extras. Their key names must
        // match what the service reads.
        Intent service = new Intent();
        service.putExtra("slotId", lineId);
        service.putExtra("localId", localId);
        // uri must be non-null here, or toString throws before any work is posted.
        service.putExtra("uri", uri.toString());
        service.putExtra("manualDownload", manualDownload);
        // task type 0: receive an MMS
        service.putExtra("type", 0);

        TransactionService.postWork(mContext, service);
    }
}
