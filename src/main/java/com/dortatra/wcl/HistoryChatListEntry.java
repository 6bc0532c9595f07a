package com.dortatra.wcl;

import java.util.Date;

/**
 * The base class for all types of history chat list entries.
 */
public abstract class HistoryChatListEntry extends HistoryEntry
{
    private int       m_unreadCount;
    private String    m_draftMsg;
    private MediaType m_draftMediaType;
    private int       m_revokedEntriesCount;

    public HistoryChatListEntry(URI uri, HistoryID historyID, boolean isGC, String historyPosition,
                                 Date historyTimestamp, int unreadCount, int revokedEntriesCount, 
                                 String draftMsg, MediaType draftMediaType)
    {
        // The first five arguments form the common HistoryEntry header. The rest belong to the
        // chat list only, and toHistoryEntry in HistoryChatListEntryData drops them.
        super(uri, historyID, isGC, historyPosition, historyTimestamp);

        m_unreadCount = unreadCount;
        m_draftMsg = draftMsg;
        m_draftMediaType = draftMediaType;        
        m_revokedEntriesCount = revokedEntriesCount;
    }

    /**
     * For chat messages the count of the unread messages.
     * @return The count of the unread messages.
     */
    public int getUnreadCount()
    {
        return m_unreadCount;
    }    

    /** 
     * The length of the revoked entries.
     * @return The count of the revoked entries.
     */
    public int getRevokedEntriesCount()
    {
        return m_revokedEntriesCount;
    }        

    /**
     * For draft message the media type of the draft message.
     * @return The media type of the draft message.
     */
    public MediaType getDraftMediaType()
    {
        return m_draftMediaType;
    }

    /**
     * For draft message the draft message.
     * @return The draft message.
     */
    public String getDraftMessage()
    {
        return m_draftMsg;
    }

    /**
     * An implementation that keeps the history id returns an entry equal to this one, since
     * HistoryEntry equality rests only on that id.
     */
    public abstract HistoryEntry toHistoryEntry();

}
