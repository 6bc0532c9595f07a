/*
 * Names the slot column of the MMS database, converts slot numbers to and from stored strings, and
 * reads a slot from an intent.
 */
package com.dortatra.wcl.sdk.platform.device;

import android.content.Intent;

public interface IMMSProvider {

	String getSlotIdDBColumnName();
	String convertSlotIdToDBValue(int slotId);
	Integer convertSlotIdFromDBValue(String slotIdAsString);
	Integer getSlotIdFromIntent(Intent intent);
}
