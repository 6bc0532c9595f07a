package com.ixvoza.lib.sec.network;

import com.ixvoza.lib.sec.utils.LogUtils;

/**
 * This exception represents errors from the secprotocol.
 * 
 */
public final class SecProtocolException extends Exception {

    /**
     * Serial ID for this exception.
     */
    private static final long serialVersionUID = -2513718499932818319L;

    /**
     * Possible actions to perform by the logic. These actions have to be performed asynchronously.
     */
    public enum Action {
        /**
         * Internet is completely down
         */
        WAIT_FOR_INTERNET,
        /**
         * Internet is currently through mobile connection.
         */
        WAIT_FOR_MOBILE_INTERNET,
        /**
         * Wait for x time to proceed.
         */
        WAIT,
        /**
         * Reset the token and configuration
         */
        RESET,
        /**
         * Sleep for sometime
         * */
        SLEEP, RESET_APIX_TOKEN
    }

    /**
     * Action to take as decided by the Protocol in case of invalid status code
     */
    private Action mAction;

    /**
     * Duration for certain action to take place as decided by the protocol in case of invalid status code
     */
    private Long mDuration;

    /**
     * It would be nice to tell the calling party what is wrong so maintaining a description
     */
    private String mDescription;

    /**
     * Constructor
     * 
     * @param action The action to take.
     * @param duration The duration for the action, or null.
     * @param description The description of the error.
     */
    public SecProtocolException(Action action, Long duration, String description) {
        // The description is logged as soon as the exception is built, even if the caller later
        // ignores the exception.
        LogUtils.i(description);
        this.mAction = action;
        // The duration is null when no wait time is given; SecProtocol passes null for
        // WAIT_FOR_INTERNET, RESET and RESET_APIX_TOKEN.
        this.mDuration = duration;
        this.mDescription = description;
    }

    public Action getAction() {
        return mAction;
    }

    /**
     * May return null, so unboxing the result without a check throws NullPointerException.
     */
    public Long getDuration() {
        return mDuration;
    }

    public String getDescription() {
        return mDescription;
    }
}
