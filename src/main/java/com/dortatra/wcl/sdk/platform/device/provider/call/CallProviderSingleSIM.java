/*
 * Used when calls carry no SIM slot. It names no slot column and returns null for both
 * conversions, while inheriting the number-presentation column.
 */
package com.dortatra.wcl.sdk.platform.device.provider.call;

class CallProviderSingleSIM extends CallProviderBase {
	public CallProviderSingleSIM() {
		super("CallProviderSingleSIM");
	}
	
	@Override
	public String getSlotIdDBColumnName() {
		return null;
	}
	
	@Override
	public String convertSlotIdToDBValue(int slotId) {
		return null;
	}
	
	@Override
	public Integer convertSlotIdFromDBValue(String value) {
		return null;
	}
}
