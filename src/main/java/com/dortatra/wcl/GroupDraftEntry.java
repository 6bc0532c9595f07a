package com.dortatra.wcl;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Class that holds group chat draft info
 */
public class GroupDraftEntry extends Entry {
    protected URI m_uri;
    /** The content of the group chat message. */
    protected String m_content;
    /** The order of the entry in a messaging history.*/
    protected long m_historyOrder;
    /** The media type of the content. */
    protected MediaType m_contentType;
    /** The date/time of the entry in a messaging history.*/
    protected Date m_historyTimestamp;
    /** The participants of the groupchat */
    protected List<URI> m_participants;
    /** The subject of the groupchat */
    protected String m_subject;
    /** The type of the groupchat */
    protected GroupChatInfo.GroupChatType m_type;
    /** The state of the Groupchat */
    protected GroupChatInfo.GroupChatState m_state;
    /** The supported features of the Groupchat */
    protected Set<String> m_featuresSupported;

    /**
     * Constructs a groupchat draft entry.
     *
     * @param draft The draft entry.
     * @param participants The list of participants.
     * @param subject The subject of the groupchat.
     * @param type The type of the groupchat.
     * @param state The state of the groupchat.
     * @param features The features supported of the groupchat
     */
    public GroupDraftEntry(DraftEntry draft, List<URI> participants, String subject, GroupChatInfo.GroupChatType type, GroupChatInfo.GroupChatState state, Set<String> features) {
        // The id is fixed at 0, unlike the templated entries, which take the id of their data.
        super(262144, 0, false);

        // Values are read from the draft once, and this entry never consults the draft again.
        m_uri = draft.getPeer();
        m_content = draft.getContent();
        m_historyOrder = draft.getHistoryOrder();
        m_contentType = draft.getContentType();
        m_historyTimestamp = draft.getHistoryTimestamp();

        // The participants and features are kept by reference, not copied, so later changes by the
        // caller show through the getters.
        m_participants = participants;
        m_subject = subject;
        m_type = type;
        m_state = state;
        m_featuresSupported = features;
    }

    /**
     * Returns the peer URI of the associated entry.
     * @return The URI of the peer
     */
    @Override
    public URI getPeer() { return m_uri; }

    /**
     * Returns the date of the last message of the associated entry.
     * @return The date of the last message.
     */
    @Override
    public Date getHistoryTimestamp() {
        return m_historyTimestamp;
    }

    /**
     * Returns the history timestamp in milliseconds.
     */
    public long getHistoryTimestampMilliseconds() {
        // Throws NullPointerException if the draft had no history timestamp.
        return m_historyTimestamp.getTime();
    }

    /**
     * Returns the preview text of the last message of the associated entry.
     * @return The preview text of the last message.
     */
    @Override
    public String getTextPreview() {
        // Always empty; the draft text is available through getContent instead.
        return "";
    }

    /**
     * Returns the date of the last message of the associated entry.
     * @return The date of the last message.
     */
    @Override
    public Date getTimestamp() {
        // Same Date as getHistoryTimestamp.
        return m_historyTimestamp;
    }

    /**
     * Returns the order of the entry in a messaging history.
     * @return The history order.
     */
    @Override
    public long getHistoryOrder()  {
        return m_historyOrder;
    }

    /**
     * Returns an indicator that the last message of the associated entry is incoming or outgoing.
     *
     * @return True if the entry is incoming, false otherwise.
     */
    @Override
    public boolean isIncoming() { return false; }

    /**
     * Returns true if the last entry is displayed, false otherwise.
     *
     * @return True if the last of the entry is displayed, false otherwise.
     */
    @Override
    public boolean isDisplayed() {
        return true;
    }

    /**
     * Returns true if the last entry has timed-out, false otherwise.
     *
     * @return True if the last entry has timed-out, false otherwise.
     */
    @Override
    public boolean isTimedOut() {
        return false;
    }

    /**
     * Returns the last message content.
     * @return The last message content.
     */
    public String getContent() {return m_content;}

    public MediaType getContentType() {return m_contentType;}

    public List<URI> getParticipants() {
        return m_participants;
    }

    public GroupChatInfo.GroupChatState getState() {
        return m_state;
    }

    public String getSubject() {
        return m_subject;
    }

    public GroupChatInfo.GroupChatType getGroupChatType() { return m_type; }

    public Set<String> getSupportedFeatures() { return m_featuresSupported; }

    @Override
    public Object getData() {
        // Always null; a draft entry has no backing data object, so callers must read the typed
        // getters.
        return null;
    }

}
