/*
 * Marker placed in the parsed part list between slides; it carries no data.
 */
package com.calmetra.wmc.chats.mms;

public class SlideSeparatorPart {

	public SlideSeparatorPart() {
	}
}
