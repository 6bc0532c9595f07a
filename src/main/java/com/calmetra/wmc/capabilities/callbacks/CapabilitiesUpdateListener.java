package com.calmetra.wmc.capabilities.callbacks;

/**
 * Interface to be implemented in the instances interested in being updated of capabilities data
 * of contacts.
 * <p/>
 * This interface extends from {@link CapabilitiesListener} without adding any callback.
 */
public interface CapabilitiesUpdateListener extends CapabilitiesListener {
}
