/*
 * Stand-in (engine): see EngineStandIn. A chat message made by the stand-in keeps the values it was
 * made with and its getters answer them (the engine keeps them in its own store); a state change
 * is a new message object with the same id, as the engine hands one to each event.
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.UUID;

@Implements(value = ChatMessage.class, isInAndroidSdk = false)
public class ShadowChatMessage {
    private int mId;
    private URI mPeer;
    private ChatMessage.Tech mTech = ChatMessage.Tech.TECH_NONE;
    private boolean mIncoming;
    private Date mTimestamp = new Date();
    private ChatMessage.State mState = ChatMessage.State.STATE_NONE;
    private String mContent;
    private MediaType mContentType;
    private String mOpaqueTag = "";
    private String mNetworkId;

    /** A new message of the stand-in engine with the given values. */
    public static ChatMessage make(URI peer, String content, MediaType contentType, ChatMessage.Tech tech,
                            String opaqueTag, boolean incoming, ChatMessage.State state) {
        return make(ChatMessage.class, peer, content, contentType, tech, opaqueTag, incoming, state);
    }

    /** A new message of the given kind (a chat or group chat message) with the given values. */
    static <T extends ChatMessage> T make(Class<T> kind, URI peer, String content, MediaType contentType,
                            ChatMessage.Tech tech, String opaqueTag, boolean incoming, ChatMessage.State state) {
        long handle = EngineStandIn.newPeer();
        T message = ReflectionHelpers.callConstructor(kind,
                ReflectionHelpers.ClassParameter.from(long.class, handle));
        ShadowChatMessage shadow = org.robolectric.shadow.api.Shadow.extract(message);
        shadow.mId = (int) handle;
        shadow.mPeer = peer;
        shadow.mContent = content;
        shadow.mContentType = contentType;
        shadow.mTech = tech != null ? tech : ChatMessage.Tech.TECH_NONE;
        shadow.mOpaqueTag = opaqueTag != null ? opaqueTag : "";
        shadow.mIncoming = incoming;
        shadow.mState = state;
        shadow.mNetworkId = UUID.randomUUID().toString();
        return message;
    }

    /** The same message (id, peer, content ...) in another state, as a new message object. */
    static ChatMessage withState(ChatMessage message, ChatMessage.State state) {
        ShadowChatMessage from = org.robolectric.shadow.api.Shadow.extract(message);
        ChatMessage moved = make(from.mPeer, from.mContent, from.mContentType, from.mTech, from.mOpaqueTag,
                from.mIncoming, state);
        ShadowChatMessage to = org.robolectric.shadow.api.Shadow.extract(moved);
        to.mId = from.mId;
        to.mTimestamp = from.mTimestamp;
        to.mNetworkId = from.mNetworkId;
        return moved;
    }

    @Implementation
    protected boolean getDisplayed() {
        return mState == ChatMessage.State.STATE_DISPLAYED;
    }

    @Implementation
    protected int getId() {
        return mId;
    }

    @Implementation
    protected int getAccId() {
        return 1;
    }

    @Implementation
    protected URI getPeer() {
        return mPeer;
    }

    @Implementation
    protected ChatMessage.Tech getTech() {
        return mTech;
    }

    @Implementation
    protected boolean getIncoming() {
        return mIncoming;
    }

    @Implementation
    protected Date getTimestamp() {
        return mTimestamp;
    }

    @Implementation
    protected Date getHistoryTimestamp() {
        return mTimestamp;
    }

    @Implementation
    protected long getHistoryOrder() {
        return mTimestamp.getTime();
    }

    @Implementation
    protected String getOpaqueTag() {
        return mOpaqueTag;
    }

    @Implementation
    protected ChatMessage.State getState() {
        return mState;
    }

    @Implementation
    protected ChatMessage.StateReason getStateReason() {
        return ChatMessage.StateReason.CHAT_STATE_REASON_UNKNOWN;
    }

    @Implementation
    protected Date getStateTimestamp() {
        return mTimestamp;
    }

    @Implementation
    protected String getContent() {
        return mContent;
    }

    @Implementation
    protected MediaType getContenttype() {
        return mContentType;
    }

    @Implementation
    protected ChatMessage.TimeoutState getTimeoutState() {
        return ChatMessage.TimeoutState.values()[0];
    }

    @Implementation
    protected String getNetworkId() {
        return mNetworkId;
    }
}
