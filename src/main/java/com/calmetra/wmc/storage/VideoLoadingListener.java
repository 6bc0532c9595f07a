/*
 * Callbacks reporting when video loading starts and its result.
 */
package com.calmetra.wmc.storage;

public interface VideoLoadingListener {
    void onVideoLoadingStarted();
    void onVideoLoadingFinished(VideoLoadingResult result);
}
