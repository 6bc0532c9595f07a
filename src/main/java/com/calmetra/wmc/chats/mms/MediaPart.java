/*
 * Wraps an image or video MMS part with its file path, raw bytes and content type, which isImage
 * tests against image types.
 */
package com.calmetra.wmc.chats.mms;

import wit.com.google.android.mms.ContentType;

public class MediaPart {
	private String filePath;
	private byte[] data;
	private String contentType;


	public MediaPart(String filePath, byte[] data, String contentType) {
		this.filePath = filePath;
		this.data = data;
		this.contentType = contentType;
	}

	public String getFilePath() {
		return filePath;
	}

	public byte[] getData() {
		return data;
	}

	public boolean isImage() {
		return ContentType.isImageType(contentType);
	}
}
