/*
 * Holds the inline text of a short MMS text part.
 */
package com.calmetra.wmc.chats.mms;

public class TextPart {

	private String text;

	public TextPart(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
