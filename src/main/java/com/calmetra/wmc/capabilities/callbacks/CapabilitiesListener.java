package com.calmetra.wmc.capabilities.callbacks;

import com.calmetra.wmc.capabilities.Capabilities;

/**
 * Interface to be implemented in the instances interested in being updated of capabilities data
 * of contacts.
 */
public interface CapabilitiesListener {

	/**
	 * Called when the capabilities for a contact are updated.
	 *
	 * @param capabilities Capabilities related with a contact.
	 */
	void onCapabilitiesUpdate(Capabilities capabilities);
}
