/*
 * Callback that reports elapsed time as progress and separately signals completion.
 */
package com.ixvoza.glympseextension.callbacks;

public interface ProgressCallback {

    void onProgressChanged(int elapsedTime);

    void onFinished();
}
