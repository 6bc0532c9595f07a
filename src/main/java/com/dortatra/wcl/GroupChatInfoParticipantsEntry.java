/*
 * Adapts a GroupChatInfo into a history entry in the same way as GroupChatInfoEntry, with the same
 * type code. It also carries a participant list that the caller supplies rather than one read from
 * the info.
 */
package com.dortatra.wcl;

import java.util.Date;
import java.util.List;

public class GroupChatInfoParticipantsEntry extends TemplatedEntry<GroupChatInfo> {

    /**
     * Only the reference is stored, so later changes to the caller's list show through
     * getParticipants.
     */
    private List<URI> m_participants;

    public GroupChatInfoParticipantsEntry(GroupChatInfo data, List<URI> participants) {
        // data must not be null because its id is read here; a null participants list is kept and
        // later returned as is.
        super(4096, data.getId(), data, false);
        m_participants = participants;
    }

    public List<URI> getParticipants() {
        return m_participants;
    }

    @Override
    public URI getPeer() {
        return m_data.getUri();
    }

    @Override
    public long getHistoryOrder() {
        return m_data.getHistoryOrder();
    }

    @Override
    public Date getHistoryTimestamp() {
        return m_data.getHistoryTimestamp();
    }

    @Override
    public String getTextPreview() {
        // The subject serves as the preview text, so a null subject gives a null preview.
        return m_data.getSubject();
    }

    @Override
    public Date getTimestamp() {
        // Uses the history timestamp, as GroupChatInfoEntry does.
        return m_data.getHistoryTimestamp();
    }

    public GroupChatInfo.GroupChatState getState() {return m_data.getState();}

    public GroupChatInfo.GroupChatType getGroupChatType() {return m_data.getType();}

    public String getSubject() {return m_data.getSubject();}

    @Override
    public boolean isIncoming() { return false; }

    @Override
    public boolean isDisplayed() {
        return true;
    }

    @Override
    public boolean isTimedOut() {
        return false;
    }

}
