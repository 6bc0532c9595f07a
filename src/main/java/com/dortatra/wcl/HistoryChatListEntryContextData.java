package com.dortatra.wcl;

import java.util.Date;

/**
 * The base class for all chat list entries which keep additional data from the state of the item.
 */
public class HistoryChatListEntryContextData<T, U> extends HistoryChatListEntryData<T>
{
    public HistoryChatListEntryContextData(URI uri, HistoryID historyID, boolean isGC, String historyPosition, Date historyTimestamp,
                                           int unreadCount, int revokedEntriesCount, String draftMsg, MediaType draftMediaType)
    {
        // There is no context argument. m_context is private and never assigned in this class, so
        // getContext returns null unless it is set outside the Java constructors.
        super(uri, historyID, isGC, historyPosition, historyTimestamp, unreadCount, 
              revokedEntriesCount, draftMsg, draftMediaType);
    }

    /**
     * The state's additional data.
     * @return The context.
     */
    public U getContext()
    {
        return m_context;
    }

    private U m_context;
}
