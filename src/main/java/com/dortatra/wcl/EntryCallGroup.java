package com.dortatra.wcl;

import android.util.Pair;

import java.util.List;

/**
 * A group of missed call messages or received call recordings linked to a peer.
 */
public class EntryCallGroup
{

	private URI                  m_peer;
	private Entry	 	         m_lastEntry;
	/**
	 * getGroupEntries returns this list itself, not a copy, so callers see and can change the
	 * group's own list.
	 */
	private List<Pair<Integer, Integer>>     m_groupEntries;
	private int		m_groupUnreadCount;

	/**
	 * @return	the peer linked to this group for missed call messages or received call recordings.
	 */
	public URI getUri()
	{
		return m_peer;
	}

	/**
	 * @return the most recent missed call message or received recording.
	 */
	public Entry getLastEntry()
	{
		return (m_lastEntry);
	}

	/**
	 * @return the entries in this group.
	 */
	public List<Pair<Integer, Integer>> getGroupEntries()
	{
		return(m_groupEntries);
	}

	/**
	 * @return the number of unread group items
	 */
	public int getGroupUnreadCount()
	{
		return m_groupUnreadCount;
	}
}
