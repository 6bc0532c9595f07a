/*
 * Sends single and multipart SMS by handing the slot index directly to the MSimSmsManager send
 * overloads that take a trailing int, with no subscription lookup. The factory only constructs it
 * after finding android.telephony.MSimSmsManager through DEPENDENCIES.
 */
package com.dortatra.wcl.sdk.platform.device.sms;

import android.app.PendingIntent;
import android.telephony.MSimSmsManager;

import java.util.ArrayList;

class SMSManagerMSim extends SMSManagerBase
{
	public static class ClassLoader
	{
		public static String[] DEPENDENCIES =
		{
			"android.telephony.MSimSmsManager"
		};
	}
	
	private final MSimSmsManager mMSimSmsManager;
	
	public SMSManagerMSim() throws Exception
	{
		super("SMSManagerMSim");
		// Fetched once at construction and shared by both send methods for the object's lifetime.
		// If getDefault throws, the factory skips this class.
		mMSimSmsManager = MSimSmsManager.getDefault();
	}
	
	@Override
	public void sendMultipartTextMessage(
    		final String destinationAddress, final String scAddress, final ArrayList<String> parts,
    		final ArrayList<PendingIntent> sentIntents, final ArrayList<PendingIntent> deliveryIntents,
    		final int slotId)
	{
		mMSimSmsManager.sendMultipartTextMessage(
				destinationAddress, scAddress, parts, sentIntents, deliveryIntents, slotId);
	}
	
	@Override
	public void sendTextMessage(
			final String destinationAddress, final String scAddress, final String text,
			final PendingIntent sentIntent, final PendingIntent deliveryIntent, final int slotId)
	{
		mMSimSmsManager.sendTextMessage(
				destinationAddress, scAddress, text, sentIntent, deliveryIntent, slotId);
	}
}
