/*
 * Stand-in (engine): see EngineStandIn. The static ChatAPI of package com.dortatra.wcl: a message
 * to send is kept and moved on as ShadowChatAPI does, and handed back through the caller's
 * callback; its subscriptions, displayed messages and undelivered messages are ShadowChatAPI's.
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.ChatAPI;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ChatAPI.class, isInAndroidSdk = false)
public class ShadowStaticChatAPI {
    @Implementation
    protected static void sendMessage(ChatAPI.SendMessageCallback callback, URI to, byte[] payload,
                                      MediaType mediaType, ChatMessage.Tech tech) {
        ChatMessage message = ShadowChatAPI.keepSent(to, payload, mediaType, tech, "");
        if (callback != null) {
            callback.onMessageSent(message);
        }
    }

    @Implementation
    protected static void setMessageDisplayed(int id) {
        ShadowChatAPI.displayed(id);
    }

    @Implementation
    protected static void loadUndeliveredMessages(ChatAPI.UndeliveredMessagesLoadedCallback callback, URI chat) {
        ShadowChatAPI.undelivered(chat, callback);
    }

    @Implementation
    protected static long jniSubscribeEventMessageAdded(ChatAPI.EventMessageAddedCallback callback) {
        return ShadowChatAPI.subscribe(callback, null, true);
    }

    @Implementation
    protected static long jniSubscribeEventMessageUpdated(ChatAPI.EventMessageUpdatedCallback callback) {
        return ShadowChatAPI.subscribe(callback, null, false);
    }

    @Implementation
    protected static long jniSubscribeFilteredEventMessageAdded(ChatAPI.EventMessageAddedCallback callback, URI chat) {
        return ShadowChatAPI.subscribe(callback, chat, true);
    }

    @Implementation
    protected static long jniSubscribeFilteredEventMessageUpdated(ChatAPI.EventMessageUpdatedCallback callback, URI chat) {
        return ShadowChatAPI.subscribe(callback, chat, false);
    }

    @Implementation
    protected static void jniUnsubscribeEventMessageAdded(long handle) {
        ShadowChatAPI.unsubscribe(handle);
    }

    @Implementation
    protected static void jniUnsubscribeEventMessageUpdated(long handle) {
        ShadowChatAPI.unsubscribe(handle);
    }

    @Implementation
    protected static void jniUnsubscribeFilteredEventMessageAdded(long handle) {
        ShadowChatAPI.unsubscribe(handle);
    }

    @Implementation
    protected static void jniUnsubscribeFilteredEventMessageUpdated(long handle) {
        ShadowChatAPI.unsubscribe(handle);
    }
}
