/*
 * Stand-in (engine): see EngineStandIn. The engine's SMS/MMS agent: started once the account is
 * loaded (it registers the SDK's SMS and MMS handlers), it keeps a received SMS, and a received MMS
 * once downloaded (its text parts, read from the PDU file the SDK hands in), in the sender's history
 * and tells the chat subscribers, as ShadowChatAPI.receive does; it hands an SMS the engine sends to
 * the SDK's agent (JniXMSAgent.sendSms; a file to an MMS peer: JniXMSAgent.sendMms) on its own
 * thread, and moves it on to sent, delivered or failed as the SDK reports the radio's status. The
 * messages and status changes the SDK hands to it are kept in EngineStandIn.events(), and the SDK's
 * callbacks are called back with success, as the engine does once it has taken a message into its
 * history.
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.COMLib;
import com.dortatra.wcl.sdk.mms.util.MmsConverter;
import com.dortatra.wcl.sync.JniXMSAgent;
import com.dortatra.wcl.sync.NativeMMS;
import com.dortatra.wcl.sync.NativeSMS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.MultimediaMessagePdu;
import wit.com.google.android.mms.pdu.PduBody;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

@Implements(value = JniXMSAgent.class, isInAndroidSdk = false)
public class ShadowJniXMSAgent {
    /** The engine's thread that hands SMS to the SDK's agent (which waits for the SDK's looper). */
    private static final ExecutorService sSender = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "engine-sms");
        thread.setDaemon(true);
        return thread;
    });
    private static COMLib sAccount;

    /** Starts the agent for a loaded account: the SDK's SMS and MMS handlers, send and receive. */
    static void start(COMLib account) {
        sAccount = account;
        ReflectionHelpers.callStaticMethod(JniXMSAgent.class, "registerSmsHandler", ClassParameter.from(int.class, 3));
        ReflectionHelpers.callStaticMethod(JniXMSAgent.class, "registerMmsHandler", ClassParameter.from(int.class, 3));
    }

    /** The SMS conversation of a phone number. */
    static URI smsPeer(String number) {
        return sAccount.uri().utils().convertURI(sAccount.uri().builder(number).build(), URI.Schema.SCHEMA_SMS);
    }

    /** A message to an SMS peer goes out through the SDK's agent, as the engine sends it. */
    static void send(final ChatMessage message) {
        final byte[] content = message.getContent().getBytes(StandardCharsets.UTF_8);
        sSender.execute(() -> ReflectionHelpers.callStaticMethod(JniXMSAgent.class, "sendSms",
                ClassParameter.from(String.class, message.getNetworkId()),
                ClassParameter.from(String.class, message.getPeer().getUsername()),
                ClassParameter.from(byte[].class, content), ClassParameter.from(int.class, -1)));
    }

    /**
     * A file to an MMS peer goes out through the SDK's agent (a .mms file as the message it holds), on
     * the SIM slot its address names, on a thread of its own; then, on the engine's thread, whether
     * the agent took it.
     */
    static void sendMms(final FileTransferInfo file, final Consumer<Boolean> done) {
        Thread sender = new Thread(() -> {
            boolean sent = JniXMSAgent.sendMms(file.getNetworkId(), new ArrayList<>(Collections.singletonList(
                    file.getPeer().getUsername())), file.getFilePath().getPath(), file.getFileName().endsWith(".mms")
                    ? new MediaType("application/vnd.wap.mms-message") : file.getFileType(), URI.getSlotParameter(file.getPeer()));
            ShadowFileTransferInfo.engine().post(() -> done.accept(sent));
        }, "engine-mms");
        sender.setDaemon(true);
        sender.start();
    }

    @Implementation
    protected static boolean isValidMmsAddress(List<String> addresses, int slotId) {
        if (addresses == null || addresses.isEmpty()) {
            return false;
        }
        for (String address : addresses) {
            if (address == null || address.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Implementation
    protected static void processIncomingSms(NativeSMS message, List<byte[]> rawPdus) {
        EngineStandIn.event("sms-in", message.getPeer() + ":" + message.getContent());
        receive(message.getPeer(), message.getContent(), ChatMessage.Tech.TECH_XMS);
        ShadowSMSSyncProducer.received(message);
    }

    /** A message from a number arrives: kept in its history and told to the subscribers. */
    private static void receive(String from, String text, ChatMessage.Tech tech) {
        ChatMessage received = ShadowChatMessage.make(smsPeer(from), text, new MediaType("text/plain"), tech, "", true,
                ChatMessage.State.STATE_RECEIVED);
        HistoryEntryData<ChatMessage> entry = EngineStandIn.entry(HistoryDefinitions.HISTORY_ENTRY_CHAT,
                received.getId(), received.getPeer(), received.getTimestamp(), received);
        EngineStandIn.keepHistory(entry);
        ShadowChatAPI.added(entry);
    }

    @Implementation
    protected static void processSmsPdus(String smsId, List<byte[]> decodedPdus) {
        EngineStandIn.event("sms-pdus", smsId + ":" + (decodedPdus != null ? decodedPdus.size() : 0));
    }

    @Implementation
    protected static void processSmsStatusChange(String networkId, String peer, int status) {
        EngineStandIn.event("sms-status", networkId + ":" + status);
        // The SDK's states: 1 sent, 2 failed, 3 delivered; 5 (sending) leaves the message pending.
        ChatMessage.State state = status == 1 ? ChatMessage.State.STATE_SENT : status == 2 ? ChatMessage.State.STATE_FAILED
                : status == 3 ? ChatMessage.State.STATE_DELIVERED : null;
        synchronized (EngineStandIn.sHistory) {
            for (HistoryEntry entry : EngineStandIn.sHistory) {
                Object data = ((HistoryEntryData<?>) entry).getData();
                if (state != null && data instanceof ChatMessage && networkId.equals(((ChatMessage) data).getNetworkId())) {
                    ShadowChatAPI.moveOn((ChatMessage) data, state);
                }
            }
        }
    }

    @Implementation
    protected static boolean processHeadlessSms(NativeSMS message) {
        EngineStandIn.event("sms-headless", message.getPeer() + ":" + message.getContent());
        return true;
    }

    @Implementation
    protected static void processMms(JniXMSAgent.ProcessMMSDoneCallback callback, NativeMMS mms) {
        EngineStandIn.event("mms", (mms.isIncoming() ? "in:" + mms.getFrom() : "out") + ":" + mms.getState());
        // State 2: a received message, downloaded; its text parts make the message the history keeps.
        GenericPdu pdu = mms.isIncoming() && mms.getState() == 2
                ? MmsConverter.fileToPdu(COMLibApp.getContext(), mms.getFilePath()) : null;
        if (pdu instanceof MultimediaMessagePdu) {
            PduBody body = ((MultimediaMessagePdu) pdu).getBody();
            StringBuilder text = new StringBuilder();
            for (int i = 0; body != null && i < body.getPartsNum(); i++) {
                if ("text/plain".equals(new String(body.getPart(i).getContentType(), StandardCharsets.US_ASCII))) {
                    text.append(new String(body.getPart(i).getData(), StandardCharsets.UTF_8));
                }
            }
            receive(mms.getFrom(), text.toString(), ChatMessage.Tech.TECH_MMS);
        }
        if (callback != null) {
            callback.onProcessMMSDone(true);
        }
    }

    @Implementation
    protected static void processMmsStatusChange(JniXMSAgent.ProcessMMSStatusChangeDoneCallback callback,
                                                 String mmsId, String networkId, int status, int retriesLeft) {
        // The SDK passes the message's network id first, then the peer.
        EngineStandIn.event("mms-status", mmsId + ":" + status);
        if (callback != null) {
            callback.onProcessMMSStatusChangeDone(true);
        }
    }
}
