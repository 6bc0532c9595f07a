/*
 * Maps SIM slots to database values and reads them from intents, and also names the delivery date
 * column and converts a millisecond time to and from its stored string.
 */
package com.dortatra.wcl.sdk.platform.device;

import android.content.Intent;

public interface ISMSProvider {

	String getSlotIdDBColumnName();
	String getDeliveryDateDBColumnName();
	String convertSlotIdToDBValue(int slotId);
	Integer convertSlotIdFromDBValue(String slotIdAsString);
	Integer getSlotIdFromIntent(Intent intent);
	String convertDeliveryDateToDBValue(long timeMillis);
	Long convertDeliveryDateFromDBValue(String timeMillis);
}
