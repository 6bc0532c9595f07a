package com.dortatra.wcl;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Class that encapsulates a group chat list entry and group chat info.
 */
public class GroupChatMessageListEntry extends TemplatedEntry<GroupChatMessage> {


    /**
     * Group chat details captured at construction. They are not refreshed from the message
     * afterwards, and the list and set are kept by reference.
     */
    private List<URI> m_participants;
    private String m_subject;
    private GroupChatInfo.GroupChatType m_type;
    private GroupChatInfo.GroupChatState m_state;
    private Set<String> m_featuresSupported;

    public GroupChatMessageListEntry(GroupChatMessage data, List<URI> participants, String subject, int type, int state, Set<String> featureSet) {
        super(8, data.getId(), data, false);
        m_participants = participants;
        m_subject = subject;
        // type and state are indexes into declaration order. A negative value or one past the last
        // constant throws ArrayIndexOutOfBoundsException, and reordering either enum silently
        // changes the mapping.
        m_type = GroupChatInfo.GroupChatType.values()[type];
        m_state = GroupChatInfo.GroupChatState.values()[state];
        m_featuresSupported = featureSet;
    }

    @Override
    public URI getPeer() {
        // The peer is the group chat URI rather than the sender.
        return m_data.getGroupChatURI();
    }

    @Override
    public long getHistoryOrder()  {
        return m_data.getHistoryOrder();
    }

    @Override
    public Date getHistoryTimestamp() {
        return m_data.getHistoryTimestamp();
    }

    @Override
    public String getTextPreview() {
        return m_data.getContent();
    }

    @Override
    public Date getTimestamp() {
        return m_data.getTimestamp();
    }

    @Override
    public boolean isIncoming() { return m_data.getIncoming(); }

    @Override
    public boolean isDisplayed() {
        return m_data.getDisplayed();
    }

    @Override
    public boolean isTimedOut() {
        return false;
    }

    /**
     * Returns the participants of the group chat.
     * @return The list of paricipants
     */
    public List<URI> getParticipants() {
        return m_participants;
    }

    /**
     * Returns the state of the group chat.
     * @return The state of the group chat.
     */
    public GroupChatInfo.GroupChatState getState() {
        return m_state;
    }

    /**
     * Returns the subject of the group chat.
     * @return The subject of the group chat.
     */
    public String getSubject() {
        return m_subject;
    }

    public GroupChatInfo.GroupChatType getGroupChatType() {
        return m_type;
    }

    /**
     * Returns the supported features of a group chat.
     */
    public Set<String> getSupportedFeatures() { return m_featuresSupported; }

}
