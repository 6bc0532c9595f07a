/*
 * Moves SMS traffic between the device's SMS stack and JniXMSAgent, and keeps each message in a
 * LiveDbSms store until the agent has taken it. Public entry points and broadcast callbacks only
 * build a NativeSMS or a status Bundle and post it to a Handler on the COMLibApp looper.
 * handleMessage then runs all storage and agent work on that one thread, in posting order.
 * Blocking sends wait on a MutableBoolean that the handler thread fills in and notifies. While the
 * module is not started, messages stay stored, and incoming PDUs also go to a file;
 * registerHandler later posts a sync that replays them for each registered SEND or RECEIVE type.
 */
package com.dortatra.wcl.sdk.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.WorkerThread;
import android.support.v4.util.LruCache;
import android.support.v4.util.Pair;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.ChatAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStoreInputStream;
import com.dortatra.wcl.sdk.filestore.FileStoreOutputStream;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sync.JniXMSAgent;
import com.dortatra.wcl.sync.NativeSMS;
import com.dortatra.wcl.sync.live.sms.ILiveSmsOperations;
import com.dortatra.wcl.sync.live.sms.LiveDbSms;
import com.dortatra.wcl.util.MutableBoolean;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Broadcast-driven work arrives through the ILiveSmsOperations methods, and the Handler.Callback
 * side runs the queued actions.
 */
public class SMSModule implements ILiveSmsOperations, Handler.Callback {

    public static final boolean ACTION_XCRYPT_ENABLE = true;
    private static final String TAG = "COMLib.Sync.Live.SMSModule";
    /**
     * Bit flags that are combined in the int passed to registerHandler and unregisterHandler; a
     * value of 3 selects both SEND and RECEIVE.
     */
    private enum RegisterType {

        SEND(0x01),
        RECEIVE(0x02);
        public int mValue;

        private RegisterType(int value) {
            mValue = value;
        }
    }
    /**
     * Held by the handler-thread steps that store and process messages, and by the code that
     * changes the registration counts.
     */
    private final Object mSmsLock = new Object();
    /**
     * Set by registerHandler and cleared by any unregisterHandler. While it is false, the direct
     * handler steps only store their message and return.
     */
    private final AtomicBoolean mIsStarted = new AtomicBoolean(false);
    /**
     * Source of PendingIntent request codes. The first code handed out is 2, because
     * incrementAndGet runs before the value is used.
     */
    private final AtomicInteger mUniqueCounterId = new AtomicInteger(1);
    private final Context mContext;
    /**
     * Keys of recently seen incoming messages, built from the address, timestamp and body of the
     * first part. It holds at most 20 keys, so an older repeat can pass again once its key is
     * evicted.
     */
    private final LruCache<String, String> mLastMessages = new LruCache(20);
    /**
     * Part counts for each multipart message id, at most 20 entries. Once an entry is evicted,
     * later notifications for that id are treated as single-part and post their state at once.
     */
    private final LruCache<String, MultipartMessage> mMultipartPendingIntents = new LruCache(20);
    private final DeviceController mDeviceController;
    /**
     * Number of registrations for each RegisterType value; a key that is not present reads as 0.
     */
    private final SparseIntArray mRegisteredHandlers;
    private LiveDbSms mLiveSmsDb;
    /**
     * Bound to the COMLibApp looper, so every queued action runs on that one thread in the order
     * it was posted.
     */
    private Handler mSmsOperationsHandler;
    /**
     * Message.what codes for handleMessage. The status values carried with them are 5 sending, 1
     * sent, 2 failed and 3 delivered.
     */
    private static final int ACTION_INCOMING_SMS = 0;
    private static final int ACTION_SEND = 1;
    private static final int ACTION_HEADLESS_SEND = 2;
    private static final int ACTION_SENT_STATUS = 3;
    private static final int ACTION_SYNC_PENDING = 4;

    public SMSModule(Context context, DeviceController deviceController) {
        mContext = context;
        mLiveSmsDb = new LiveDbSms(context);
        mDeviceController = deviceController;
        mRegisteredHandlers = new SparseIntArray();
        mSmsOperationsHandler = new Handler(COMLibApp.getLooper(), this);
    }

    /**
     * Blocks until the handler thread has tried to send. The content bytes become a String using
     * the platform default charset. Returns false at once when the peer or the content is missing
     * or empty.
     */
    public boolean sendSms(String id, String contact, byte[] content, int slotId) {
        final NativeSMS sms = new NativeSMS();
        sms.setNetworkId(id);
        sms.setPeer(contact);
        sms.setSlotId(slotId);
        sms.setContent(new String(content));
        sms.setTimestamp(System.currentTimeMillis());
        return sendSms(sms);
    }

    /**
     * Unlike sendSms, this marks the message as outgoing, headless and state 1 before queuing it.
     * The handler then sends it through the chat API instead of the SMS manager.
     */
    boolean sendHeadlessSms(String id, String contact, byte[] content, int slotId) {
        final NativeSMS sms = new NativeSMS();
        sms.setNetworkId(id);
        sms.setPeer(contact);
        sms.setSlotId(slotId);
        sms.setIncoming(false);
        sms.setHeadless(true);
        sms.setContent(new String(content));
        sms.setState(1);
        sms.setTimestamp(System.currentTimeMillis());
        return sendHeadlessSms(sms);
    }

    /**
     * Counts the types first, then posts a sync, so that messages stored while stopped are
     * replayed on the handler thread using the new registration counts.
     */
    public void registerHandler(int registerTypes) {
        ReportManagerAPI.info(TAG, "registerHandler | start smsmodule | types=" + registerTypes);
        mIsStarted.set(true);
        addToHandlerList(registerTypes);
        mSmsOperationsHandler.obtainMessage(ACTION_SYNC_PENDING).sendToTarget();
    }

    /**
     * Clears the started flag whatever types are given, so all direct handling falls back to
     * storing until the next registerHandler.
     */
    public void unregisterHandler(int registerTypes) {
        ReportManagerAPI.info(TAG, "unregisterHandler | stop smsmodule | types=" + registerTypes);
        mIsStarted.set(false);
        removeFromHandlerList(registerTypes);
    }

    @Override
    public boolean isReady() {
        return mIsStarted.get();
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case ACTION_INCOMING_SMS:
                Pair<NativeSMS, List<byte[]>> dataPair = (Pair<NativeSMS, List<byte[]>>) message.obj;
                final NativeSMS nativeSms = dataPair.first;
                handleIncomingSms(nativeSms, dataPair.second);
                break;
            case ACTION_SEND:
                Pair<MutableBoolean, NativeSMS> smsData = (Pair<MutableBoolean, NativeSMS>) message.obj;
                handleOutgoingSms(smsData.second, smsData.first);
                break;
            case ACTION_SENT_STATUS:
                final Bundle b = (Bundle) message.obj;
                final int state = b.getInt("state");
                final String peer = b.getString("peer");
                final String networkId = b.getString("networkId");
                handleOutgoingSmsStatusUpdate(networkId, peer, state);
                break;
            case ACTION_SYNC_PENDING:
                handleSyncPendingSms();
                break;
            case ACTION_HEADLESS_SEND:
                Pair<MutableBoolean, NativeSMS> headlessSmsData = (Pair<MutableBoolean, NativeSMS>) message.obj;
                handleOutgoingHeadlessSms(headlessSmsData.second, headlessSmsData.first);
                break;
            default:
                return false;
        }
        return true;
    }

    @WorkerThread
    private void handleSyncPendingSms() {
        synchronized (mSmsLock) {
            ReportManagerAPI.info(TAG, "handleSyncPendingSms");
            final List<NativeSMS> smsList = mLiveSmsDb.getPendingSmsList();
            if (smsList != null) {
                // The registration counts are read once, before the loop, so every row in this
                // pass is judged by the same counts.
                boolean isSendHandlerEnable = (mRegisteredHandlers.get(RegisterType.SEND.mValue) > 0);
                boolean isReceiveHandlerEnable = (mRegisteredHandlers.get(RegisterType.RECEIVE.mValue) > 0);
                for (final NativeSMS sms : smsList) {
                    if (sms.isHeadless() && isSendHandlerEnable) {
                        handlePendingHeadlessOutgoingSms(sms);
                    } else if (sms.isIncoming() && isReceiveHandlerEnable) {
                        handlePendingIncomingSms(sms);
                    } else if (TextUtils.isEmpty(sms.getContent()) && isSendHandlerEnable) {
                        handlePendingOutgoingSmsStatusUpdate(sms);
                    } else if (isSendHandlerEnable) {
                        handlePendingOutgoingSms(sms);
                    }
                }
            }
        }
    }

    @WorkerThread
    private void handleOutgoingSmsStatusUpdate(String networkId, String peer, int status) {
        synchronized (mSmsLock) {
            ReportManagerAPI.debug(TAG, "handleOutgoingSmsStatusUpdate | networkId=" + networkId + " | peer=" + peer + " | status=" + status);
            mLiveSmsDb.updateSmsStatus(networkId, status, true);
            if (!mIsStarted.get()) {
                ReportManagerAPI.warn(TAG, "handleOutgoingSmsStatusUpdate | xmsagent not ready, wait for agent to handle message");
                return;
            }
            JniXMSAgent.processSmsStatusChange(networkId, peer, status);
            if (isStateFinal(status, false)) {
                mLiveSmsDb.deleteSms(networkId);
            }
        }
    }

    @WorkerThread
    private void handleOutgoingSms(NativeSMS sms, MutableBoolean result) {
        synchronized (result) {
            ReportManagerAPI.debug(TAG, "handleOutgoingSms | nativeSms=" + sms);
            mLiveSmsDb.storeOutgoingSms(sms, true);
            if (!mIsStarted.get()) {
                ReportManagerAPI.warn(TAG, "handleOutgoingSms | xmsagent not ready, wait for agent to handle message");
                result.notify();
                return;
            }
            handleOutgoingSmsInternal(sms, result);
            mLiveSmsDb.updateSmsContent(sms.getNetworkId(), null, false);
            result.notify();
        }
    }

    @WorkerThread
    private void handleOutgoingHeadlessSms(NativeSMS sms, MutableBoolean result) {
        synchronized (result) {
            ReportManagerAPI.debug(TAG, "handleOutgoingHeadlessSms | nativeSms=" + sms);
            mLiveSmsDb.storeOutgoingHeadlessSms(sms, true);
            if (!mIsStarted.get() || mRegisteredHandlers.get(RegisterType.SEND.mValue) == 0) {
                ReportManagerAPI.warn(TAG, "handleOutgoingHeadlessSms | xmsagent not ready, wait for agent to handle message");
                result.notify();
                return;
            }
            handleOutgoingHeadlessSmsInternal(sms);
            mLiveSmsDb.deleteSms(sms.getNetworkId());
            result.notify();
        }
    }

    @WorkerThread
    private void handlePendingOutgoingSms(NativeSMS sms) {
        ReportManagerAPI.info(TAG, "handlePendingOutgoingSms | nativeSms=" + sms);
        handleOutgoingSmsInternal(sms, new MutableBoolean(false));
        mLiveSmsDb.updateSmsContent(sms.getNetworkId(), null, false);
    }

    @WorkerThread
    private void handlePendingOutgoingSmsStatusUpdate(NativeSMS sms) {
        ReportManagerAPI.info(TAG, "handlePendingOutgoingSmsStatusUpdate | nativeSms=" + sms);
        JniXMSAgent.processSmsStatusChange(sms.getNetworkId(), sms.getPeer(), sms.getState());
        mLiveSmsDb.updateSmsContent(sms.getNetworkId(), null, false);
        if (isStateFinal(sms.getState(), false)) {
            mLiveSmsDb.deleteSms(sms.getNetworkId());
        }
    }

    @WorkerThread
    private void handlePendingHeadlessOutgoingSms(NativeSMS sms) {
        ReportManagerAPI.info(TAG, "handlePendingOutgoingSms | nativeSms=" + sms);
        handleOutgoingHeadlessSmsInternal(sms);
        mLiveSmsDb.deleteSms(sms.getNetworkId());
    }

    @WorkerThread
    private void handleOutgoingSmsInternal(NativeSMS sms, final MutableBoolean result) {
        // state 5: sending
        JniXMSAgent.processSmsStatusChange(sms.getNetworkId(), sms.getPeer(), 5);
        // For when the SMS has been sent
        Intent sentIntent = new Intent(COMLibApp.getContext(), SmsBroadcastReceiver.class);
        // Both intents carry the contact and messageId extras, the same keys that
        // processSentNotification and processDeliveredNotification read back.
        sentIntent.setAction("com.dortatra.wcl.sdk.sms.SMS_SENT");
        sentIntent.putExtra("contact", sms.getPeer());
        sentIntent.putExtra("messageId", sms.getNetworkId());
        // For when the SMS has been delivered
        Intent deliveryIntent = new Intent(COMLibApp.getContext(), SmsBroadcastReceiver.class);
        deliveryIntent.setAction("com.dortatra.wcl.sdk.sms.SMS_DELIVERED");
        deliveryIntent.putExtra("contact", sms.getPeer());
        deliveryIntent.putExtra("messageId", sms.getNetworkId());
        // Gets a list of String, containing the various
        // text, broken into as many text messages as necessary.
        ArrayList<String> parts = mDeviceController.getSMSManager().divideMessage(sms.getContent());
        // PDU functionality --> Compute PDU information
        // Contains the pdu for each sms message part
        ArrayList<byte[]> pduList = new ArrayList<byte[]>();
        try {
            String peer = normalizeDestinationAddress(sms.getPeer(), sms.getSlotId(), mDeviceController);
            for (int i = 0; i < parts.size(); i++) {
                // A null service-center address lets the platform use its default one. Parts that
                // produce no encoded bytes are left out of the list.
                SmsMessage.SubmitPdu tpdu = SmsMessage.getSubmitPdu(null, peer, parts.get(i), false);
                if (tpdu.encodedMessage != null) {
                    pduList.add(tpdu.encodedMessage);
                }
            }
            JniXMSAgent.processSmsPdus(sms.getNetworkId(), pduList);
        } catch (Exception ex) {
            ReportManagerAPI.error(TAG, "Error submitting PDU's: ", ex);
        }
        // PDU functionality end
        // Send the SMS
        try {
            // Long messages
            if (parts != null) {
                sendLongSMS(sms.getNetworkId(), sms.getPeer(), parts, sentIntent, deliveryIntent, sms.getSlotId());
            } else {
                // Short messages
                sendShortSMS(sms.getPeer(), sms.getContent(), sentIntent, deliveryIntent, sms.getSlotId());
            }
            ReportManagerAPI.debug(TAG, "SMS processed | messageID=" + sms.getNetworkId() + " | contact="
                    + sms.getPeer() + " | text=" + sms.getContent());
            // Set only after the SMS manager call returns without throwing; sent and delivery
            // outcomes arrive later through the notification methods.
            result.value = true;
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "Error sending sms: ", e);
            result.value = false;
        }
    }

    private void handleOutgoingHeadlessSmsInternal(NativeSMS sms) {
        // Turns the peer into an SMS-schema URI and sends the content bytes as text/plain through
        // the chat API. The callback only logs, and errors are logged without being rethrown.
        try {
            URI uri = COMLibApp.uri().builder(sms.getPeer()).build();
            uri = COMLibApp.uri().utils().convertURI(uri, URI.Schema.SCHEMA_SMS);
            COMLibApp.comLibInstance().apis().chat().sendMessage(new ChatAPI.SendMessageCallback() {
                @Override
                public void onMessageSent(ChatMessage message) {
                    ReportManagerAPI.debug(TAG, "handleOutgoingHeadlessSms | onMessageSent | networkId=" + message.getNetworkId());
                }
            }, uri, sms.getContent().getBytes(), new MediaType("text/plain"));

        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "handleOutgoingHeadlessSms | sms=" + sms, e);
        }
    }

    /**
     * For files directory F and name id, this yields F/id.pdu. The separator is added only when F
     * does not already end with a slash.
     */
    private FileStorePath generatePdusFsPath(String fileName) {
        String pdusPath = COMLibApp.getContext().getFilesDir().getPath();
        if (!pdusPath.endsWith("/")) {
            pdusPath += "/";
        }
        pdusPath += fileName;
        pdusPath += ".pdu";
        return new FileStorePath(pdusPath);
    }

    /**
     * Writes each PDU as a 4-byte big-endian length followed by its bytes, which is the layout
     * readPdusFromFile parses. A file that already exists is left untouched, so the first copy is
     * kept.
     */
    private void storePdusToFile(List<byte[]> pdus, FileStorePath filePath) {
        if (FileStore.exists(filePath)) {
            ReportManagerAPI.info(TAG, "storePdusToFile | pdus file already exists | fileStorePath=" + filePath.str());
            return;
        }
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new FileStoreOutputStream(filePath));
            for (final byte[] pdu : pdus) {
                out.writeInt(pdu.length);
                out.write(pdu, 0, pdu.length);
            }

        } catch (Exception ex) {
            ReportManagerAPI.error(TAG, "storePdusToFile | Error storing pdus to file: ", ex);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    ReportManagerAPI.error(TAG, "storePdusToFile | Error closing stream: ", ex);
                }
            }
        }
    }

    /**
     * Reads length-prefixed records until end of file, a length of zero or less, or a short read.
     * A missing file gives an empty list, and any other error clears what was read so far.
     * Example: the bytes 00 00 00 03 followed by three bytes and then EOF give one 3-byte PDU.
     */
    private List<byte[]> readPdusFromFile(FileStorePath filePath) {
        final List<byte[]> pdus = new ArrayList<byte[]>();
        if (!FileStore.exists(filePath)) {
            ReportManagerAPI.error(TAG, "readPdusFromFile | pdus file not found | fileStorePath=" + filePath.str());
            return pdus;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileStoreInputStream(filePath));
            while (true) {
                int remainingBytes;
                try {
                    remainingBytes = in.readInt();
                    if (remainingBytes > 0) {
                        final byte[] buffer = new byte[remainingBytes];
                        final int readBytes = in.read(buffer, 0, remainingBytes);
                        if (readBytes <= 0 || remainingBytes != readBytes) {
                            break;
                        }
                        pdus.add(buffer);
                    } else {
                        break;
                    }
                } catch (EOFException ex) {
                    break;
                }
            }

        } catch (Exception ex) {
            ReportManagerAPI.error(TAG, "readPdusFromFile | Error reading pdus from file: ", ex);
            pdus.clear();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    ReportManagerAPI.error(TAG, "readPdusFromFile | Error closing stream: ", ex);
                }
            }
        }
        return pdus;
    }

    @WorkerThread
    private void handleIncomingSms(NativeSMS sms, List<byte[]> pdus) {
        synchronized (mSmsLock) {
            ReportManagerAPI.debug(TAG, "handleIncomingSms | nativeSms=" + sms);
            mLiveSmsDb.storeIncomingSms(sms, true);
            if (!mIsStarted.get()) {
                ReportManagerAPI.warn(TAG, "handleIncomingSms | xmsagent not ready, wait for agent to handle message");
                final FileStorePath filePath = generatePdusFsPath(sms.getNetworkId());
                storePdusToFile(pdus, filePath);
                return;
            }
            JniXMSAgent.processIncomingSms(sms, pdus);
            mLiveSmsDb.deleteSms(sms.getNetworkId());
        }
    }

    @WorkerThread
    private void handlePendingIncomingSms(NativeSMS sms) {
        ReportManagerAPI.info(TAG, "handlePendingIncomingSms | nativeSms=" + sms);
        final FileStorePath filePath = generatePdusFsPath(sms.getNetworkId());
        JniXMSAgent.processIncomingSms(sms, readPdusFromFile(filePath));
        mLiveSmsDb.deleteSms(sms.getNetworkId());
        FileStore.delete(filePath);
    }

    private boolean sendSms(NativeSMS sms) {
        if (!isNativeSmsValid(sms)) {
            return false;
        }
        return sendSmsInternal(sms, ACTION_SEND);
    }

    private boolean sendHeadlessSms(NativeSMS sms) {
        if (!isNativeSmsValid(sms)) {
            return false;
        }
        return sendSmsInternal(sms, ACTION_HEADLESS_SEND);
    }

    private boolean sendSmsInternal(NativeSMS sms, int operation) {
        // The lock on the MutableBoolean is taken before posting, and wait releases it, so the
        // handler's notify cannot be missed. Calling this on the COMLibApp looper thread would
        // block the very thread that has to run the posted message. An interrupt ends the wait and
        // returns the current value.
        final Pair<MutableBoolean, NativeSMS> smsData = new Pair<MutableBoolean, NativeSMS>(new MutableBoolean(false), sms);
        synchronized (smsData.first) {
            mSmsOperationsHandler.obtainMessage(operation, smsData).sendToTarget();
            try {
                smsData.first.wait();
            } catch (InterruptedException e) {
                ReportManagerAPI.error(TAG, "sendSms | type=" + operation, e);
            }
            return smsData.first.value;
        }
    }

    /**
     * Each PendingIntent gets its own request code, because intents that differ only in their
     * extras match each other and FLAG_CANCEL_CURRENT would otherwise cancel the earlier one. No
     * delivery PendingIntent is made when delivery reports are off, and a slotId of -1 uses the
     * call without a slot argument.
     */
    private void sendShortSMS(String contact, String message, Intent sentIntent, Intent deliveryIntent, int slotId) {
        final PendingIntent sentPi = PendingIntent.getBroadcast(mContext,
                mUniqueCounterId.incrementAndGet(),
                sentIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent deliveredPi = null;
        if (COMLibApp.getGlobalSettings().isSmsDeliveryReportsEnabled()) {
            deliveredPi = PendingIntent.getBroadcast(mContext,
                    mUniqueCounterId.incrementAndGet(),
                    deliveryIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }
        if (slotId == -1) {
            mDeviceController.getSMSManager().sendTextMessage(normalizeDestinationAddress(contact, slotId, mDeviceController), null, message, sentPi, deliveredPi);
        } else {
            mDeviceController.getSMSManager().sendTextMessage(normalizeDestinationAddress(contact, slotId, mDeviceController), null, message, sentPi, deliveredPi, slotId);
        }
    }

    /**
     * Builds one sent PendingIntent per part, and one delivery PendingIntent per part when
     * delivery reports are on, all from the same two intents with distinct request codes. For
     * example, 3 parts with reports on use 6 codes. The part count is recorded under messageId
     * before sending, so that callbacks can count parts against it.
     */
    private void sendLongSMS(String messageId, String contact, ArrayList<String> parts, Intent sentIntent,
                             Intent deliveryIntent, int slotId) {
        final int partsSize = parts.size();
        final ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(partsSize);
        ArrayList<PendingIntent> deliveryIntents = null;
        if (COMLibApp.getGlobalSettings().isSmsDeliveryReportsEnabled()) {
            deliveryIntents = new ArrayList<PendingIntent>(partsSize);
        }
        for (int k = 0; k < partsSize; k++) {
            sentIntents.add(PendingIntent.getBroadcast(mContext,
                    mUniqueCounterId.incrementAndGet(),
                    sentIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT));
            if (deliveryIntents != null) {
                deliveryIntents.add(PendingIntent.getBroadcast(mContext,
                        mUniqueCounterId.incrementAndGet(),
                        deliveryIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT));
            }
        }
        final MultipartMessage tMultipartMessage = new MultipartMessage(messageId, partsSize);
        mMultipartPendingIntents.put(messageId, tMultipartMessage);
        if (slotId == -1) {
            mDeviceController.getSMSManager().sendMultipartTextMessage(normalizeDestinationAddress(contact, slotId, mDeviceController), null, parts, sentIntents, deliveryIntents);
        } else {
            mDeviceController.getSMSManager().sendMultipartTextMessage(normalizeDestinationAddress(contact, slotId, mDeviceController), null, parts, sentIntents, deliveryIntents, slotId);
        }
    }

    @Override
    public boolean processReceivedSms(Intent intent) {
        final Bundle bundle = intent.getExtras();
        if (null == bundle) {
            return false;
        }
        final String format = bundle.getString("format");
        // Retrieve PDUs from the intent
        final Object[] messageParts = ((Object[]) bundle.get("pdus"));
        if (messageParts == null) {
            ReportManagerAPI.error(TAG, "Invalid pdu");
            return false;
        }
        // Read the message(s) from the PDU(s)
        String address = null;
        final ArrayList<byte[]> tPdus = new ArrayList<byte[]>();
        final StringBuilder strBuilder = new StringBuilder();
        final SmsMessage[] message = new SmsMessage[messageParts.length];
        // Get slot
        final Integer slotId = mDeviceController.getSMSProvider().getSlotIdFromIntent(intent);
        String protocol = null;
        boolean replace = false;
        SmsMessage.MessageClass messageClass = SmsMessage.MessageClass.UNKNOWN;
        for (int i = 0; i < message.length; i++) {
            final byte[] recvPdu = (byte[]) messageParts[i];
            // The first byte gives the length of the service-center header, so a PDU must hold at
            // least that many bytes plus one. For example, a first byte of 7 needs a length of at
            // least 8.
            if (recvPdu == null || recvPdu.length == 0 || (recvPdu[0] & 0xFF) + 1 > recvPdu.length) {
                ReportManagerAPI.error(TAG, "processReceivedSms | invalid pdu | part= " + i);
                return false;
            }
            final int smscLength = recvPdu[0] & 0xFF;
            // Check Android version, to select correct API
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // New number of API
                message[i] = SmsMessage.createFromPdu(recvPdu, format);
            } else {
                // Old number of API
                message[i] = SmsMessage.createFromPdu(recvPdu);
            }
            // PDU functionality, retrieve pdu part
            tPdus.add(Arrays.copyOfRange(recvPdu, smscLength + 1, recvPdu.length));
            // Get originating address
            try {
                // This is read from every part, so the peer stored below is the address of the
                // last part.
                address = message[i].getOriginatingAddress();
            } catch (NullPointerException ex) {
                ReportManagerAPI.error(TAG, "processReceivedSms | onReceive failure while parsing message | part= " + i);
                return false;
            }
            // Only the first part sets replace, protocol and message class, and its address,
            // timestamp and body form the repeat key. A repeat returns true without queuing
            // anything.
            if (i == 0) {
                replace = message[i].isReplace();
                protocol = String.valueOf(message[i].getProtocolIdentifier());
                messageClass = message[i].getMessageClass();
                ReportManagerAPI.debug(TAG, "onReceive sms isReplace=" + replace + " | protocol=" + protocol
                        + " | address=" + address + " | timestamp=" + message[i].getTimestampMillis());
                final String key = address + "_" + message[0].getTimestampMillis() + "_" + message[0].getMessageBody();
                // Duplicate discard algorithm
                if (mLastMessages.get(key) != null) {
                    return true;
                }
                mLastMessages.put(key, key);
            }
            strBuilder.append(message[i].getMessageBody());
        }
        final String content = strBuilder.toString();
        ReportManagerAPI.info(TAG, "Received SMS | messageLength=" + message.length + " | contentLength=" + content.length());
        // Check for whitelist
        if (SmsWhitelist.getInstance(mContext).isWhitelisted(mContext, address, content)) {
            ReportManagerAPI.info(TAG, "Received whitelisted message | from=" + address + " | ignoring=" + content);
            return false;
        }
        // A random UUID becomes the networkId that keys the store row and any PDU file.
        final String networkId = UUID.randomUUID().toString();
        final NativeSMS sms = new NativeSMS();
        sms.setPeer(address);
        sms.setIncoming(true);
        sms.setContent(content);
        sms.setReplace(replace);
        sms.setProtocol(protocol);
        sms.setNetworkId(networkId);
        sms.setMessageClass(NativeSMS.toNativeMessageClass(messageClass));
        sms.setState(1);
        sms.setTimestamp(System.currentTimeMillis());
        if (slotId != null) {
            sms.setSlotId(slotId);
        }
        // Parsing stays on the calling thread; storing and agent work run later on the handler
        // thread.
        mSmsOperationsHandler.obtainMessage(ACTION_INCOMING_SMS, new Pair<NativeSMS, List<byte[]>>(sms, tPdus)).sendToTarget();
        return true;
    }

    @Override
    public void processSentNotification(Intent intent) {
        final String id = intent.getStringExtra("messageId");
        final int resultCode = intent.getIntExtra("resultCode", 0);
        final String destinationNumber = intent.getStringExtra("contact");
        ReportManagerAPI.debug(TAG, "processSentNotification | resultCode=" + resultCode + " | contact="
                + destinationNumber + " | messageId=" + id);
        if (id != null) {
            final Bundle b = new Bundle();
            b.putString("networkId", id);
            b.putString("peer", destinationNumber);
            switch (resultCode) {
                case Activity.RESULT_OK:
                    final MultipartMessage multipartMessage = mMultipartPendingIntents.get(id);
                    if (multipartMessage != null) {
                        multipartMessage.incrementSentCounter();
                        final int sentCounter = multipartMessage.getSentCounter();
                        final int partsNum = multipartMessage.getPartsNum();
                        // The entry stays in the cache here because delivery counting still uses
                        // it.
                        if (sentCounter == partsNum) {
                            // state 1: sent
                            b.putInt("state", 1);
                            mSmsOperationsHandler.obtainMessage(ACTION_SENT_STATUS, b).sendToTarget();
                        }
                    } else {
                        b.putInt("state", 1);
                        mSmsOperationsHandler.obtainMessage(ACTION_SENT_STATUS, b).sendToTarget();
                    }
                    break;
                default:
                    // state 2: failed
                    b.putInt("state", 2);
                    mSmsOperationsHandler.obtainMessage(ACTION_SENT_STATUS, b).sendToTarget();
                    break;
            }
        }
    }

    @Override
    public void processDeliveredNotification(Intent intent) {
        final byte[] pdu = intent.getByteArrayExtra("pdu");
        final String id = intent.getStringExtra("messageId");
        final String format = intent.getStringExtra("format");
        final String destinationNumber = intent.getStringExtra("contact");
        if (id == null) {
            ReportManagerAPI.warn(TAG, "processDeliveredNotification | discard message with unknown id");
            return;
        }
        final int status = getMessageStatusFromPdu(pdu, format);
        ReportManagerAPI.debug(TAG, "processDeliveredNotification | status=" + status + " | contact="
                + destinationNumber + " | messageId=" + id);
        final Bundle b = new Bundle();
        b.putString("networkId", id);
        b.putString("peer", destinationNumber);
        if (status >= 64) {
            // state 2: failed
            b.putInt("state", 2);
            mSmsOperationsHandler.obtainMessage(ACTION_SENT_STATUS, b).sendToTarget();
        } else if (status == 0) {
            final MultipartMessage multipartMessage = mMultipartPendingIntents.get(id);
            if (multipartMessage != null) {
                multipartMessage.incrementDeliveryCounter();
                final int deliveryCounter = multipartMessage.getDeliveryCounter();
                final int partsNum = multipartMessage.getPartsNum();
                if (deliveryCounter == partsNum) {
                    // state 3: delivered
                    b.putInt("state", 3);
                    mSmsOperationsHandler.obtainMessage(ACTION_SENT_STATUS, b).sendToTarget();
                    // This is the only place an entry is removed, so a multipart message that
                    // never reports full delivery stays until it is evicted.
                    mMultipartPendingIntents.remove(id);
                }
            } else {
                b.putInt("state", 3);
                mSmsOperationsHandler.obtainMessage(ACTION_SENT_STATUS, b).sendToTarget();
            }
        }
        // else - not final state, keep waiting
    }

    /**
     * On API 23 and newer, the format extra chooses the PDU decoder. Returns -1 when there is no
     * PDU or no parsed message.
     */
    private int getMessageStatusFromPdu(byte[] pdu, String format) {
        if (pdu != null) {
            SmsMessage message;
            // Check Android version, to select correct API
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // New number of API
                message = SmsMessage.createFromPdu(pdu, format);
            } else {
                // Old number of API
                message = SmsMessage.createFromPdu(pdu);
            }
            if (message != null) {
                return message.getStatus();
            }
        }
        return -1;
    }

    private boolean isNativeSmsValid(NativeSMS sms) {
        return (sms != null && sms.getPeer() != null && sms.getPeer().length() > 0 && sms.getContent() != null && sms.getContent().length() > 0);
    }

    /**
     * Sent is final only for incoming messages or when delivery reports are off, because otherwise
     * a delivery status may still follow. Unknown values are logged and treated as not final.
     */
    private boolean isStateFinal(int status, boolean isIncoming) {
        boolean isFinal = false;
        switch (status) {
            case 5: // sending
                isFinal = false;
                break;
            case 1: // sent
                isFinal = (isIncoming || !COMLibApp.getGlobalSettings().isSmsDeliveryReportsEnabled());
                break;
            case 2: // failed
                isFinal = true;
                break;
            case 3: // delivered
                isFinal = true;
                break;
            default:
                ReportManagerAPI.warn(TAG, "invalid status | status=" + status);
                break;

        }
        return isFinal;
    }

    /**
     * Example: registerTypes 3, with counts of SEND 1 and RECEIVE 0, leaves SEND at 2 and RECEIVE
     * at 1.
     */
    private void addToHandlerList(int registerTypes) {
        synchronized (mSmsLock) {
            for (final RegisterType type : RegisterType.values()) {
                if ((type.mValue & registerTypes) != 0) {
                    int registerCount = mRegisteredHandlers.get(type.mValue);
                    mRegisteredHandlers.put(type.mValue, ++registerCount);
                }
            }
        }
    }

    /**
     * Counts never drop below zero, so removing a type that was never registered leaves it at 0.
     */
    private void removeFromHandlerList(int registerTypes) {
        synchronized (mSmsLock) {
            for (final RegisterType type : RegisterType.values()) {
                if ((type.mValue & registerTypes) != 0) {
                    int registerCount = mRegisteredHandlers.get(type.mValue);
                    if (registerCount != 0) {
                        mRegisteredHandlers.put(type.mValue, --registerCount);
                    }
                }
            }
        }
    }

    /**
     * Returns the peer as given. Both the PDU step and the send calls go through here, so any
     * rewrite would apply to both.
     */
    private String normalizeDestinationAddress(String peer, int slotId, DeviceController deviceController) {
        return peer;
    }
}
