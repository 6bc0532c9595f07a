package com.calmetra.wmc.capabilities;

/**
 * The no-argument form reports registration or storage changes. The other form carries new
 * capabilities for one number.
 */
public interface CapabilitiesListener {

    /**
     * Callback to notify that capabilities has been updated
     */
    void refreshedCapabilities();

    /**
     * Callback to notify that capabilities has been updated
     *
     * @param capabilities Capabilities obtained
     */
    void refreshedCapabilities(Capabilities capabilities);
}
