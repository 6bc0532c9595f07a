package com.ixvoza.glympseextension.callbacks;

/**
 * This is used as callback interface.
 */
public interface ResultCallback2 {

    /**
     * Triggers when the work has been done successfully
     */
    void onSuccess();

    /**
     * Publish fail error
     *
     * @param errorCode error code
     */
    void onFailure(int errorCode);
}
