package com.calmetra.wmc.incall;

/**
 * The state listener for the call.
 *
 */
public interface CallStateListener {

    /**
     * Called when the state of the call changes.
     *
     * @param inCall Flag indicating if the call is ongoing.
     */
    void onCallStateChanged(boolean inCall);
}
