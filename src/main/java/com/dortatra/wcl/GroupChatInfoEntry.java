/*
 * Adapts a GroupChatInfo into a history entry: the base TemplatedEntry keeps the info as m_data,
 * and the accessors read from it. The preview text is the subject, both timestamps come from the
 * history timestamp, and the incoming, displayed and timed-out flags are constants rather than
 * values read from the data.
 */
package com.dortatra.wcl;

import java.util.Date;

public class GroupChatInfoEntry extends TemplatedEntry<GroupChatInfo> {

    public GroupChatInfoEntry(GroupChatInfo data) {
        // data must not be null, because its id is read for the base constructor; the type code
        // 4096 is the same one the participants variant passes.
        super(4096, data.getId(), data, false);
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
        return m_data.getSubject();
    }

    @Override
    public Date getTimestamp() {
        // Reads the history timestamp as well, so getTimestamp and getHistoryTimestamp always
        // agree for this entry.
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
