package com.dortatra.wcl.sdk.platform.device.sms;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.ISMSManager;

import java.util.ArrayList;

/**
 * Base of the device SMS managers: the sends without a slot go through the default SmsManager;
 * each subclass sends on a given slot its own way.
 */
public abstract class SMSManagerBase implements ISMSManager
{
	protected final String mTag;

	protected SMSManagerBase(final String tag)
	{
		mTag = tag;
	}

	/**
	 * Called once on the chosen manager before its first use.
	 */
	public void setup(final Context context)
	{
		ReportManagerAPI.debug(mTag, "setup");
	}

	@Override
	public ArrayList<String> divideMessage(final String text)
	{
		return SmsManager.getDefault().divideMessage(text);
	}

	@Override
	public void sendTextMessage(
			final String destinationAddress, final String scAddress, final String text,
			final PendingIntent sentIntent, final PendingIntent deliveryIntent)
	{
		ReportManagerAPI.trace(mTag, "sendTextMessage | default SIM");
		SmsManager.getDefault().sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
	}

	@Override
	public void sendMultipartTextMessage(
			final String destinationAddress, final String scAddress, final ArrayList<String> parts,
			final ArrayList<PendingIntent> sentIntents, final ArrayList<PendingIntent> deliveryIntents)
	{
		ReportManagerAPI.trace(mTag, "sendMultipartTextMessage | default SIM, parts=" + parts.size());
		SmsManager.getDefault().sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
	}
}
