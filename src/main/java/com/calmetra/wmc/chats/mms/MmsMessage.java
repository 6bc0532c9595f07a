/*
 * Pairs a message PDU with the MmsPartParser that already split it into display parts; both are
 * fixed at construction.
 */
package com.calmetra.wmc.chats.mms;

import wit.com.google.android.mms.pdu.GenericPdu;

public class MmsMessage {

	private GenericPdu pdu;

	private MmsPartParser mmsPartParser;

	public MmsMessage(GenericPdu pdu, MmsPartParser mmsPartParser) {
		this.pdu = pdu;
		this.mmsPartParser = mmsPartParser;
	}

	public GenericPdu getPdu() {
		return pdu;
	}

	public MmsPartParser getMmsPartParser() {
		return mmsPartParser;
	}
}
