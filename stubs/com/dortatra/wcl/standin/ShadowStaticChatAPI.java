/*
 * Stand-in (engine): see EngineStandIn. The static ChatAPI of package com.dortatra.wcl: a message
 * to send is kept as ShadowChatAPI keeps it, and handed back through the caller's callback.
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
}
