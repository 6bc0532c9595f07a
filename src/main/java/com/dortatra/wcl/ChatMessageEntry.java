/*
 * Adapts a ChatMessage to the entry interface: the constructor hands the message to
 * TemplatedEntry, and each override reads its answer from the wrapped message in m_data.
 */
package com.dortatra.wcl;

import java.util.Date;

public class ChatMessageEntry extends TemplatedEntry<ChatMessage> {


	/**
	 * The message is dereferenced here, so a null message throws NullPointerException at
	 * construction.
	 */
	public ChatMessageEntry(ChatMessage data) {
		super(ENTRY_CHAT, data.getId(), data, data.isSpam());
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
	public Date getHistoryTimestamp() {
		return m_data.getHistoryTimestamp();
	}
	
	@Override
	public String getTextPreview() {
		return m_data.getContent();
	}
	
	@Override
	public Date getTimestamp() {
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

	/**
	 * Both TIMEOUT and IGNORE count as timed out; any other timeout state reports false.
	 */
	@Override
	public boolean isTimedOut() {
		return m_data.getTimeoutState() == ChatMessage.TimeoutState.TIMEOUT_STATE_TIMEOUT || m_data.getTimeoutState() == ChatMessage.TimeoutState.TIMEOUT_STATE_IGNORE;
	}
}
