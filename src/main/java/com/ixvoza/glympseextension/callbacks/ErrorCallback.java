/*
 * Callback with two outcomes: a failure with an integer code, or a cancellation.
 */
package com.ixvoza.glympseextension.callbacks;

public interface ErrorCallback {

    void onError(int errorCode);

    void onCancel();
}
