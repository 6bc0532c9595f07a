/*
 * Record for one message split into partsNum parts, with separate sent and delivered counters that
 * start at zero and rise by one per call.
 */
package com.dortatra.wcl.sdk.sms;

class MultipartMessage
{
	private String  messageId;
	private int 	partsNum;
	private int 	sentCounter ;
	private int    deliveryCounter ;

	public MultipartMessage(String messageId, int partsNum)
	{
		this.messageId = messageId;
		this.partsNum = partsNum;
		this.sentCounter = 0;
		this.deliveryCounter = 0;
	}

	/**
	 * Nothing caps the count at partsNum.
	 */
	public void incrementSentCounter()
	{
		++sentCounter;
	}

	public void incrementDeliveryCounter()
	{
		++deliveryCounter;
	}

	public int getPartsNum()
	{
		return partsNum;
	}

	public int getDeliveryCounter()
	{
		return this.deliveryCounter;
	}

	public int getSentCounter()
	{
		return this.sentCounter;
	}
}
