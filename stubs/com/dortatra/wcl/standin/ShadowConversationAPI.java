/*
 * Stand-in (engine): see EngineStandIn. A message to send through the conversation API (every
 * sendMessage overload ends in this one) is kept and moved on as ShadowChatAPI does with its
 * messages ("chat-send:<peer>:<content>" in EngineStandIn.events(), and in the peer's history) and
 * handed back through the callback as queued (STATE_PENDING); nothing is sent. A file to send is kept as
 * "file-send:<peer>:<file name>:<media type>" and in the peer's history (ShadowFileTransferInfo,
 * queued) and handed back through the callback.
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileData;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.ConversationAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ConversationAPI.class, isInAndroidSdk = false)
public class ShadowConversationAPI {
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
        EngineStandIn.keepHistory(EngineStandIn.entry(HistoryDefinitions.HISTORY_ENTRY_FILE_TRANSFER,
                info.getId(), destination, info.getTimestamp(), info));
        if (cb != null) {
            cb.onFile(info);
        }
    }
}
