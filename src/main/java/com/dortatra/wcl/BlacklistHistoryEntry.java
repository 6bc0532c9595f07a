/*
 * Adapts a BlacklistEntry to the TemplatedEntry form, passing 1024, the entry's id and the entry
 * itself to the base constructor. It answers the peer, order and timestamp queries from the
 * wrapped entry's getters. The other overrides return fixed values: an empty preview, outgoing,
 * displayed and never timed out.
 */
package com.dortatra.wcl;

import java.util.Date;

public class BlacklistHistoryEntry extends TemplatedEntry<BlacklistEntry>
{
    // Constructors
    public BlacklistHistoryEntry(BlacklistEntry entry)
    {
        // The entry must not be null, because its id is read before the base constructor runs.
        super(1024, entry.getId(), entry, false);
    }

    // TemplatedEntry<BlacklistEntry> overridden methods
    @Override
    public URI getPeer()
    {
        return m_data.getUri();
    }

    @Override
    public long getHistoryOrder()
    {
        return m_data.getHistoryOrder();
    }

    @Override
    public Date getHistoryTimestamp()
    {
        return m_data.getHistoryTimestamp();
    }

    @Override
    public String getTextPreview()
    {
        return "";
    }

    @Override
    public Date getTimestamp()
    {
        return m_data.getTimestamp();
    }

    @Override
    public boolean isIncoming()
    {
        return false;
    }

    @Override
    public boolean isDisplayed()
    {
        return true;
    }
    @Override
    public boolean isTimedOut()
    {
        return false;
    }
}
