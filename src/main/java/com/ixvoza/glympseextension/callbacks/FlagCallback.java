package com.ixvoza.glympseextension.callbacks;

/**
 * This is used as callback interface.
 */
public interface FlagCallback {

    /**
     * Triggers when flag has been changed
     *
     * @param flag current flag state
     */
    void onFlagChanged(boolean flag);
}
