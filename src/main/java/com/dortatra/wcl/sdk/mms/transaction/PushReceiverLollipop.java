/*
 * Receives WAP push broadcasts that carry MMS PDUs. handleBroadcastIntent parses the push data;
 * read-origin and delivery indications go to PushReceiverDefault. A notification indication is
 * passed to MmsReceivedProcessor unless verifyThirdParty returns true. MmsReceivedProcessor runs
 * as a background task: it re-parses the push, skips duplicates and stores the notification in the
 * inbox under the MMS module's lock. It then either starts a download through a handler from
 * PushHandlerFactory or records the message as pending.
 */
package com.dortatra.wcl.sdk.mms.transaction;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.mms.module.MmsModule;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.util.KitKatHelper;
import com.dortatra.wcl.util.ObjectPrinter;

import java.util.UUID;

import wit.android.database.sqlite.ISqliteWrapper;
import wit.android.provider.Telephony;
import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.NotificationInd;
import wit.com.google.android.mms.pdu.PduHeaders;
import wit.com.google.android.mms.pdu.PduParser;
import wit.com.google.android.mms.pdu.PduPersister;

public class PushReceiverLollipop extends PushReceiverDefault {
    private static final String TAG = "COMLib.Sync.Live.PushReceiverLollipop";

    private MmsModule mMmsModule;
    private DeviceController mDeviceController;

    @Override
    public boolean handleBroadcastIntent(Context context, Intent intent) {
        // Looked up when a push arrives, not when the receiver is made: a host may make the
        // manifest's receivers before the Application has started the platform service.
        mMmsModule = PlatformService.getInstance().mmsModule();
        // This must be set before a MmsReceivedProcessor is built, because its constructor reads
        // this field from the outer object.
        mDeviceController = PlatformService.getInstance().deviceController();
        boolean handled = false;
        ReportManagerAPI.info(TAG, "onReceive | intent=" + ObjectPrinter.toString(intent));

        // A module that is not started only triggers a warning and a permission check; the push is
        // still processed.
        boolean isRunning = mMmsModule.isStarted();
        if (!isRunning) {
            ReportManagerAPI.warn(TAG, "live mms handler is not ready");
            // Verify if we missed a permission check
            PlatformService.getInstance().forcePermissionCheck();
        }

        // Both the action and the MIME type must match; any other broadcast returns false.
        if ("android.provider.Telephony.WAP_PUSH_DELIVER".equals(intent.getAction())
                && "application/vnd.wap.mms-message".equals(intent.getType())) {

            byte[] pushData = intent.getByteArrayExtra("data");
            PduParser parser = new PduParser(pushData);
            GenericPdu pdu = parser.parse();
            if (pdu == null) {
                ReportManagerAPI.warn(TAG, "Invalid PUSH data");
                return handled;
            }
            final int messageType = pdu.getMessageType();
            if (messageType == PduHeaders.MESSAGE_TYPE_READ_ORIG_IND
                    || messageType == PduHeaders.MESSAGE_TYPE_DELIVERY_IND) {
                // The superclass result becomes this method's result.
                handled = super.handleBroadcastIntent(context, intent);

            } else if (messageType == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {
                // When verifyThirdParty returns true, handled stays false and no processing is
                // started.
                if (!verifyThirdParty(context, intent)) {
                    final MmsReceivedProcessor processor = new MmsReceivedProcessor(context, mSqliteWrapper);
                    processor.execute(intent);
                    // True is returned as soon as the task is queued, before any of its work has
                    // run.
                    handled = true;
                }
            } else {
                ReportManagerAPI.warn(TAG, "Received unexpected WAP PUSH: " + messageType);
            }
        }

        return handled;
    }

    /**
     * This is an inner class, so it reads the outer mMmsModule and mDeviceController. The
     * constructor picks a push handler right away, using the device controller set by the current
     * broadcast.
     */
    private class MmsReceivedProcessor extends AsyncTask<Intent, Void, Void> {
        private Context mContext;
        private ISqliteWrapper mSqliteWrapper;
        private IPushHandler mPushHandler;

        public MmsReceivedProcessor(Context context, ISqliteWrapper sqliteWrapper) {
            mContext = context;
            mSqliteWrapper = sqliteWrapper;
            mPushHandler = PushHandlerFactory.make(mContext, mDeviceController, mSqliteWrapper);
        }

        @Override
        protected Void doInBackground(Intent... args) {
            // Nothing is stored or downloaded unless this app is the default SMS app at the time
            // the task runs.
            if (!KitKatHelper.isDefaultSmsApp(mContext)) {
                ReportManagerAPI.info(TAG, "Not default SMS App. Ignoring intent");
                return null;
            }

            Intent intent = args[0];
            byte[] pushData = intent.getByteArrayExtra("data");
            // The PDU is parsed again because only the intent is handed to the task.
            PduParser parser = new PduParser(pushData);
            GenericPdu pdu = parser.parse();
            if (pdu == null) {
                ReportManagerAPI.info(TAG, "Invalid PUSH data");
                return null;
            }

            final PduPersister persister = PduPersister.getPduPersister(mContext, mDeviceController, mSqliteWrapper);
            // The cast holds only because this task is started solely for notification
            // indications.
            NotificationInd nInd = (NotificationInd)pdu;

            Integer slotId = mDeviceController.getMMSProvider().getSlotIdFromIntent(intent);
            if(slotId == null) {
                // -1 stands for "no slot known" and is passed on to persist, the module and
                // downloadMms.
                slotId = -1;
            }

            // Each notification gets a fresh random id that links the module records with the
            // download.
            final String networkId = UUID.randomUUID().toString();

            // A duplicate skips persisting, downloading and module updates, and the task just
            // returns.
            final boolean isDupMsg = isDuplicateNotification(mContext, nInd, mSqliteWrapper);
            ReportManagerAPI.debug(TAG, "MmsReceivedProcessor | isDuplicateNotification=" + isDupMsg);

            if (!isDupMsg) {
                Uri uri = null;
                long nativeId = -1;
                // lock makes sure that processes on this service do not interfere each other (mms received receiver)
                synchronized (mMmsModule.mMmsLock) {
                    try {
                        // If persisting throws, the error is logged and uri stays null, so the
                        // rest of the processing is skipped.
                        uri = persister.persist(pdu, Telephony.Mms.Inbox.CONTENT_URI, slotId);
                        try {
                            // If the segment is not numeric, nativeId stays -1 and processing
                            // continues with that value.
                            nativeId = Long.parseLong(uri.getLastPathSegment());
                        } catch (NumberFormatException e) {
                            ReportManagerAPI.error(TAG, "mmsReceivedProcessor | unable to parse nativeId=" + nativeId);
                        }
                    } catch (Throwable e) {
                        ReportManagerAPI.error(TAG, e.getMessage(), e);
                    }
                }
                if (uri != null) {
                    // The content location bytes are decoded with the platform default charset.
                    String contentLocation = new String(nInd.getContentLocation());
                    long now = System.currentTimeMillis();
                    // canAutoAccept decides between an immediate download, recorded as state 1,
                    // and leaving the message pending, recorded as state 7.
                    if(mMmsModule.canAutoAccept(now)) {
                        ReportManagerAPI.debug(TAG, "AutoRetrieve MMS networkId: " + networkId + " nId: " + nativeId + " contLoc: " + contentLocation);
                        mMmsModule.processIncomingMms(pdu, networkId, 1, slotId, nativeId);

                        try {
                            // False marks this as an automatic download, not one the user started.
                            mPushHandler.downloadMms(uri, contentLocation, networkId, slotId, false);
                        } catch (Exception e) {
                            ReportManagerAPI.error(TAG, "mmsReceivedProcessor | unable to start mms download", e);
                            // When the download cannot be started, the module is told of a status
                            // change with code 4 for this native id and network id.
                            mMmsModule.processMmsStatusChange(String.valueOf(nativeId), networkId, null, 4, 0);
                        }
                    } else {
                        // A deferred retrieve status is posted to TransactionService only when
                        // delivery reports are switched on in the global settings.
                        if(COMLibApp.getGlobalSettings().isMmsSendDeliveryReportActive()) {
                            Intent svc = new Intent();
                            svc.putExtra("slotId", slotId);
                            svc.putExtra("uri", uri.toString());
                            svc.putExtra("retrieveStatus", PduHeaders.STATUS_DEFERRED);
                            svc.putExtra("type", 3);

                            TransactionService.postWork(mContext, svc);
                        }

                        ReportManagerAPI.debug(TAG, "MMS pending networkId: " + networkId + " nId: " + nativeId + " contLoc: " + contentLocation);
                        mMmsModule.processIncomingMms(pdu, networkId, 7, slotId, nativeId);
                    }
                }
            }
            return null;
        }
    }
}
