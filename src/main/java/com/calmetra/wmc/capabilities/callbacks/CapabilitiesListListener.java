package com.calmetra.wmc.capabilities.callbacks;

import com.calmetra.wmc.capabilities.Capabilities;

import java.util.List;

/**
 * Interface to be implemented in the instances interested in being updated of capabilities data
 * of contacts.
 * <p/>
 * This interface extends from {@link CapabilitiesListener} and also notifies the implementers
 * of an updated set of contacts capabilities.
 */
public interface CapabilitiesListListener extends CapabilitiesListener {

	/**
	 * Called when the capabilities for a set of contacts are updated.
	 *
	 * @param capabilities List of capabilities related with a set of contacts.
	 */
	void onCapabilitiesListUpdate(List<Capabilities> capabilities);
}
