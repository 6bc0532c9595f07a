/*
 * Presents a ConferenceCallInfo as a history entry of type ENTRY_CONFERENCE_CALL_INFO, taking the
 * info's id, with spam set to false. Order, timestamps, peer and preview all delegate to the
 * wrapped info.
 */
package com.dortatra.wcl;

import java.util.Date;

public class ConferenceCallInfoEntry extends TemplatedEntry<ConferenceCallInfo> {
    public ConferenceCallInfoEntry(ConferenceCallInfo conferenceCallInfo) {
        // conferenceCallInfo must be non-null, because getId is called on it here.
        super(ENTRY_CONFERENCE_CALL_INFO, conferenceCallInfo.getId(), conferenceCallInfo, false);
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
        // The next three flags are fixed: never incoming, always displayed, never timed out,
        // whatever the info holds.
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
