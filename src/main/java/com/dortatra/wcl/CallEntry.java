package com.dortatra.wcl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Represents a call in the 1to1 communication list view adapter
 *
 * <p>
 * <p>
 * Use {@link Entry#getType()} to determine the type of the instance.
 */
public class CallEntry extends TemplatedEntry<Call> {
    protected List<Entry> m_enrichedEntries;

    public CallEntry(Call call, int viewType) {
        // call must not be null, since its id and spam flag are read before the entry exists.
        super(viewType, call.getId(), call, call.isSpam());
        m_enrichedEntries = new ArrayList<Entry>();
    }

    public CallEntry(Call call, int viewType, List<Entry> enrichedEntries) {
        super(viewType, call.getId(), call, call.isSpam());
        // Copies enrichedEntries, so later changes to the caller's list do not show here. A null
        // list throws.
        m_enrichedEntries = new ArrayList<Entry>(enrichedEntries);
    }

    /**
     * Returns the list of {@link Entry} with the same contact
     *
     * @return Returns the list
     */
    public List<Entry> getEnrichedEntries() {
        // Returns the internal list itself, so changes made by the caller alter this entry.
        return m_enrichedEntries;
    }

    @Override
    public URI getPeer() {
        return m_data.getPeer();
    }

    @Override
    public long getHistoryOrder() {
        return m_data.getHistoryOrder();
    }

    @Override
    public java.util.Date getHistoryTimestamp() {
        return m_data.getHistoryTimestamp();
    }

    @Override
    public String getTextPreview() {
        // Always empty for call entries.
        return "";
    }

    @Override
    public java.util.Date getTimestamp() {
        return m_data.getTimestamp();
    }

    @Override
    public boolean isIncoming() {
        return m_data.getIncoming();
    }

    @Override
    public boolean isDisplayed() {
        return m_data.getDisplayed();
    }

    @Override
    public boolean isTimedOut() {
        return false;
    }


	public boolean isMissed() {
		return m_data.getMissed();
	}
}
