/*
 * Sends single and multipart SMS through SmsManagerEx, passing the slot index through unchanged as
 * the last argument. No subscription lookup is involved. The factory constructs it only after
 * com.mediatek.telephony.SmsManagerEx is found through DEPENDENCIES.
 */
package com.dortatra.wcl.sdk.platform.device.sms;

import android.app.PendingIntent;

import com.mediatek.telephony.SmsManagerEx;

import java.util.ArrayList;

class SMSManagerMediaTek extends SMSManagerBase
{
	public static class ClassLoader
	{
		public static String[] DEPENDENCIES =
		{
			"com.mediatek.telephony.SmsManagerEx"
		};
	}
	
	private final SmsManagerEx mSmsManagerEx;
	
	public SMSManagerMediaTek() throws Exception
	{
		super("SMSManagerMediaTek");
		// The instance from getDefault is fetched once and reused by both send methods. A throw
		// here makes the factory try the next candidate.
		mSmsManagerEx = SmsManagerEx.getDefault();
	}
	
	@Override
	public void sendMultipartTextMessage(
    		final String destinationAddress, final String scAddress, final ArrayList<String> parts,
    		final ArrayList<PendingIntent> sentIntents, final ArrayList<PendingIntent> deliveryIntents,
    		final int slotId)
	{
		mSmsManagerEx.sendMultipartTextMessage(
				destinationAddress, scAddress, parts, sentIntents, deliveryIntents, slotId);
	}
	
	@Override
	public void sendTextMessage(
			final String destinationAddress, final String scAddress, final String text,
			final PendingIntent sentIntent, final PendingIntent deliveryIntent, final int slotId)
	{
		mSmsManagerEx.sendTextMessage(
				destinationAddress, scAddress, text, sentIntent, deliveryIntent, slotId);
	}
}
