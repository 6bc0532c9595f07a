/*
 * Sends SMS on a chosen slot by first passing the slot id to HtcTelephonyManager.setMainPhoneType
 * and then delegating to the base class's send methods, which take no slot. The factory only tries
 * this class after the class listed in DEPENDENCIES is found.
 */
package com.dortatra.wcl.sdk.platform.device.sms;

import android.app.PendingIntent;

import com.htc.service.HtcTelephonyManager;

import java.util.ArrayList;

class SMSManagerHtc extends SMSManagerBase
{
	public static class ClassLoader
	{
		public static String[] DEPENDENCIES =
		{
			"com.htc.service.HtcTelephonyManager"
		};
	}
	
	private final HtcTelephonyManager mHtcTelephonyManager;
	
	public SMSManagerHtc() throws Exception
	{
		super("SMSManagerHtc");
		// If getDefault throws here, construction fails and the factory moves on to the next
		// candidate.
		mHtcTelephonyManager = HtcTelephonyManager.getDefault();
	}
	
	@Override
	public void sendMultipartTextMessage(
    		final String destinationAddress, final String scAddress, final ArrayList<String> parts,
    		final ArrayList<PendingIntent> sentIntents, final ArrayList<PendingIntent> deliveryIntents,
    		final int slotId)
	{
		// The slot has to be selected before delegating, because the inherited send call carries
		// no slot parameter.
		HtcTelephonyManager.setMainPhoneType(slotId);
		super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
	}
	
	@Override
	public void sendTextMessage(
			final String destinationAddress, final String scAddress, final String text,
			final PendingIntent sentIntent, final PendingIntent deliveryIntent, final int slotId)
	{
		HtcTelephonyManager.setMainPhoneType(slotId);
		super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
	}
}
