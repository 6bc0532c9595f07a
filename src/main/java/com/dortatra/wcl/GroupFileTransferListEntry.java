package com.dortatra.wcl;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Class that encapsulates a group chat list entry and group chat info.
 */
public class GroupFileTransferListEntry extends TemplatedEntry<FileTransferInfo> {


    /**
     * Group chat details arrive already typed, unlike the message and location list entries, which
     * convert ints. The list and set are kept by reference.
     */
    private List<URI> m_participants;
    private String m_subject;
    private GroupChatInfo.GroupChatType m_type;
    private GroupChatInfo.GroupChatState m_state;
    private Set<String> m_featuresSupported;

    public GroupFileTransferListEntry(FileTransferInfo data, List<URI> participants, String subject, GroupChatInfo.GroupChatType type, GroupChatInfo.GroupChatState state, Set<String> featureSet) {
        super(128, data.getId(), data, false);
        m_participants = participants;
        m_subject = subject;
        m_type = type;
        m_state = state;
        m_featuresSupported = featureSet;
    }

    @Override
    public URI getPeer() {
        // The peer comes from the transfer, not from the group chat URI as in
        // GroupChatMessageListEntry.
        return m_data.getPeer();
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
        // The preview is the file name.
        return m_data.getFileName();
    }

    @Override
    public Date getTimestamp() {
        return m_data.getTimestamp();
    }

    @Override
    public boolean isIncoming() { return m_data.isIncoming(); }

    @Override
    public boolean isDisplayed() {
        return m_data.isDisplayed();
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
