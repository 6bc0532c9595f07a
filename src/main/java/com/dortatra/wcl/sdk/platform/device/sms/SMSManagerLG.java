/*
 * Sends SMS through LGMSimSmsManager, passing either the raw slot index or a subscription id,
 * depending on which sendTextMessage overload the installed class provides. The choice is probed
 * once by reflection in the constructor and stored in mUseSlotImpl, and both send methods branch
 * on it. In the subscription branch, the slot is mapped through the DeviceController, and a -1 id
 * skips the send.
 */
package com.dortatra.wcl.sdk.platform.device.sms;

import android.app.PendingIntent;

import com.lge.telephony.msim.LGMSimSmsManager;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sdk.platform.device.utils.ReflectionMethod;

import java.util.ArrayList;

class SMSManagerLG extends SMSManagerBase
{
	public static class ClassLoader
	{
		public static String[] DEPENDENCIES =
		{
			"com.lge.telephony.msim.LGMSimSmsManager"
		};
	}
	
	private final LGMSimSmsManager mSmsManager;
	private final DeviceController mDeviceController;
	/**
	 * True when the int-slot overload exists. When false, the long subscription-id overloads are
	 * used instead. The int slotId and long subscriptionId arguments pick these different
	 * overloads at compile time.
	 */
	private final boolean mUseSlotImpl;
	
	public SMSManagerLG(final DeviceController deviceController) throws Exception
	{
		super("SMSManagerLG");
		mSmsManager = LGMSimSmsManager.getDefault();
		mDeviceController = deviceController;
		
		// Use the slot-based methods if the LGMSimSmsManager sendTextMessage variant taking an int slot exists.
		ReflectionMethod<LGMSimSmsManager, Void> reflectedMethod =
				ReflectionMethod.loadOptionalInstanceMethod(
						mSmsManager, "sendTextMessage", void.class, String.class, String.class,
						String.class, PendingIntent.class, PendingIntent.class, int.class);
		mUseSlotImpl = (reflectedMethod != null);
	}
	
	@Override
	public void sendMultipartTextMessage(
    		final String destinationAddress, final String scAddress, final ArrayList<String> parts,
    		final ArrayList<PendingIntent> sentIntents, final ArrayList<PendingIntent> deliveryIntents,
    		final int slotId)
	{
		if (mUseSlotImpl)
		{
			mSmsManager.sendMultipartTextMessage(
					destinationAddress, scAddress, parts, sentIntents, deliveryIntents, slotId);
		}
		else
		{
			// Declared long so that the call binds to the subscription-id overload rather than the
			// int slot one. The -1 sentinel is widened to -1L for the check.
			final long subscriptionId = mDeviceController.getSubscriptionManager().getSubscriptionId(slotId);
			if (subscriptionId != -1L)
			{
				mSmsManager.sendMultipartTextMessage(
						destinationAddress, scAddress, parts, sentIntents, deliveryIntents, subscriptionId);
			}
		}
	}
	
	@Override
	public void sendTextMessage(
			final String destinationAddress, final String scAddress, final String text,
			final PendingIntent sentIntent, final PendingIntent deliveryIntent, final int slotId)
	{
		if (mUseSlotImpl)
		{
			mSmsManager.sendTextMessage(
					destinationAddress, scAddress, text, sentIntent, deliveryIntent, slotId);
		}
		else
		{
			final long subscriptionId = mDeviceController.getSubscriptionManager().getSubscriptionId(slotId);
			if (subscriptionId != -1L)
			{
				mSmsManager.sendTextMessage(
						destinationAddress, scAddress, text, sentIntent, deliveryIntent, subscriptionId);
			}
		}
	}
}
