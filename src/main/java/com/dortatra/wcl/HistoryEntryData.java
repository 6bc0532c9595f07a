package com.dortatra.wcl;

import java.util.Date;

/**
 * The base class for all types of history entries which contain data.
 */
public class HistoryEntryData<T> extends HistoryEntry
{
    public HistoryEntryData (URI uri,  HistoryID historyID, boolean isGC, String historyPosition, Date historyTimestamp)
    {
        // Leaves m_data null.
        super(uri, historyID, isGC, historyPosition, historyTimestamp);
    }

    /**
     * \cond INTERNAL
     */
    public HistoryEntryData(HistoryEntry historyEntry, T data)
    {
        // The header comes from the HistoryEntry copy constructor, and the data reference is
        // stored as is.
        super(historyEntry);
        m_data = data;
    }
    /**
     * \endcond
     */

    /**
     * The data of the entry.
     * @return The data of the entry.
     */
    public T getData()
    {
        return m_data;
    }

    protected T m_data;
}
