/*
 * History entry recording a change in participants: one or more peer URIs, an int state, a
 * timestamp and a history order. Constructors either copy the caller's list or wrap a single URI
 * in a new list, and those without a historyOrder argument default it to Long.MAX_VALUE. A single
 * timestamp field backs both getTimestamp and getHistoryTimestamp, so setHistoryTimestamp changes
 * what both return.
 */
package com.dortatra.wcl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ParticipantsEntry extends Entry
{

	protected List<URI> m_uris;
	protected int m_state;
	protected Date m_timestamp;
	protected long m_historyOrder;

	public ParticipantsEntry(List<URI> uris, int state, Date timestamp, long historyOrder) {
		super(64, 0, false);
		// Copying means later edits to the caller's list do not change this entry.
		m_uris = new ArrayList<URI>(uris);
		m_state = state;
		m_timestamp = timestamp;
		m_historyOrder = historyOrder;
	}

	public ParticipantsEntry(URI uri, int state, Date timestamp, long historyOrder) {
		super(64, 0, false);
		m_uris = new ArrayList<URI>();
		// A null uri is stored as a list element, not rejected.
		m_uris.add(uri);
		m_state = state;
		m_timestamp = timestamp;
		m_historyOrder = historyOrder;
	}

	public ParticipantsEntry(List<URI> uris, int state, Date timestamp)
	{
		super(64, 0, false);
		m_uris = new ArrayList<URI>(uris);
		m_state = state;
		m_timestamp = timestamp;
		m_historyOrder = Long.MAX_VALUE;
		
	}

	public ParticipantsEntry(URI uri, int state, Date timestamp)
	{
		super(64, 0, false);
		m_uris = new ArrayList<URI>();
		m_uris.add(uri);
		m_state = state;
		m_timestamp = timestamp;
		m_historyOrder = Long.MAX_VALUE;
	}

	@Override
    public URI getPeer()
	{
		// An empty list yields a freshly built URI instead of null or an
		// IndexOutOfBoundsException.
		return m_uris.isEmpty() ? new URI("") : m_uris.get(0); 
	}

	public List<URI> getPeers()
	{
		// Returns the internal list itself, so changes made through it alter this entry.
		return m_uris;
	}

	public void setHistoryTimestamp(Date historyTimestamp)
	{
		m_timestamp = historyTimestamp;		
	}

	@Override
	public Date getHistoryTimestamp()
	{
		return m_timestamp;
	}

	public long getHistoryTimestampMilliseconds()
	{
		// Throws NullPointerException if the entry was built or updated with a null timestamp.
		return m_timestamp.getTime();
	}

	@Override
	public String getTextPreview()
	{
		return "";
	}

	@Override
	public Date getTimestamp()
	{
		return m_timestamp;
	}

	public void setHistoryOrder(long order)
	{
		m_historyOrder = order;
	}

	@Override
	public long getHistoryOrder()
	{
		return m_historyOrder;
	}

	@Override
	public boolean isIncoming() 
	{
		return false;
	}

	/**
	 * Unlike other history entries, membership changes are always displayed
	 * to the user.
	 */
	@Override
	public boolean isDisplayed() 
	{
		return true;
	}

	/**
	 * Participants entries never time out.
	 */
	@Override
	public boolean isTimedOut()
	{
		return false;
	}

	/**
	 * Returns the state of this membership change.
	 *
	 * @return state of this change
	 */
	public int getState()
	{
		return m_state;
	}

	@Override
	public Object getData()
	{
		return null;
	}
}
