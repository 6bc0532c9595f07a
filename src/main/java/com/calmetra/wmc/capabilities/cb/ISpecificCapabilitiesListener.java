package com.calmetra.wmc.capabilities.cb;

import com.calmetra.wmc.capabilities.callbacks.CapabilitiesUpdateListener;

/**
 * Listens to the capabilities of one contact; handed to CapabilitiesManager's fetch and retrieve
 * calls, which answer through onCapabilitiesUpdate.
 */
public interface ISpecificCapabilitiesListener extends CapabilitiesUpdateListener {
}
