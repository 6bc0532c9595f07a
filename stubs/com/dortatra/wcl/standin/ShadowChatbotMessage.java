/*
 * Stand-in (engine): see EngineStandIn. A chatbot message made by the stand-in keeps the values it
 * was made with and its getters answer them (the engine keeps them in its own store).
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.ChatbotMessage;
import com.dortatra.wcl.HistoryID;
import com.dortatra.wcl.URI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.Map;

@Implements(value = ChatbotMessage.class, isInAndroidSdk = false)
public class ShadowChatbotMessage {
    private int mId;
    private URI mPeer;
    private URI mBotUri;
    private Date mTimestamp = new Date();
    private HistoryID mContent;
    private Map<String, HistoryID> mContentMedia;
    private String mSuggestions;

    /**
     * A new chatbot message of the stand-in engine, as received: its content entry, the content's
     * media entries by media URL, and the bot's suggestions (JSON).
     */
    public static ChatbotMessage make(URI peer, URI botUri, HistoryID content,
                                      Map<String, HistoryID> contentMedia, String suggestionsJson) {
        long handle = EngineStandIn.newPeer();
        ChatbotMessage message = ReflectionHelpers.callConstructor(ChatbotMessage.class,
                ReflectionHelpers.ClassParameter.from(long.class, handle));
        ShadowChatbotMessage shadow = Shadow.extract(message);
        shadow.mId = (int) handle;
        shadow.mPeer = peer;
        shadow.mBotUri = botUri;
        shadow.mContent = content;
        shadow.mContentMedia = contentMedia;
        shadow.mSuggestions = suggestionsJson;
        return message;
    }

    @Implementation
    protected int getId() {
        return mId;
    }

    @Implementation
    protected URI getPeer() {
        return mPeer;
    }

    @Implementation
    protected Date getTimestamp() {
        return mTimestamp;
    }

    @Implementation
    protected HistoryID getContent() {
        return mContent;
    }

    @Implementation
    protected Map<String, HistoryID> getContentMedia() {
        return mContentMedia;
    }

    @Implementation
    protected String getSuggestions() {
        return mSuggestions;
    }

    @Implementation
    protected URI getBotUri() {
        return mBotUri;
    }

    @Implementation
    protected boolean getDisplayed() {
        return false;
    }

    @Implementation
    protected Date getHistoryTimestamp() {
        return mTimestamp;
    }

    @Implementation
    protected int getAccId() {
        return 1;
    }

    @Implementation
    protected int getState() {
        return ChatbotMessage.State.STATE_RECIEVED;
    }

    @Implementation
    protected String getTrafficType() {
        return "";
    }
}
