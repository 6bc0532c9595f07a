/*
 * Sends single and multipart SMS through a given SIM slot, first checking at runtime that the app
 * holds SEND_SMS, because from this API level that permission can be denied after install. Once
 * the permission is confirmed, the slot is mapped to a subscription id through the
 * DeviceController and the message goes out through the per-subscription platform SmsManager. A
 * missing permission, a -1 id or a null manager each end the call without sending or signalling
 * failure.
 */
package com.dortatra.wcl.sdk.platform.device.sms;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.M)
class SMSManagerAPI23 extends SMSManagerBase
{
	private final DeviceController mDeviceController;
	
	public SMSManagerAPI23(final DeviceController deviceController)
	{
		super("SMSManagerAPI23");
		mDeviceController = deviceController;
	}
	
	@Override
	public void sendMultipartTextMessage(
    		final String destinationAddress, final String scAddress, final ArrayList<String> parts,
    		final ArrayList<PendingIntent> sentIntents, final ArrayList<PendingIntent> deliveryIntents,
    		final int slotId)
	{
		// The check uses the application context from COMLibApp, not a context passed in. Without
		// the grant, the method returns before any subscription lookup happens.
		if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.SEND_SMS)
				== PackageManager.PERMISSION_GRANTED)
		{
			final int subscriptionId = mDeviceController
					.getSubscriptionManager().getSubscriptionId(slotId);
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
	}
	
	@Override
	public void sendTextMessage(
			final String destinationAddress, final String scAddress, final String text,
			final PendingIntent sentIntent, final PendingIntent deliveryIntent, final int slotId)
	{
		if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.SEND_SMS)
				== PackageManager.PERMISSION_GRANTED)
		{
			final int subscriptionId = mDeviceController
					.getSubscriptionManager().getSubscriptionId(slotId);
			// -1 means the slot has no subscription mapping, so the send is skipped.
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
}
