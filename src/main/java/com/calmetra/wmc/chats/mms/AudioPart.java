/*
 * Wraps a file-backed MMS part left over by the other type checks; isAudio is true for audio types
 * and for what ChatUtils treats as application ogg.
 */
package com.calmetra.wmc.chats.mms;

import com.calmetra.wmc.chats.ChatUtils;

import wit.com.google.android.mms.ContentType;

public class AudioPart {

	private String filePath;
	private byte[] data;
	private String contentType;


	public AudioPart(String filePath, byte[] data, String contentType) {
		this.filePath = filePath;
		this.data = data;
		this.contentType = contentType;
	}

	public String getFilePath() {
		return filePath;
	}

	public boolean isAudio() {
		return ContentType.isAudioType(contentType) || ChatUtils.isApplicationOgg(contentType);
	}
}
