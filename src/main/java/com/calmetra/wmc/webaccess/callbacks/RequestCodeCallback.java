package com.calmetra.wmc.webaccess.callbacks;

/**
 * Generic callback sent after requesting a code.
 */
public interface RequestCodeCallback
{
    /**
     * Called on request response.
     *
     * @param isValid true if the found code is valid.
     * @param code    the found code.
     */
    void onResult(boolean isValid, String code);
}
