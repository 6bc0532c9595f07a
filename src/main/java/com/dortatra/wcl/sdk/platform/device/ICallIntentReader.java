package com.dortatra.wcl.sdk.platform.device;

import android.content.Intent;

/**
 * Reads the SIM slot a cellular call intent belongs to.
 */
public interface ICallIntentReader {

	/**
	 * @return the slot id, or null when the intent doesn't say
	 */
	Integer getSlotIdFromIntent(Intent intent);
}
