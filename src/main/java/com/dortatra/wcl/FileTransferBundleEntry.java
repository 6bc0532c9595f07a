/*
 * Wraps a file transfer bundle as a history entry, passing its peer, ordering, timestamps,
 * direction and displayed state through from the bundle.
 */
package com.dortatra.wcl;

import java.util.Date;

public class FileTransferBundleEntry extends TemplatedEntry<FileTransferBundle>
{
	/**
	 * The bundle must not be null, since its id and spam flag are read here.
	 */
	public FileTransferBundleEntry(FileTransferBundle data)
	{
		// 32 is the entry type for file transfer bundles
		super(32, data.getId(), data, data.isSpam());
	}

	@Override
	public URI getPeer()
	{
		return m_data.getPeer();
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

	/**
	 * Bundles give no text preview; this returns an empty string.
	 */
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
		return m_data.isIncoming();
	}

	@Override
	public boolean isDisplayed()
	{
		return m_data.isDisplayed();
	}

	/**
	 * Bundle entries are never reported as timed out.
	 */
	@Override
	public boolean isTimedOut()
	{
		return false;
	}
}
