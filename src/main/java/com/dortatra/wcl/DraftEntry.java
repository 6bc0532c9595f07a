/*
 * Represents an unsent draft as an Entry built from a peer URI, content, media type, history order
 * and history timestamp. It passes ENTRY_DRAFT with 0 and false to Entry, exposes no backing data
 * object, reports outgoing, displayed and not timed out, and returns the history timestamp as its
 * timestamp.
 */
package com.dortatra.wcl;

import java.util.Date;

public class DraftEntry extends Entry {

	protected URI m_uri;
	protected String m_content;
	protected long m_historyOrder;
	protected MediaType m_contentType;
	protected Date m_historyTimestamp;


	public DraftEntry(URI uri, String content, MediaType contentType, long historyOrder, Date historyTimestamp) {
		super(ENTRY_DRAFT, 0, false);
		
		m_uri = uri;
		m_content = content;
		m_historyOrder = historyOrder;
		m_contentType = contentType;
		m_historyTimestamp = historyTimestamp;
	}
	
	
	@Override
	public Object getData() {
		return null;
	}


	@Override
	public URI getPeer() {
		return m_uri;
	}


	@Override
	public Date getHistoryTimestamp() {
		return m_historyTimestamp;
	}
	
	/**
	 * Throws NullPointerException if the draft was built with a null history timestamp.
	 */
	public long getHistoryTimestampMilliseconds() {
		return m_historyTimestamp.getTime();
	}

	/**
	 * Always empty; the draft text is available only through getContent.
	 */
	@Override
	public String getTextPreview() {
		return "";
	}


	@Override
	public Date getTimestamp() {
		return m_historyTimestamp;
	}


	@Override
	public long getHistoryOrder() {
		return m_historyOrder;
	}
	

	@Override
	public boolean isIncoming() {
		return false;
	}


	@Override
	public boolean isDisplayed() {
		return true;
	}


	@Override
	public boolean isTimedOut() {
		return false;
	}
	
	
	public String getContent() {
		return m_content;
	}
	
	
	public MediaType getContentType() {
		return m_contentType;
	}
}
