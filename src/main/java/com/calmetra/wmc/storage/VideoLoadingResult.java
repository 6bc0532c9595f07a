package com.calmetra.wmc.storage;

import android.net.Uri;

/**
 * The object that will hold the {@link VideoLoadingTask} results.
 *
 * @see VideoLoadingTask
 *
 */
public class VideoLoadingResult {
    // 0 on success, 1 when the destination folder is unavailable, 2 on any other error
    private int status;
    private Uri videoUri;

    public VideoLoadingResult(int status, Uri videoUri) {
        this.status = status;
        this.videoUri = videoUri;
    }

    /**
     * Returns a file Uri for the copy in the sent folder on status 0, otherwise null.
     */
    public Uri getVideoPath() {
        return videoUri;
    }

    public int getReturnStatus() {
        return status;
    }
}
