/*
 * Sends SMS by asking MultiSimSmsManager.getDefault for a slot-specific instance on every call,
 * then using that instance's slot-less send methods. It holds no state, so nothing is cached
 * between calls. The factory builds it only when android.telephony.MultiSimSmsManager is present.
 */
package com.dortatra.wcl.sdk.platform.device.sms;

import android.app.PendingIntent;
import android.telephony.MultiSimSmsManager;

import java.util.ArrayList;

class SMSManagerMultiSim extends SMSManagerBase
{
	public static class ClassLoader
	{
		public static String[] DEPENDENCIES =
		{
			"android.telephony.MultiSimSmsManager"
		};
	}
	
	public SMSManagerMultiSim() throws Exception
	{
		super("SMSManagerMultiSim");
	}
	
	@Override
	public void sendMultipartTextMessage(
    		final String destinationAddress, final String scAddress, final ArrayList<String> parts,
    		final ArrayList<PendingIntent> sentIntents, final ArrayList<PendingIntent> deliveryIntents,
    		final int slotId)
	{
		// The slot index is used to choose the manager here, so the send call itself takes no slot
		// argument.
		MultiSimSmsManager.getDefault(slotId).sendMultipartTextMessage(
				destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
	}
	
	@Override
	public void sendTextMessage(
			final String destinationAddress, final String scAddress, final String text,
			final PendingIntent sentIntent, final PendingIntent deliveryIntent, final int slotId)
	{
		MultiSimSmsManager.getDefault(slotId).sendTextMessage(
				destinationAddress, scAddress, text, sentIntent, deliveryIntent);
	}
}
