/*
 * Handler that reads a message id, destination number and status from each Message's data Bundle.
 */
package com.dortatra.wcl.sdk.sms;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class MessageStatusChangedHandler extends Handler {

	private Context mContext;

	public MessageStatusChangedHandler(Context context)
	{
		this.mContext = context;
	}

	@Override
	public void handleMessage(Message msg)
	{
		Bundle data = msg.getData();
		String messageId = data.getString ("messageId");
		String destinationNumber = data.getString ("destinationNumber");
		// Status arrives as an enum ordinal; a missing key yields 0, and an out-of-range value
		// throws.
		SMSMessage.Status status = SMSMessage.Status.values()[data.getInt("status")];
	}
}
