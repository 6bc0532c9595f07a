package com.dortatra.wcl;

import java.util.Date;

/**
 * Base class for all entries with non-empty data.
 */
public class HistoryChatListEntryData<T> extends HistoryChatListEntry
{
    public HistoryChatListEntryData(URI uri, HistoryID historyID, boolean isGC, String historyPosition, Date historyTimestamp,
                                    int unreadCount, int revokedEntriesCount, String draftMsg, MediaType draftMediaType)
    {
        // m_data is not set here and stays null until assigned.
        super(uri, historyID, isGC, historyPosition, historyTimestamp, unreadCount,
              revokedEntriesCount, draftMsg, draftMediaType);
    }

    /**
     * The data of the entry.
     * @return The data of the entry.
     */
    public T getData()
    {
        return m_data;
    }

    /**
     * \cond INTERNAL
     */
    @Override
    public HistoryEntry toHistoryEntry()
    {
        // Shares the data reference. The unread count, revoked count and draft fields are not
        // carried over.
        return new HistoryEntryData<T>(this, m_data);
    }
    /**
     * \endcond
     */

    protected T m_data;
}
