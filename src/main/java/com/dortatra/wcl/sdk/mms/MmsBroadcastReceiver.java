/*
 * Handles the platform's result broadcasts for MMS send and download requests. onReceive fetches
 * the MMS module and device controller from the platform service singleton, then dispatches on the
 * intent action. For a sent message it deletes the temporary cache file and parses the send
 * confirmation. If that yields a message id, it moves the row to the Sent box and writes the id
 * and response status. For a received message it reads the downloaded file, parses the retrieve
 * confirmation, persists it to the inbox, may queue a delivery report or manual-retrieve job,
 * deletes the notification indication row and hands the PDU to the module. Database work in both
 * paths runs while holding the module's mMmsLock, and cache file names from intents pass through
 * getCacheFile.
 */
package com.dortatra.wcl.sdk.mms;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.mms.module.MmsModule;
import com.dortatra.wcl.sdk.mms.transaction.TransactionService;
import com.dortatra.wcl.sdk.mms.util.Utils;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sync.live.mms.WclMmsContentAuthorityTranslator;
import com.dortatra.wcl.sync.live.mms.WclMmsContentSubIdColumnTranslator;
import com.dortatra.wcl.util.LollipopHelper;
import com.dortatra.wcl.util.ObjectPrinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import wit.android.database.sqlite.ISqliteWrapper;
import wit.android.database.sqlite.SqliteWrapper;
import wit.android.provider.Telephony;
import wit.com.google.android.mms.MmsException;
import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.PduParser;
import wit.com.google.android.mms.pdu.PduPersister;
import wit.com.google.android.mms.pdu.RetrieveConf;
import wit.com.google.android.mms.pdu.SendConf;

/**
 * The MMS Broadcast Receiver.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MmsBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "COMLib.Sync.Live.MmsBroadcastReceiver";

    // the MMS sent action
    public static final String MMS_SENT_ACTION = "com.dortatra.wcl.sdk.mms.MMS_SENT";

    // the MMS received action
    public static final String MMS_RECEIVED_ACTION = "com.dortatra.wcl.sdk.mms.MMS_RECEIVED";

    /**
     * Reassigned with mDeviceController at the start of every onReceive, so both are null until
     * the first broadcast arrives.
     */
    private MmsModule mMmsModule;

    // device controller instance
    private DeviceController mDeviceController;

    /**
     * Built once per receiver and passed both to PduPersister and to the direct update and delete
     * calls, so every provider access here goes through the same authority and sub-id column
     * translators.
     */
    private final ISqliteWrapper mSqliteWrapper;

    /**
     * The platform needs a no-argument constructor to create the receiver, so dependencies come
     * from the PlatformService singleton instead, when a result arrives: a host may make the
     * manifest's receivers before the Application has started the platform service.
     */
    public MmsBroadcastReceiver() {
        mSqliteWrapper = new SqliteWrapper(
                new WclMmsContentAuthorityTranslator(),
                new WclMmsContentSubIdColumnTranslator());
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        mMmsModule = PlatformService.getInstance().mmsModule();
        mDeviceController = PlatformService.getInstance().deviceController();
        ReportManagerAPI.debug(TAG, "onReceive | intent=" + ObjectPrinter.toString(intent));

        // Any other action is only logged and then ignored.
        if (MMS_SENT_ACTION.equals(intent.getAction())) {
            processSentMessage(context, intent);
        } else if (MMS_RECEIVED_ACTION.equals(intent.getAction())) {
            processReceivedMessage(context, intent);
        }
    }

    /**
     * Process the sent intent result.
     * @param context the broadcast receiver context
     * @param intent the intent
     */
    private void processSentMessage(final Context context, final Intent intent) {
        // The temporary file holding the outgoing PDU is removed whatever the send result was. A
        // missing extra, or a name that resolves outside the cache directory, skips the deletion.
        String tmpFilePath = intent.getStringExtra("fileName");
        if (tmpFilePath != null) {
            File tmpFile = getCacheFile(context, tmpFilePath);
            if ((tmpFile != null) && tmpFile.exists()) {
                ReportManagerAPI.debug(TAG, "MMS sent, file deleted=" + tmpFilePath);
                if (!tmpFile.delete()) {
                    ReportManagerAPI.trace(TAG, "MMS sent, file not del=" + tmpFilePath);
                }
            }
        }

        checkHttpStatus(intent);

        // This is the result code attached to the broadcast by the platform; only RESULT_OK leads
        // to parsing the response bytes, and any other code keeps status 4.
        int code = getResultCode();
        String messageId = null;

        // Sized for the two columns written below. m_id is always put, even as null, but resp_st
        // is only put when a SendConf was parsed.
        ContentValues values = new ContentValues(2);
        // 4: failed, 2: sent
        int mmsStatus = 4;
        if (code == Activity.RESULT_OK) {
            byte[] response = intent.getByteArrayExtra(SmsManager.EXTRA_MMS_DATA);
            if (response != null) {
                // A response that does not parse to a SendConf leaves the status at 4 and the
                // message id null.
                GenericPdu pdu = (new PduParser(response)).parse();
                if (pdu instanceof SendConf) {
                    SendConf sendConf = (SendConf) pdu;

                    byte[] messageIdBytes = sendConf.getMessageId();
                    if ((messageIdBytes != null) && (messageIdBytes.length > 0)) {
                        // The bytes are decoded with the platform's default charset.
                        messageId = new String(messageIdBytes);
                    }

                    values.put("resp_st", Integer.valueOf(sendConf.getResponseStatus()));

                    // 128: response status ok
                    if (sendConf.getResponseStatus() == 128) {
                        mmsStatus = 2;
                    } else {
                        ReportManagerAPI.debug(TAG, "MMS sent, error=" + sendConf.getResponseStatus());
                    }
                } else {
                    ReportManagerAPI.debug(TAG, "MMS sent, invalid response");
                }
            } else {
                ReportManagerAPI.debug(TAG, "MMS sent, empty response");
            }
        } else {
            ReportManagerAPI.debug(TAG, "MMS not sent, code=" + code);
        }

        String networkId = intent.getStringExtra("networkId");
        Uri uri = (Uri) intent.getParcelableExtra("uri");
        values.put("m_id", messageId);

        // Only a non-empty message id leads to moving the row and writing values. A SendConf whose
        // status is not 128 but carries an id is still moved to Sent, while the status change
        // below reports 4.
        if (messageId != null) {
            // Shares the module's MMS lock, so the move and the column update happen as one step
            // relative to other holders of that lock.
            synchronized (mMmsModule.mMmsLock) {
                try {
                    PduPersister p = PduPersister.getPduPersister(
                            context, mDeviceController, mSqliteWrapper);

                    // we reuse the message-id to check the message has been send or not
                    // if message-id == null ==> pdu is maybe not validated
                    p.move(uri, Telephony.Mms.Sent.CONTENT_URI);

                    // Writes m_id and, when present, resp_st to the row named by the intent's uri.
                    mSqliteWrapper.update(
                            context, context.getContentResolver(), uri, values, null, null);
                } catch (Throwable e) {
                    // Any failure, including errors, is only logged, and the status change below
                    // is still reported.
                    ReportManagerAPI.error(TAG, e.getMessage(), e);
                }
            }
        }

        // Reached on every path of this handler. For example, RESULT_OK with a SendConf status of
        // 128 reports 2, while a non-OK result code reports 4. The row id is the uri's last path
        // segment.
        mMmsModule.processMmsStatusChange(uri.getLastPathSegment(), networkId, null, mmsStatus, 0);
    }

    /**
     * Process the reception intent result.
     * @param context the broadcast receiver context
     * @param intent the intent
     */
    private void processReceivedMessage(final Context context, final Intent intent) {
        // The extras fall back to -1 for slotId and natId and to false for manualDownload when
        // absent.
        int code = getResultCode();
        int slotId = intent.getIntExtra("slotId", -1);
        long notificationIndNativeId = intent.getLongExtra("natId", -1);
        String notificationIndNetworkId = intent.getStringExtra("netId");
        boolean isManualDownload = intent.getBooleanExtra("manualDownload", false);
        Uri uri = (Uri) intent.getParcelableExtra("uri");

        checkHttpStatus(intent);

        // A non-OK result reports failure with retrieve status 0 and skips reading the downloaded
        // file.
        if (code != Activity.RESULT_OK) {
            // the MMS has (for several reasons) not been received
            ReportManagerAPI.warn(TAG, "processReceivedMessage | mms not received, code=" + code);
            mMmsModule.processMmsStatusChange(uri.getLastPathSegment(), notificationIndNetworkId, null,
                    4, 0);
        } else {
            // the MMS has been received

            GenericPdu pdu = null;
            // 4: failed, 2: received
            int mmsStatus = 4;
            int xMmsRetrieveStatus = 0;

            File mmsDownloadFile = null;
            try {
                String tmpDownFileName = intent.getStringExtra("fileName");
                // A null result means the name escapes the cache directory. Throwing sends that
                // case to the file-not-found warning, leaving status 4.
                mmsDownloadFile = getCacheFile(context, tmpDownFileName);
                if (mmsDownloadFile == null) {
                    throw new FileNotFoundException("file not in cache dir: " + tmpDownFileName);
                }

                // The whole file is read into one buffer sized to its length.
                int fileSize = (int) mmsDownloadFile.length();

                FileInputStream reader = new FileInputStream(mmsDownloadFile);
                byte[] response = new byte[fileSize];

                int read;
                try {
                    // A single read call is made and not retried. Fewer bytes than the file length
                    // fall to the empty-response warning with status 4.
                    read = reader.read(response, 0, fileSize);
                } finally {
                    // Closing in finally releases the stream even when the read throws.
                    reader.close();
                }

                if (read == fileSize) {
                    pdu = (new PduParser(response)).parse();
                    if (pdu instanceof RetrieveConf) {
                        xMmsRetrieveStatus = ((RetrieveConf) pdu).getRetrieveStatus() ;
                        // Utils derives the state from the retrieve confirmation. Only a result of
                        // 2 leads to persisting the message.
                        mmsStatus = com.dortatra.wcl.sdk.mms.util.Utils.getMmsStateFromRetrieveConf((RetrieveConf) pdu);

                        ReportManagerAPI.debug(
                                TAG,
                                "processReceivedMessage | mmsStatus=" + mmsStatus
                                        + " | charsets="
                                        + com.dortatra.wcl.sdk.mms.util.Utils.printMmsPartCharset((RetrieveConf) pdu));
                    } else {
                        ReportManagerAPI.warn(TAG, "MMS received, invalid response");
                    }
                } else {
                    ReportManagerAPI.warn(TAG, "MMS received, empty response");
                }
                
            } catch (FileNotFoundException e) {
                ReportManagerAPI.warn(TAG, "MMS received, file not found exception", e);
            } catch (IOException e) {
                ReportManagerAPI.error(TAG, "MMS received, io exception", e);
            } finally {
                // Runs on every outcome of the read block, so the downloaded file is removed
                // whether parsing succeeded or not.
                if ((mmsDownloadFile != null) && !mmsDownloadFile.delete()) {
                    ReportManagerAPI.trace(TAG, "MMS received, file not del");
                }
            }

            // Any status other than 2 is reported with the retrieve status read from the PDU, or 0
            // if no RetrieveConf was parsed.
            if (mmsStatus != 2) {
                mMmsModule.processMmsStatusChange(
                        uri.getLastPathSegment(), notificationIndNetworkId, null, mmsStatus, xMmsRetrieveStatus);
            } else {
                long nativeId = -1L;
                // Addresses the inbox row of the notification indication by its natId. With the
                // default of -1 the URI ends in -1.
                Uri notificationIndUri = ContentUris.withAppendedId(Telephony.Mms.Inbox.CONTENT_URI,
                        notificationIndNativeId);
                synchronized (mMmsModule.mMmsLock) {
                    try {
                        PduPersister p = PduPersister.getPduPersister(
                                context, mDeviceController, mSqliteWrapper);

                        // persist the pdu in the inbox
                        Uri messageUri = p.persist(pdu, Telephony.Mms.Inbox.CONTENT_URI, slotId);

                        try {
                            // The persisted row's id is its last path segment. A non-numeric
                            // segment returns early, leaving the lock and skipping the date
                            // update, delivery report, notification deletion and
                            // processIncomingMms.
                            nativeId = Long.parseLong(messageUri.getLastPathSegment());
                        } catch (NumberFormatException exception) {
                            ReportManagerAPI.error(
                                    TAG,
                                    "processReceivedMessage | unable to get nativeId | uri=" + messageUri,
                                    exception);
                            return;
                        }

                        // update the message date (in seconds)
                        ContentValues values = new ContentValues(1);
                        // Stores seconds, not milliseconds. For example, 1,700,000,000,500 ms
                        // becomes 1,700,000,000.
                        values.put("date", Long.valueOf(System.currentTimeMillis() / 1000L));
                        mSqliteWrapper.update(context, context.getContentResolver(), messageUri, values, null, null);

                        // A global setting decides whether a transaction job is queued at all.
                        boolean report = COMLibApp.getGlobalSettings().isMmsSendDeliveryReportActive();

                        // send delivery report
                        if (report) {
                            Intent svc = new Intent();
                            svc.putExtra("slotId", slotId);
                            svc.putExtra("uri", messageUri.toString());

                            // 4: manual retrieve, 3: send delivery report
                            if (isManualDownload) {
                                // A manual download posts type 4 without a retrieve status. An
                                // automatic one posts type 3 with retrieveStatus 129.
                                svc.putExtra("type", 4);
                            } else {
                                svc.putExtra("retrieveStatus", 129);
                                svc.putExtra("type", 3);
                            }

                            TransactionService.postWork(context, svc);
                        }

                        // delete the notification ind
                        mSqliteWrapper.delete(
                                context, context.getContentResolver(), notificationIndUri, null, null);
                    } catch (MmsException e) {
                        // On MmsException the notification indication row is left in place.
                        // processIncomingMms below still runs, with nativeId still -1 if
                        // persisting failed.
                        ReportManagerAPI.error(TAG, "processReceivedMessage | failed renaming=" + notificationIndUri
                                + " | networkId=" + notificationIndNetworkId, e);
                    }
                }

                // Runs only for status 2, after the lock is released. nativeId is the persisted
                // row id, or -1 when that step failed.
                mMmsModule.processIncomingMms(pdu, notificationIndNetworkId, mmsStatus, slotId, nativeId);
            }
        }
    }

    /**
     * Resolves a file name under the cache directory.
     *
     * @param context the context
     * @param fileName the file name
     * @return the file, or null if it does not resolve inside the cache directory
     */
    private static File getCacheFile(final Context context, final String fileName) {
        File cacheDir = context.getCacheDir();
        File file = new File(cacheDir, fileName);
        try {
            // The trailing separator stops a sibling such as a directory named cache2 from passing
            // the prefix test. A name that resolves to the cache directory itself, such as ".", is
            // rejected too.
            String basePath = cacheDir.getCanonicalPath() + File.separator;
            // Canonical paths resolve ".." segments and links first, so a name like "../files/a"
            // resolves outside the cache directory and falls through to null.
            if (file.getCanonicalPath().startsWith(basePath)) {
                return file;
            }
        } catch (IOException e) {
            ReportManagerAPI.warn(TAG, "unable to resolve file=" + fileName, e);
            return null;
        }
        ReportManagerAPI.warn(TAG, "file not in cache dir=" + fileName);
        return null;
    }

    /**
     * Reads the Mms HTTP status code and logs it for debugging purpose.
     *
     * @param intent The received intent
     */
    private void checkHttpStatus(Intent intent) {
        // The HTTP status extra is read only on Lollipop MR1 and later, with 0 when absent. It is
        // logged only and never affects the result.
        if (LollipopHelper.supportsLollipopMR1()) {
            int httpCode = intent.getIntExtra(SmsManager.EXTRA_MMS_HTTP_STATUS, 0);
            ReportManagerAPI.debug(TAG, "MMS Http status, code=" + httpCode);
        }
    }
}
