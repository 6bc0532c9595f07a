/*
 * Presents a Location item as a history entry: each accessor reads from the wrapped item in
 * m_data, except the preview, which replaces a missing label with "", and the timeout check, which
 * is fixed to false.
 */
package com.dortatra.wcl;

import android.text.TextUtils;

import java.util.Date;

/** Location entry of the history */
public class LocationEntry extends TemplatedEntry<Location>
{
	public LocationEntry(Location item)
	{
		// The item must be non-null, because its id and spam flag are read here.
		super(16, item.getId(), item, item.isSpam());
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

	@Override
	public String getTextPreview()
	{
		// TextUtils.isEmpty is true for both null and zero-length labels, so the preview is never
		// null.
		return !TextUtils.isEmpty(m_data.getLocationLabel()) ? m_data.getLocationLabel() : "";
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

	@Override
	public boolean isTimedOut() { return false; }
}
