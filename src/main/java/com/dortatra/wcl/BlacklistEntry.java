/*
 * Holds one blacklist record: a peer URI and numeric id, a current and a previous mask, a creation
 * timestamp, and a history order with its own timestamp. The protected constructor turns
 * epoch-millisecond longs into Date objects. The public no-argument constructor leaves every
 * reference null and every number zero, so the fields are then filled through the setters.
 * BlacklistHistoryEntry wraps an instance and reads it through these getters.
 */
package com.dortatra.wcl;

import java.util.Date;

public class BlacklistEntry
{
    // Members
    ///// Identifier
    protected URI m_uri;
    protected int m_id;

    ///// Blacklist masks
    protected long m_currentMask;
    protected long m_previousMask;

    ///// Identity traces
    protected Date m_timestamp;

    ///// History
    protected long m_historyOrder;
    protected Date  m_historyTimestamp;

    // Constructors
    public BlacklistEntry()
    {
    }

    /**
     * Both times arrive as milliseconds since the epoch and are wrapped in new Date objects, so
     * after this constructor the history timestamp is never null and the fallback below is not
     * taken.
     */
    protected BlacklistEntry(URI uri, int id, long currentMask, long previousMask, long historyOrder, long historyTimestamp, long timestamp)
    {
        m_uri               = uri;
        m_id                = id;
        m_currentMask       = currentMask;
        m_previousMask      = previousMask;
        m_timestamp         = new Date(timestamp);
        m_historyOrder      = historyOrder;
        m_historyTimestamp  = new Date(historyTimestamp);
    }

    // Getters / Setters
    public URI getUri()
    {
        return m_uri;
    }

    public void setUri(URI uri)
    {
        m_uri = uri;
    }

    public int getId()
    {
        return m_id;
    }

    public void setId(int id)
    {
        m_id = id;
    }

    public long getCurrentMask()
    {
        return m_currentMask;
    }

    public void setCurrentMask(long currentMask)
    {
        m_currentMask = currentMask;
    }

    public long getPreviousMask()
    {
        return m_previousMask;
    }

    public void setPreviousMask(long previousMask)
    {
        m_previousMask = previousMask;
    }

    public Date getTimestamp()
    {
        return m_timestamp;
    }

    public void setTimestamp(Date timestamp)
    {
        m_timestamp = timestamp;
    }

    // Date related
    public long getHistoryOrder()
    {
        return m_historyOrder;
    }

    public void setHistoryOrder(long historyOrder)
    {
        m_historyOrder = historyOrder;
    }

    public Date getHistoryTimestamp()
    {
        return m_historyTimestamp;
    }

    /**
     * Reduces the history time to epoch milliseconds. It reads the creation timestamp instead only
     * after the history date was set to null or never assigned.
     */
    public long getHistoryTimestampMilliseconds()
    {
        // falls back to the entry timestamp when no history timestamp is set
        if (m_historyTimestamp == null)
        {
            return m_timestamp.getTime();
        }
        return m_historyTimestamp.getTime();
    }

    public void setHistoryTimestamp(Date date)
    {
        m_historyTimestamp = date;
    }
}
