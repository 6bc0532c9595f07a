/*
 * Wraps a file transfer as a history entry whose text preview is computed once at construction,
 * while the peer, ordering, timestamps and incoming and displayed flags are read from the wrapped
 * data on each call.
 */
package com.dortatra.wcl;

import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.mms.util.MmsConverter;

import java.util.Date;

public class FileTransferEntry extends TemplatedEntry<FileTransferInfo>
{
	private static final int MAX_PREVIEW_SIZE = 150;

	private String textPreview;

	/**
	 * @param data the file transfer wrapped by this entry
	 */
	public FileTransferEntry(final FileTransferInfo data)
	{
		super(2, data.getId(), data, data.isSpam());

		// The file name is the default preview and also the fallback handed to the MMS converter.
		textPreview = data.getFileName();
		// MMS files carry their own text preview
		if (data.getTech() == FileTransferInfo.Tech.FT_TECH_XMS)
		{
			String f = FileStore.fullpath(data.getFilePath());
			// A null resolved path, or an extension other than .mms (matched case-insensitively),
			// keeps the file name as the preview.
			if (f != null && f.toLowerCase().endsWith(".mms"))
			{
				textPreview = MmsConverter.getTextPreview(f, textPreview, MAX_PREVIEW_SIZE);
			}
		}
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
		return textPreview;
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
	public boolean isTimedOut()
	{
		return false;
	}
}
