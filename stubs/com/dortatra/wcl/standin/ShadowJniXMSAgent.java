/*
 * Stand-in (engine): see EngineStandIn. The engine's SMS/MMS agent: started once the account is
 * loaded (it registers the SDK's SMS and MMS handlers), it keeps a received SMS in the history
 * and hands an SMS the engine sends to the SDK's agent (JniXMSAgent.sendSms, a file to an MMS peer
 * JniXMSAgent.sendMms) on its own thread;
 * the messages and status changes the SDK hands to it are kept in EngineStandIn.events(), and
 * the SDK's callbacks are called back with success, as the engine does once it has taken a
 * message into its history.
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.COMLib;
import com.dortatra.wcl.sync.JniXMSAgent;
import com.dortatra.wcl.sync.NativeMMS;
import com.dortatra.wcl.sync.NativeSMS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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
     * the SIM slot its address names; then, on the engine's thread, whether the agent took it.
     */
    static void sendMms(final FileTransferInfo file, final Consumer<Boolean> done) {
        sSender.execute(() -> {
            boolean sent = JniXMSAgent.sendMms(file.getNetworkId(), new ArrayList<>(Collections.singletonList(
                    file.getPeer().getUsername())), file.getFilePath().getPath(), file.getFileName().endsWith(".mms")
                    ? new MediaType("application/vnd.wap.mms-message") : file.getFileType(), URI.getSlotParameter(file.getPeer()));
            ShadowFileTransferInfo.engine().post(() -> done.accept(sent));
        });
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
        ChatMessage sms = ShadowChatMessage.make(smsPeer(message.getPeer()), message.getContent(),
                new MediaType("text/plain"), ChatMessage.Tech.TECH_XMS, "", true, ChatMessage.State.STATE_RECEIVED);
        EngineStandIn.keepHistory(EngineStandIn.entry(HistoryDefinitions.HISTORY_ENTRY_CHAT, sms.getId(),
                sms.getPeer(), sms.getTimestamp(), sms));
    }

    @Implementation
    protected static void processSmsPdus(String smsId, List<byte[]> decodedPdus) {
        EngineStandIn.event("sms-pdus", smsId + ":" + (decodedPdus != null ? decodedPdus.size() : 0));
    }

    @Implementation
    protected static void processSmsStatusChange(String smsId, String networkId, int status) {
        EngineStandIn.event("sms-status", smsId + ":" + status);
    }

    @Implementation
    protected static boolean processHeadlessSms(NativeSMS message) {
        EngineStandIn.event("sms-headless", message.getPeer() + ":" + message.getContent());
        return true;
    }

    @Implementation
    protected static void processMms(JniXMSAgent.ProcessMMSDoneCallback callback, NativeMMS mms) {
        EngineStandIn.event("mms", (mms.isIncoming() ? "in:" + mms.getFrom() : "out") + ":" + mms.getState());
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
