package com.calmetra.wmc.webaccess.callbacks;

import org.json.JSONObject;

/**
 * Generic callback with an unknown body.
 */
public interface RequestCallback
{
    /**
     * Called on request success.
     *
     * @param json body response.
     */
    void onResult(JSONObject json);

    /**
     * Called on request failure.
     *
     * @param code    error code.
     * @param message error message.
     */
    void onError(int code, String message);
}
