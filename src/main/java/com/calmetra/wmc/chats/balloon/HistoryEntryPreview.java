/*
 * Builds the display data for one history entry once, in the constructor. It reads the entry's
 * history-id type code, casts the entry to HistoryEntryData and its payload to the matching class,
 * and formats a timestamp from it. For chat messages, and for post-call transfers that carry a
 * reason, it also trims the text and turns it into a SpannableString with emoticons replaced.
 * Accessors then expose or replace the entry, text preview and transfer progress.
 */
package com.calmetra.wmc.chats.balloon;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.api.enrichedcalling.postcall.EnrichedCallingPostCallFT;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.emoticons.EmoticonsManager;
import com.calmetra.wmc.utils.AppUtils;

/** 
 * Module that represents a history entry preview
 * 
 */
public class HistoryEntryPreview {

	/** The history entry */
	private HistoryEntry entry;
	/** Text preview */
	private SpannableString textPreview;
	/** Formatted timestamp */
	private String formattedTime;
	/** FT progress */
	private int ftProgress;

	/**
	 * Contructor
	 * 
	 * @param entry The history entry
	 */
	public HistoryEntryPreview(HistoryEntry entry) {
		this.entry = entry;
		// chat message
		if (entry.getHistoryId().getEntryType() == 1) {
			// Group chat messages use the message's own timestamp and raw content. One-to-one
			// messages use the history timestamp, and their text comes through ChatUtils.
			if (entry.isGC()) {
				GroupChatMessage chatUI = (GroupChatMessage) ((HistoryEntryData) entry).getData();
				formattedTime = AppUtils.getFormattedTime(chatUI.getTimestamp());
				String multiline = chatUI.getContent();
				Context context = WmcApplication.getContext();
				EmoticonsManager emoticon = EmoticonsManager.getInstance();
				textPreview = emoticon.replaceEmoticonsResizingByNumber(context, multiline.trim());
			} else {
				ChatMessage chatUI = (ChatMessage) ((HistoryEntryData) entry).getData();
				formattedTime = AppUtils.getFormattedTime(chatUI.getHistoryTimestamp());
				String multiline = ChatUtils.getChatMessageContent(chatUI);
				Context context = WmcApplication.getContext();
				EmoticonsManager emoticon = EmoticonsManager.getInstance();
				textPreview = emoticon.replaceEmoticonsResizingByNumber(context, multiline.trim());
			}
		// file transfer
		} else if (entry.getHistoryId().getEntryType() == 2) {
			FileTransferInfo ftUI = (FileTransferInfo) ((HistoryEntryData) entry).getData();
			// Group chat transfers are detected from the entry URI rather than isGC, and take the
			// payload timestamp instead of the history timestamp.
			if (GroupChatUtils.isGroupChatURI(entry.getURI())) {
				formattedTime = AppUtils.getFormattedTime(ftUI.getTimestamp());
			} else {
				formattedTime = AppUtils.getFormattedTime(ftUI.getHistoryTimestamp());
			}
		// location
		} else if (entry.getHistoryId().getEntryType() == 16384) {
			Location locUI = (Location) ((HistoryEntryData) entry).getData();
			if (GroupChatUtils.isGroupChatURI(entry.getURI())) {
				formattedTime = AppUtils.getFormattedTime(locUI.getTimestamp());
			} else {
				formattedTime = AppUtils.getFormattedTime(locUI.getHistoryTimestamp());
			}
		} else if (entry.getHistoryId().getEntryType() == 65536) {
			// This type reads no payload and only formats the entry's own history timestamp, so
			// textPreview stays null.
			formattedTime = AppUtils.getFormattedTime(entry.getHistoryTimestamp());
		// post call file transfer
		} else if (entry.getHistoryId().getEntryType() == 131072) {
			EnrichedCallingPostCallFT preview = (EnrichedCallingPostCallFT) ((HistoryEntryData) entry).getData();
			formattedTime = AppUtils.getFormattedTime(entry.getHistoryTimestamp());

			// A null or empty reason leaves textPreview null, as it is for transfers and
			// locations, so getTextPreview callers must handle null.
			if (!TextUtils.isEmpty(preview.getReason())) {
				String multiline = preview.getReason();
				Context context = WmcApplication.getContext();
				EmoticonsManager emoticon = EmoticonsManager.getInstance();
				textPreview = emoticon.replaceEmoticonsResizingByNumber(context, multiline.trim());
			}
		}
	}

	/**
	 * @return the entry
	 */
	public HistoryEntry getEntry() {
		return entry;
	}

	/**
	 * @param entry the entry to set
	 */
	public void setEntry(HistoryEntry entry) {
		// Replacing the entry does not recompute the text preview or time, which the constructor
		// derived from the original entry.
		this.entry = entry;
	}

	/**
	 * @return the textPreview
	 */
	public SpannableString getTextPreview() {
		return textPreview;
	}

	/**
	 * @param textPreview the textPreview to set
	 */
	public void setTextPreview(SpannableString textPreview) {
		this.textPreview = textPreview;
	}


	/**
	 * Get FT progress
	 * @return FT progress
	 */
	public int getFtProgress() {
		return ftProgress;
	}

	/**
	 * Set FT progress
	 * @param ftProgress FT progress
	 */
	public void setFtProgress(int ftProgress) {
		// Progress changes only here; the constructor leaves it at zero.
		this.ftProgress = ftProgress;
	}
}
