/*
 * Stand-in (engine): see EngineStandIn. A chat message to send is kept in EngineStandIn.events()
 * ("chat-send:<peer>:<content>") and in the peer's history, and handed back through the caller's
 * callback as queued (STATE_PENDING), as the engine does when it has taken the message; a message
 * to an SMS peer goes out through the SDK's SMS agent (ShadowJniXMSAgent), nothing else is sent.
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.ChatAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;

@Implements(value = ChatAPI.class, isInAndroidSdk = false)
public class ShadowChatAPI {
    @Implementation
    protected void sendMessage(ChatAPI.SendMessageCallback cb, URI destination, byte[] content,
                               MediaType contentType, ChatMessage.Tech htTypeOverride, String opaqueTag,
                               boolean defer) {
        ChatMessage message = keepSent(destination, content, contentType, htTypeOverride, opaqueTag);
        if (cb != null) {
            cb.onMessageSent(message);
        }
    }

    /** Keeps a message handed to the engine for sending (event and history); the message. */
    static ChatMessage keepSent(URI destination, byte[] content, MediaType contentType, ChatMessage.Tech tech,
                                String opaqueTag) {
        String text = content != null ? new String(content, StandardCharsets.UTF_8) : "";
        EngineStandIn.event("chat-send", destination + ":" + text);
        ChatMessage message = ShadowChatMessage.make(destination, text, contentType, tech,
                opaqueTag, false, ChatMessage.State.STATE_PENDING);
        EngineStandIn.keepHistory(EngineStandIn.entry(HistoryDefinitions.HISTORY_ENTRY_CHAT,
                message.getId(), destination, message.getTimestamp(), message));
        if (URI.Schema.fromString(destination.getScheme()) == URI.Schema.SCHEMA_SMS) {
            ShadowJniXMSAgent.send(message);
        }
        return message;
    }
}
