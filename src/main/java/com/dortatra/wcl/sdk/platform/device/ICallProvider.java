/*
 * Names the slot and number presentation columns of the call database and converts slot numbers to
 * and from their stored strings.
 */
package com.dortatra.wcl.sdk.platform.device;

public interface ICallProvider {

	String getSlotIdDBColumnName();
	String convertSlotIdToDBValue(int slotId);
	Integer convertSlotIdFromDBValue(String slotIdAsString);
	String getNumberPresentationColumnName();
}
