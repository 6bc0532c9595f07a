package com.dortatra.wcl;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents a bundle of the participants in a group chat which share the same
 * state & history timestamp.
 */
public class GroupChatParticipantsBundle
{
    /**
     * Default constructor.
     */
    public GroupChatParticipantsBundle()
    {
        // Defaults are no peers, state LEFT, and the moment of construction as the timestamp.
        m_uris = new HashSet<URI>();
        m_state = GroupChatParticipant.GroupChatParticipantState.GCP_STATE_LEFT;
        m_historyTimestamp = new Date();
    }

    /**
     * Constructor.
     */
    public GroupChatParticipantsBundle(Set<URI> uris, GroupChatParticipant.GroupChatParticipantState state, Date historyTimestamp)
    {
        // The set and the date are kept by reference, not copied, so later changes by the caller
        // show through the getters. Null is stored as is.
        m_uris = uris;
        m_state = state;
        m_historyTimestamp = historyTimestamp;
    }

    /**
     * Get the peers of the bundle.
     *
     * @return The peers of the bundle.
     */
    public Set<URI> getPeers()
    {
        return m_uris;
    }

    /**
     * Get the history timestamp of the bundle.
     *
     * @return The timestamp in the history DB.
     */
    public Date getHistoryTimestamp()
    {
        return m_historyTimestamp;
    }

    /**
     * Get the participant state of the bundle.
     *
     * @return The participant state.
     */
    public GroupChatParticipant.GroupChatParticipantState getState()
    {
        return m_state;
    }

    protected Set<URI> m_uris;
    protected GroupChatParticipant.GroupChatParticipantState m_state;
    protected Date m_historyTimestamp;
}
