/*
 * Stand-in (engine): see EngineStandIn. A message to send through the conversation API (every
 * sendMessage overload ends in this one) is kept and moved on as ShadowChatAPI does with its
 * messages ("chat-send:<peer>:<content>" in EngineStandIn.events(), and in the peer's history) and
 * handed back through the callback as queued (STATE_PENDING); nothing is sent. A file to send is kept as
 * "file-send:<peer>:<file name>:<media type>" and in the peer's history (ShadowFileTransferInfo,
 * queued), handed back through the callback, then sent (ShadowFileTransferInfo.send). A file a peer
 * sent is accepted or resumed, and file-transfer and location events are subscribed to (until
 * unsubscribed; a filtered one hears of its peer only), as ShadowFileTransferInfo says.
 */
package com.dortatra.wcl.standin;

import android.util.Pair;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.FileData;
import com.dortatra.wcl.FileTransferDefinitions;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.ConversationAPI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.Map;

@Implements(value = ConversationAPI.class, isInAndroidSdk = false)
public class ShadowConversationAPI {
    private static final Map<EventSubscription, Long> sRefs = new HashMap<>();

    @Resetter
    public static synchronized void reset() {
        sRefs.clear();
    }

    private static synchronized EventSubscription subscription(long ref) {
        EventSubscription subscription = EngineStandIn.newSubscription(ShadowFileTransferInfo.EVENT_FILE_TRANSFER);
        sRefs.put(subscription, ref);
        return subscription;
    }

    @Implementation
    protected void unsubscribe(EventSubscription subscription) {
        synchronized (ShadowConversationAPI.class) {
            Long ref = sRefs.remove(subscription);
            if (ref != null) {
                ShadowFileTransferInfo.unsubscribe(ref);
            }
        }
    }

    @Implementation
    protected EventSubscription subscribeFilteredFileTransferStateChangedEvent(
            ConversationAPI.EventFileTransferStateChangedCallback cb, URI peer) {
        return subscription(ShadowFileTransferInfo.subscribe(ShadowFileTransferInfo.sStates, info -> {
            if (info.getPeer().getUsername().equals(peer.getUsername())) {
                cb.onEventFileTransferStateChanged(info);
            }
        }));
    }

    @Implementation
    protected EventSubscription subscribeLocationStateChangedEventByURI(
            ConversationAPI.EventLocationStateChangedCallback cb, int method, URI peer) {
        return subscription(ShadowFileTransferInfo.subscribe(ShadowFileTransferInfo.sLocations, location -> {
            if (location.getPeer().getUsername().equals(peer.getUsername())) {
                cb.onEventLocationStateChanged(location.getId(), location);
            }
        }));
    }
    @Implementation
    protected void sendMessage(ConversationAPI.MessageCallback cb, URI destination, String content,
                               MediaType contentType, ChatMessage.Tech tech, String opaqueTag,
                               boolean resendIfUntrusted) {
        ChatMessage message = ShadowChatAPI.keepSent(destination,
                content != null ? content.getBytes(java.nio.charset.StandardCharsets.UTF_8) : null, contentType, tech, opaqueTag);
        if (cb != null) {
            cb.onMessage(message);
        }
    }

    @Implementation
    protected void sendFile(ConversationAPI.FileCallback cb, URI destination, FileData fileData,
                            FileTransferInfo.Tech tech) {
        FileTransferInfo info = ShadowFileTransferInfo.make(destination, fileData.getFilePath(),
                fileData.getFileMediaType(), fileData.getThumbPath(), fileData.getThumbMediaType(), false,
                FileTransferInfo.State.FT_STATE_TRANSFER_QUEUE);
        EngineStandIn.event("file-send", destination + ":" + info.getFileName() + ":" + info.getFileType());
        HistoryEntry entry = EngineStandIn.entry(HistoryDefinitions.HISTORY_ENTRY_FILE_TRANSFER,
                info.getId(), destination, info.getTimestamp(), info);
        EngineStandIn.keepHistory(entry);
        if (cb != null) {
            cb.onFile(info);
        }
        ShadowFileTransferInfo.send(entry);
    }

    @Implementation
    protected void acceptFile(int fileID, FileStorePath downloadPath) {
        ShadowFileTransferInfo.transfer(fileID, downloadPath, false);
    }

    @Implementation
    protected void resumeFile(int fileID) {
        ShadowFileTransferInfo.transfer(fileID, null, true);
    }

    @Implementation
    protected void getFileTransferInfo(final ConversationAPI.FileCallback cb, final int fileID) {
        ShadowFileTransferInfo.engine().post(new Runnable() {
            @Override
            public void run() {
                cb.onFile(ShadowFileTransferInfo.find(fileID));
            }
        });
    }

    @Implementation
    protected EventSubscription subscribeIncomingFileTransferEvent(final ConversationAPI.EventFileTransferIncomingCallback cb) {
        ShadowFileTransferInfo.subscribe(ShadowFileTransferInfo.sIncoming, info -> cb.onEventIncomingFileTransfer(info, 0));
        return EngineStandIn.newSubscription(ShadowFileTransferInfo.EVENT_FILE_TRANSFER);
    }

    @Implementation
    protected EventSubscription subscribeFileTransferStateChangedEvent(
            ConversationAPI.EventFileTransferStateChangedCallback cb) {
        ShadowFileTransferInfo.subscribe(ShadowFileTransferInfo.sStates, cb::onEventFileTransferStateChanged);
        return EngineStandIn.newSubscription(ShadowFileTransferInfo.EVENT_FILE_TRANSFER);
    }

    @Implementation
    protected EventSubscription subscribeFileTransferProgressEvent(final ConversationAPI.EventFileTransferProgressCallback cb) {
        ShadowFileTransferInfo.subscribe(ShadowFileTransferInfo.sProgress, (id, transferred, total) ->
                cb.onEventFileTransferProgress(id, transferred, total,
                        FileTransferDefinitions.FileTransferProgressStep.FT_PROGRESS_STEP_TRANSFER,
                        new Pair<Long, Long>(transferred < total ? 0L : 1L, 1L)));
        return EngineStandIn.newSubscription(ShadowFileTransferInfo.EVENT_FILE_TRANSFER);
    }
}
