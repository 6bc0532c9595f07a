/*
 * Same history-entry view of a ConferenceCallInfo as ConferenceCallInfoEntry, with the same type
 * and id, plus a participant URI list supplied by the caller. Every other getter delegates to the
 * wrapped info.
 */
package com.dortatra.wcl;

import java.util.Date;
import java.util.List;

public class ConferenceCallInfoParticipantsEntry extends TemplatedEntry<ConferenceCallInfo> {
    /**
     * Stored as the caller's list reference, not a copy.
     */
    private List<URI> m_participants;

    public ConferenceCallInfoParticipantsEntry(ConferenceCallInfo conferenceCallInfo, List<URI> participants) {
        // conferenceCallInfo must be non-null, because getId is called on it.
        super(ENTRY_CONFERENCE_CALL_INFO, conferenceCallInfo.getId(), conferenceCallInfo, false);
        m_participants = participants;
    }

    /**
     * Returns the same list object passed to the constructor, so changes made through it show up
     * in this entry.
     */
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
        return m_data.getSubject();
    }

    @Override
    public Date getTimestamp() {
        // Returns the same value as getHistoryTimestamp.
        return m_data.getHistoryTimestamp();
    }

    @Override
    public boolean isIncoming() {
        // Fixed flags: never incoming, always displayed, never timed out.
        return false;
    }

    @Override
    public boolean isDisplayed() {
        return true;
    }

    @Override
    public boolean isTimedOut() {
        return false;
    }

    public ConferenceCallInfo.ConferenceCallState getState() {
        return m_data.getState();
    }

    public ConferenceCallInfo.ConferenceCallTech getTech() {
        return m_data.getTech();
    }

    public String getSubject() {
        return m_data.getSubject();
    }

}
