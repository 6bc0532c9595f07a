/*
 * Sends SMS on a chosen slot in three steps. It maps the slot to a subscription id through the
 * DeviceController, passes that id to MultiSimManager.setDefaultSubId with a first argument of 2,
 * and then sends through an SmsManager returned by a static getSmsManagerForSubscriber looked up
 * by reflection. Both send methods follow the same order, and a -1 id skips the send.
 */
package com.dortatra.wcl.sdk.platform.device.sms;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import com.samsung.android.telephony.MultiSimManager;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sdk.platform.device.utils.ReflectionMethod;

import java.util.ArrayList;

class SMSManagerSamsung extends SMSManagerBase
{
	public static class ClassLoader
	{
		public static String[] DEPENDENCIES =
		{
			"com.samsung.android.telephony.MultiSimManager"
		};
	}
	
	private final DeviceController mDeviceController;
	/**
	 * Loaded once in the constructor, then invoked with the subscription id boxed as a Long to
	 * match its long parameter.
	 */
	final ReflectionMethod<SmsManager, SmsManager> mGetSmsManagerForSubscriber;
	
	public SMSManagerSamsung(final DeviceController deviceController) throws Exception
	{
		super("SMSManagerSamsung");
		mDeviceController = deviceController;
		mGetSmsManagerForSubscriber = ReflectionMethod.loadStaticMethod(
				SmsManager.class, "getSmsManagerForSubscriber", SmsManager.class, long.class);
	}
	
	@Override
	public void sendMultipartTextMessage(
    		final String destinationAddress, final String scAddress, final ArrayList<String> parts,
    		final ArrayList<PendingIntent> sentIntents, final ArrayList<PendingIntent> deliveryIntents,
    		final int slotId)
	{
		// Declared long, with -1L as the sentinel for a slot that has no subscription.
		final long subscriptionId = mDeviceController.getSubscriptionManager().getSubscriptionId(slotId);
		if (subscriptionId != -1L)
		{
			// Called on every send, before the per-subscription manager is fetched.
			MultiSimManager.setDefaultSubId(2, subscriptionId);
			SmsManager smsManager = mGetSmsManagerForSubscriber.invoke(new Object[]{Long.valueOf(subscriptionId)});
			smsManager.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
		}
	}
	
	@Override
	public void sendTextMessage(
			final String destinationAddress, final String scAddress, final String text,
			final PendingIntent sentIntent, final PendingIntent deliveryIntent, final int slotId)
	{
		final long subscriptionId = mDeviceController.getSubscriptionManager().getSubscriptionId(slotId);
		if (subscriptionId != -1L)
		{
			MultiSimManager.setDefaultSubId(2, subscriptionId);
			SmsManager smsManager = mGetSmsManagerForSubscriber.invoke(new Object[]{Long.valueOf(subscriptionId)});
			smsManager.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
		}
	}
}
