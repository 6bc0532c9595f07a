package com.calmetra.wmc.webaccess.callbacks2;

/**
 * Single-method callback, so it can be supplied as a lambda.
 */
public interface EnabledChangeListener {
    /**
     * Called when the enabled status has changed.
     *
     * @param enabled the new state.
     */
    void onEnabledChange(boolean enabled);
}
