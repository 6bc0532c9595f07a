/*
 * Stand-in (engine): see EngineStandIn. The engine's SMS/MMS agent: started once the account is
 * loaded (it registers the SDK's SMS and MMS handlers), it keeps a received SMS in the sender's
 * history and tells the chat subscribers, as ShadowChatAPI.receive does; a received MMS it keeps as
 * a file transfer of the .mms file the SDK hands in (waiting for its download, then transferred
 * with the downloaded message's file, or failed, as the SDK reports), telling the file-transfer and
 * history subscribers; the user's download of one goes to the SDK's agent (JniXMSAgent.retrieveMms).
 * It hands an SMS the engine sends to the SDK's agent (JniXMSAgent.sendSms; a file to an MMS peer:
 * JniXMSAgent.sendMms) on its own thread, and moves it on to sent, delivered or failed as the SDK
 * reports the radio's status. The messages and status changes the SDK hands to it are kept in
 * EngineStandIn.events(), and the SDK's callbacks are called back with success, as the engine does
 * once it has taken a message into its history.
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.COMLib;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sync.JniXMSAgent;
import com.dortatra.wcl.sync.NativeMMS;
import com.dortatra.wcl.sync.NativeSMS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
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

    /** The SDK's MMS states (0 to 7) as the states of the file transfer the engine keeps for an MMS. */
    private static final FileTransferInfo.State[] STATES = {FileTransferInfo.State.FT_STATE_IDLE,
            FileTransferInfo.State.FT_STATE_TRANSFERRING, FileTransferInfo.State.FT_STATE_TRANSFERRED,
            FileTransferInfo.State.FT_STATE_EXPIRED, FileTransferInfo.State.FT_STATE_FAILED,
            FileTransferInfo.State.FT_STATE_DELIVERED, FileTransferInfo.State.FT_STATE_DISPLAYED,
            FileTransferInfo.State.FT_STATE_PENDING_ACCEPT};

    @Implementation
    protected static void processMms(JniXMSAgent.ProcessMMSDoneCallback callback, NativeMMS mms) {
        EngineStandIn.event("mms", (mms.isIncoming() ? "in:" + mms.getFrom() : "out") + ":" + mms.getState());
        // A received MMS (waiting for its download, downloading or downloaded) is kept as a file
        // transfer of its .mms file in the sender's MMS conversation, the same transfer as it moves on.
        if (mms.isIncoming() && mms.getFrom() != null && mms.getState() >= 0 && mms.getState() < STATES.length) {
            HistoryEntry entry = keptMms(mms.getNetworkId());
            FileStorePath file = new FileStorePath(mms.getFilePath(), FileStorePath.View.ORIGINAL);
            if (entry == null) {
                URI peer = sAccount.uri().utils().convertURI(sAccount.uri().builder(mms.getFrom()).build(), URI.Schema.SCHEMA_MMS);
                FileTransferInfo info = ShadowFileTransferInfo.make(mms.getSlotId() < 0 ? peer : URI.Builder.setSlotParameter(peer,
                        mms.getSlotId()), file, new MediaType(mms.getFileType()), null, null, true, STATES[mms.getState()]);
                ShadowFileTransferInfo shadow = Shadow.extract(info);
                shadow.mNetworkId = mms.getNetworkId();
                shadow.mTech = FileTransferInfo.Tech.FT_TECH_XMS;
                HistoryEntry added = EngineStandIn.entry(HistoryDefinitions.HISTORY_ENTRY_FILE_TRANSFER, info.getId(),
                        info.getPeer(), info.getTimestamp(), info);
                EngineStandIn.keepHistory(added);
                ShadowFileTransferInfo.engine().post(() -> {
                    for (Consumer<FileTransferInfo> listener : ShadowFileTransferInfo.listeners(ShadowFileTransferInfo.sIncoming)) {
                        listener.accept(ShadowFileTransferInfo.snapshot(info));
                    }
                    ShadowHistoryAPI.changed(Collections.singletonList(added), Collections.<HistoryEntry>emptyList());
                });
            } else {
                moveOn(entry, STATES[mms.getState()], file);
            }
        }
        if (callback != null) {
            callback.onProcessMMSDone(true);
        }
    }

    /** The kept received MMS of this network id, or null. */
    private static HistoryEntry keptMms(String networkId) {
        synchronized (EngineStandIn.sHistory) {
            for (HistoryEntry entry : EngineStandIn.sHistory) {
                Object data = ((HistoryEntryData<?>) entry).getData();
                if (data instanceof FileTransferInfo && ((FileTransferInfo) data).getTech() == FileTransferInfo.Tech.FT_TECH_XMS
                        && ((FileTransferInfo) data).getNetworkId().equals(networkId)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /** A kept MMS moves on (with its new file, if any) on the engine's thread: its and the history's subscribers hear of it. */
    private static void moveOn(HistoryEntry entry, FileTransferInfo.State state, FileStorePath file) {
        FileTransferInfo info = (FileTransferInfo) ((HistoryEntryData<?>) entry).getData();
        ShadowFileTransferInfo.engine().post(() -> {
            if (file != null) {
                ShadowFileTransferInfo shadow = Shadow.extract(info);
                shadow.mFilePath = file;
                shadow.mFileSize = new File(file.getPath()).length();
            }
            ShadowFileTransferInfo.reportState(info, state);
            ShadowHistoryAPI.changed(Collections.<HistoryEntry>emptyList(), Collections.singletonList(entry));
        });
    }

    /**
     * The user downloads a received MMS: the engine asks the SDK's agent to fetch it, on a thread of
     * its own, on the SIM slot its address names; it is connecting, or failed (expired) as the agent answers.
     */
    static void retrieve(FileTransferInfo info) {
        HistoryEntry entry = keptMms(info.getNetworkId());
        Thread retriever = new Thread(() -> {
            moveOn(entry, FileTransferInfo.State.FT_STATE_CONNECTING, null);
            int result = JniXMSAgent.retrieveMms(info.getNetworkId(), URI.getSlotParameter(info.getPeer()));
            if (result != 0) {
                moveOn(entry, result == 2 ? FileTransferInfo.State.FT_STATE_EXPIRED : FileTransferInfo.State.FT_STATE_FAILED, null);
            }
        }, "engine-mms");
        retriever.setDaemon(true);
        retriever.start();
    }

    @Implementation
    protected static void processMmsStatusChange(JniXMSAgent.ProcessMMSStatusChangeDoneCallback callback,
                                                 String mmsId, String networkId, int status, int retriesLeft) {
        // The SDK passes the message's network id first, then the peer.
        EngineStandIn.event("mms-status", mmsId + ":" + status);
        HistoryEntry entry = keptMms(mmsId);
        if (entry != null && status >= 0 && status < STATES.length) {
            moveOn(entry, STATES[status], null);
        }
        if (callback != null) {
            callback.onProcessMMSStatusChangeDone(true);
        }
    }
}
