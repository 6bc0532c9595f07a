/*
 * Handler that receives an SMSMessage carried in each Message's obj field.
 */
package com.dortatra.wcl.sdk.sms;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class ReceivedMessageHandler extends Handler {

	private Context mContext;

	public ReceivedMessageHandler(Context context)
	{
		this.mContext = context;
	}

	@Override
	public void handleMessage(Message msg)
	{
		// A non-SMSMessage obj throws ClassCastException, while null casts without error.
		SMSMessage sms = (SMSMessage)msg.obj;
	}
}
