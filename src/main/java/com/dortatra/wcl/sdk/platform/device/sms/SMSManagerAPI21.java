/*
 * Sends single and multipart SMS through a chosen SIM slot. Each call maps the slot to a
 * subscription id through the DeviceController's subscription manager, then gets a
 * per-subscription SmsManager from a static method looked up by reflection. Both send methods use
 * the same guard order: a -1 subscription id or a null SmsManager ends the call without sending
 * and without reporting anything.
 */
package com.dortatra.wcl.sdk.platform.device.sms;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.os.Build;
import android.telephony.SmsManager;

import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sdk.platform.device.utils.ReflectionMethod;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class SMSManagerAPI21 extends SMSManagerBase
{
	private final DeviceController mDeviceController;
	/**
	 * Static SmsManager lookup that takes a long subscription id. It is resolved once in the
	 * constructor and reused by both send methods, which box the int id as a Long to match that
	 * long parameter.
	 */
	final ReflectionMethod<SmsManager, SmsManager> mGetSmsManagerForSubscription;
	
	public SMSManagerAPI21(final DeviceController deviceController) throws Exception
	{
		super("SMSManagerAPI21");
		
		mDeviceController = deviceController;
		mGetSmsManagerForSubscription = ReflectionMethod.loadStaticMethod(
				SmsManager.class, "getSmsManagerForSubscriber", SmsManager.class, long.class);
	}
	
	@Override
	public void sendMultipartTextMessage(
    		final String destinationAddress, final String scAddress, final ArrayList<String> parts,
    		final ArrayList<PendingIntent> sentIntents, final ArrayList<PendingIntent> deliveryIntents,
    		final int slotId)
	{
		final int subscriptionId = mDeviceController
				.getSubscriptionManager().getSubscriptionId(slotId);
		// A -1 id is treated as "no subscription for this slot", and the message is skipped
		// without any error reaching the caller.
		if (subscriptionId != -1)
		{
			final SmsManager smsManager = mGetSmsManagerForSubscription.invoke(
					new Object[]{Long.valueOf(subscriptionId)});
			if (smsManager != null)
			{
				smsManager.sendMultipartTextMessage(
						destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
			}
		}
	}
	
	@Override
	public void sendTextMessage(
			final String destinationAddress, final String scAddress, final String text,
			final PendingIntent sentIntent, final PendingIntent deliveryIntent, final int slotId)
	{
		final int subscriptionId = mDeviceController
				.getSubscriptionManager().getSubscriptionId(slotId);
		if (subscriptionId != -1)
		{
			final SmsManager smsManager = mGetSmsManagerForSubscription.invoke(
					new Object[]{Long.valueOf(subscriptionId)});
			if (smsManager != null)
			{
				smsManager.sendTextMessage(
						destinationAddress, scAddress, text, sentIntent, deliveryIntent);
			}
		}
	}
}
