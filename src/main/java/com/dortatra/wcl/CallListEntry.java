package com.dortatra.wcl;

import java.util.Date;
import java.util.List;

/**
 * Represents a call in the call list view adapter
 * <p>
 * <p>
 * Use {@link Entry#getType()} to determine the type of the instance.
 */
public class CallListEntry extends TemplatedEntry<Call> {
    private List<URI> m_participants;

    public CallListEntry(Call call, List<URI> participants, boolean isCallEnd) {
        // entry type: call end or call start
        super(isCallEnd ? 2097152 : 1048576, call.getId(), call, call.isSpam());
        // Stored without a copy, so the caller's list and this entry share one list, and a null
        // list is kept as is.
        m_participants = participants;
    }

    @Override
    public URI getPeer() {
        return m_data.getPeer();
    }

    @Override
    public long getHistoryOrder() {
        return m_data.getHistoryOrder();
    }

    @Override
    public Date getHistoryTimestamp() {
        return m_data.getHistoryTimestamp();
    }

    /**
     * Returns the list of participants
     *
     * @return Returns the list
     */
    public List<URI> getParticipants() {
        // Returns that same shared list, so changes made through it reach the caller's original.
        return m_participants;
    }

    @Override
    public String getTextPreview() {
        return "";
    }

    @Override
    public java.util.Date getTimestamp() {
        return m_data.getTimestamp();
    }

    @Override
    public boolean isIncoming() {
        return m_data.getIncoming();
    }

    @Override
    public boolean isDisplayed() {
        return m_data.getDisplayed();
    }

    @Override
    public boolean isTimedOut() {
        return false;
    }


	public boolean isMissed() {
		return m_data.getMissed();
	}
}
