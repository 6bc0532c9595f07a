/*
 * Translates between SIM slots and subscription ids, and reports the default voice slot and
 * whether a slot prompt is enabled.
 */
package com.dortatra.wcl.sdk.platform.device;

public interface ISubscriptionManager {

	public static final int INVALID_SUBSCRIPTION_ID = -1;
	public static final int INVALID_SLOT_ID = -1;
	/**
	 * Kept distinct from -1 so that a slot left to a user prompt can be told apart from an invalid
	 * slot.
	 */
	public static final int USER_PROMPTED_SLOT_ID = -2;

	int getSubscriptionId(int slotId);
	int getSlotId(int subId);
	int getDefaultVoiceSlotId();
	boolean isVoicePromptEnabled();
}
