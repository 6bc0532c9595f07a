/*
 * Sends single and multipart SMS through the platform default SmsManager, which is fetched once at
 * construction. The slot id is ignored, so every message uses the default subscription. The
 * factory uses this class as its last fallback, and it also substitutes it for most other picks
 * when the device is not multi-SIM.
 */
package com.dortatra.wcl.sdk.platform.device.sms;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;

import java.util.ArrayList;

class SMSManagerSingleSIM extends SMSManagerBase
{
	private final SmsManager mSmsManager;
	
	public SMSManagerSingleSIM(final Context context)
	{
		super("SMSManagerSingleSIM");
		// Fetched once and reused by both send methods.
		mSmsManager = SmsManager.getDefault();
	}
	
	@Override
	public void sendMultipartTextMessage(
    		final String destinationAddress, final String scAddress, final ArrayList<String> parts,
    		final ArrayList<PendingIntent> sentIntents, final ArrayList<PendingIntent> deliveryIntents,
    		final int slotId)
	{
		mSmsManager.sendMultipartTextMessage(
				destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
	}
	
	@Override
	public void sendTextMessage(
			final String destinationAddress, final String scAddress, final String text,
			final PendingIntent sentIntent, final PendingIntent deliveryIntent, final int slotId)
	{
		mSmsManager.sendTextMessage(
				destinationAddress, scAddress, text, sentIntent, deliveryIntent);
	}
}
