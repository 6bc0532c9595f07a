/*
 * Read-only grouping for one peer URI: the last chat-list entry, the IDs of all grouped entries
 * and their combined unread count; the class itself assigns none of these fields.
 */
package com.dortatra.wcl;

import java.util.List;

public class HistoryEntryCallGroup
{
    public URI getUri()
    {
        return m_peer;
    }

    public HistoryChatListEntry getLastEntry()
    {
        return m_lastEntry;
    }

    public List<HistoryID> getGroupEntries()
    {
        return m_groupEntries;
    }

    public int getGroupUnreadCount()
    {
        return m_groupUnreadCount;
    }

    private URI                       m_peer;
    private HistoryChatListEntry      m_lastEntry;
    private List<HistoryID>           m_groupEntries;
    private int                       m_groupUnreadCount;
}
