/*
 * Sends and downloads MMS through the platform SmsManager, exchanging PDU bytes with it as files
 * in the app cache directory. The files are exposed through content Uris under the package's
 * MmsFileProvider authority. A send prepares the request with MmsMessageSender, composes the PDU
 * bytes, writes them to a randomly named cache file and passes that file's Uri to
 * sendMultimediaMessage. A download names a file Uri for the platform to fill. Both attach a
 * PendingIntent that broadcasts the outcome to MmsBroadcastReceiver. Subclasses change only
 * getSmsManagerImplementation.
 */
package com.dortatra.wcl.sdk.mms.transaction;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.mms.MmsBroadcastReceiver;
import com.dortatra.wcl.sdk.mms.MmsConfig;
import com.dortatra.wcl.sdk.mms.util.Utils;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import wit.android.database.sqlite.ISqliteWrapper;
import wit.com.google.android.mms.pdu.PduComposer;
import wit.com.google.android.mms.pdu.SendReq;

class PushHandlerLollipop implements IPushHandler {
    private static final String TAG = "COMLib.Sync.Live.PushHandlerLollipop";
    /**
     * A static lock, so sendMms calls on different handler instances run one at a time.
     */
    private static final Object sLock = new Object();
    private static final Random sRandom = new Random();
    /**
     * Gives each PendingIntent a distinct request code; incrementAndGet yields 2 first. Otherwise
     * FLAG_CANCEL_CURRENT would cancel an earlier intent that differs only in its extras.
     */
    private static final AtomicInteger sUniqueCounterId = new AtomicInteger(1);

    protected Context mContext;
    protected ISqliteWrapper mSqliteWrapper;
    protected DeviceController mDeviceController;

    PushHandlerLollipop(Context context, DeviceController deviceController, ISqliteWrapper sqliteWrapper) {
        this.mContext = context;
        this.mSqliteWrapper = sqliteWrapper;
        this.mDeviceController = deviceController;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void sendMms(SendReq req, Uri uri, String[] recipients, String networkId, Integer slotId) throws Exception {
        synchronized (sLock) {
            ReportManagerAPI.info(TAG, "sendMms | uri=" + uri + " | charsets=" + Utils.printMmsPartCharset(req));

            MmsMessageSender sender = new MmsMessageSender(mContext, mDeviceController, mSqliteWrapper, uri, req.getMessageSize());
            // Preparation must finish before the PDU is composed, because the composer reads the
            // same req object.
            sender.prepareMMS(req, slotId);

            final byte[] refinedPduData = new PduComposer(mContext, req).make();

            // The same name is used for the cache file, the content Uri path and the fileName
            // extra, which ties the three together.
            final String fileName = "send." + String.valueOf(Math.abs(sRandom.nextLong())) + ".dat";

            // construct a support content Uri suitable for THIS app (MmsFileProvider)
            Uri fileUri = new Uri.Builder()
                    .authority(mContext.getPackageName() + ".MmsFileProvider")
                    .path(fileName)
                    .scheme("content")
                    .build();

            // Try-with-resources closes the file before the platform is asked to read it through
            // the content Uri.
            try (FileOutputStream writer = new FileOutputStream(new File(mContext.getCacheDir(), fileName))) {
                writer.write(refinedPduData);
            }

            // Set up the PendingIntents
            final Intent resultIntent = new Intent(mContext, MmsBroadcastReceiver.class);
            resultIntent.setAction("com.dortatra.wcl.sdk.mms.MMS_SENT");
            resultIntent.putExtra("networkId", networkId);
            resultIntent.putExtra("sloId", slotId);
            resultIntent.putExtra("fileName", fileName);
            resultIntent.putExtra("uri", uri);

            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent that has the same request
            // code and an equal intent.
            final PendingIntent sentIntent = PendingIntent.getBroadcast(mContext, sUniqueCounterId.incrementAndGet(), resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            ReportManagerAPI.debug(TAG, "Using SmsManager API for MMS, ");
            SmsManager smsManager = getSmsManagerImplementation(slotId);

            try {
                // setAutoPersisting is not part of the public API, so it is looked up by reflection
                Method mAutoPersist = smsManager.getClass().getMethod("setAutoPersisting", boolean.class);
                // False is passed to the hidden method. If the method is absent or the call
                // throws, a warning is logged and the send still goes ahead.
                mAutoPersist.invoke(smsManager, false);
            } catch (Exception e) {
                ReportManagerAPI.warn(TAG, "setAutoPersisting not available", e);
            }

            Bundle carrierConfig = MmsConfig.getMMSConfigOverrides();

            ReportManagerAPI.info(TAG, "sendMmsInternal | sendMultimediaMessage | finalTarget=" + fileUri);
            // No location URL is passed, and carrier overrides come from MmsConfig. The result
            // arrives later through sentIntent, not from this call.
            smsManager.sendMultimediaMessage(mContext, fileUri, null, carrierConfig, sentIntent);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void downloadMms(final Uri uri, final String contentLocation, final String networkId,
                            final Integer slotId, boolean isManualDownload)
            throws Exception {
        ReportManagerAPI.info(TAG, "downloadMms | contentLocation=" + contentLocation + " | uri=" + uri
                + " | networkId=" + networkId + " | slotId=" + Objects.toString(slotId));

        // A local Random is used here, so download names do not draw from the static sRandom.
        Random sRandom = new Random();
        String fileName = "download." + String.valueOf(Math.abs(sRandom.nextLong())) + ".dat";
        // The last path segment of the message Uri is parsed as a long further down. If it is not
        // numeric, NumberFormatException leaves this method before any download request is made.
        String nativeId = uri.getLastPathSegment();


        // construct a support content Uri suitable for THIS app (MmsFileProvider)
        Uri fileUri = new Uri.Builder()
                .authority(mContext.getPackageName() + ".MmsFileProvider")
                .path(fileName)
                .scheme("content")
                .build();

        // Set up the PendingIntents
        Intent resultIntent = new Intent(mContext, MmsBroadcastReceiver.class);
        resultIntent.setAction("com.dortatra.wcl.sdk.mms.MMS_RECEIVED");
        resultIntent.putExtra("uri", uri);
        resultIntent.putExtra("slotId", slotId);
        resultIntent.putExtra("netId", networkId);
        resultIntent.putExtra("fileName", fileName);
        resultIntent.putExtra("natId", Long.parseLong(nativeId));
        resultIntent.putExtra("manualDownload", isManualDownload);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, sUniqueCounterId.incrementAndGet(), resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // A null slot becomes -1, which the MR1 subclass treats as "use the default SmsManager".
        final SmsManager smsManager = getSmsManagerImplementation(slotId == null ? -1 : slotId);

        // The platform writes the downloaded PDU into fileUri and then fires pendingIntent.
        smsManager.downloadMultimediaMessage(mContext, contentLocation, fileUri, null, pendingIntent);
    }

    /**
     * The base version ignores the slot and always returns the default manager.
     */
    protected SmsManager getSmsManagerImplementation(int slotId) {
        return SmsManager.getDefault();
    }
}
