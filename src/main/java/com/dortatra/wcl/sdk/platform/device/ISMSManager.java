package com.dortatra.wcl.sdk.platform.device;

import android.app.PendingIntent;

import java.util.ArrayList;

/**
 * Sends SMS through the device's SMS manager, on the default SIM or on a given SIM slot.
 */
public interface ISMSManager {

	ArrayList<String> divideMessage(String text);

	void sendTextMessage(String destinationAddress, String scAddress, String text,
			PendingIntent sentIntent, PendingIntent deliveryIntent);

	void sendTextMessage(String destinationAddress, String scAddress, String text,
			PendingIntent sentIntent, PendingIntent deliveryIntent, int slotId);

	void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
			ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents);

	void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
			ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents, int slotId);
}
