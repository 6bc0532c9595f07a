/*
 * Adapts a GroupChatMessage into a history entry with type code 8, reading each value from the
 * message held in m_data. The peer is the sender, the preview is the message content, and the
 * incoming and displayed flags come from the message itself. Only the timed-out flag is fixed, and
 * it is always false.
 */
package com.dortatra.wcl;

import java.util.Date;

/**
 * Class that holds a group chat message history entry instance.
 */
public class GroupChatMessageEntry extends TemplatedEntry<GroupChatMessage> {

    /**
     * Constructor.
     *
     * @param data The content of the group chat message.
     */
    public GroupChatMessageEntry(GroupChatMessage data) {
        super(8, data.getId(), data, false);
    }

    @Override
    public URI getPeer() {
        // The sender's URI is reported as the peer, not a group chat URI.
        return m_data.getFrom();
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
        // Reads the message's own timestamp, not its history timestamp as the info entries do.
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

}
