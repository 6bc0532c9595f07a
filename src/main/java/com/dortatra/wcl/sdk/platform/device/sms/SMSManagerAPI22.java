/*
 * Sends single and multipart SMS through a given SIM slot. Each call maps the slot to a
 * subscription id through the DeviceController's subscription manager, then asks the public
 * SmsManager.getSmsManagerForSubscriptionId for the matching instance. The flow matches the
 * reflective variant in SMSManagerAPI21, but it calls the platform method directly, and it also
 * skips the send when the id is -1 or no manager is returned.
 */
package com.dortatra.wcl.sdk.platform.device.sms;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.os.Build;
import android.telephony.SmsManager;

import com.dortatra.wcl.sdk.platform.device.DeviceController;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
class SMSManagerAPI22 extends SMSManagerBase
{
	private final DeviceController mDeviceController;
	
	public SMSManagerAPI22(final DeviceController deviceController)
	{
		super("SMSManagerAPI22");
		mDeviceController = deviceController;
	}
	
	@Override
	public void sendMultipartTextMessage(
    		final String destinationAddress, final String scAddress, final ArrayList<String> parts,
    		final ArrayList<PendingIntent> sentIntents, final ArrayList<PendingIntent> deliveryIntents,
    		final int slotId)
	{
		final int subscriptionId = mDeviceController
				.getSubscriptionManager().getSubscriptionId(slotId);
		// When the slot cannot be mapped, getSubscriptionId gives -1 and the message is dropped,
		// with nothing to tell the caller.
		if (subscriptionId != -1)
		{
			final SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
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
			final SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
			if (smsManager != null)
			{
				smsManager.sendTextMessage(
						destinationAddress, scAddress, text, sentIntent, deliveryIntent);
			}
		}
	}
}
