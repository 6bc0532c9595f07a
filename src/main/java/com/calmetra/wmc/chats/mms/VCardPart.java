/*
 * Holds the storage path of a vCard part written to disk.
 */
package com.calmetra.wmc.chats.mms;

public class VCardPart {

	private String filePath;

	public VCardPart(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}

}
