package com.calmetra.wmc.chats.balloon;

import android.app.Activity;

import com.dortatra.wcl.HistoryEntry;
import com.calmetra.wmc.chats.ui.BaseChatFragment;

/**
 * The plain text balloon (MessageItem3) under the name the chatbot messages create it by.
 */
public class MessageEntryText extends MessageItem3 {

	public MessageEntryText(Activity activity, BaseChatFragment adapter, HistoryEntry chatEntry, HistoryEntry entry) {
		super(activity, adapter, chatEntry, entry);
	}
}
