package com.calmetra.wmc.storage;

import android.net.Uri;

/**
 * Both fields are set only by the constructor and have no setters, so a result never changes after
 * creation.
 */
public class VideoResult {
    private VideoResultStatus mReturnStatus;
    private Uri mVideoPath;

    /**
     * Class constructor
     * @param status The return status.
     * @param path   The video path.
     */
    public VideoResult(VideoResultStatus status, Uri path) {
        mReturnStatus = status;
        mVideoPath = path;
    }

    /**
     * Gets the video path uri.
     * @return The video path uri.
     */
    public Uri getVideoPath() {
        return mVideoPath;
    }

    /**
     * Gets the return status for the video path.
     * @return The return status for the video path.
     */
    public VideoResultStatus getReturnStatus() {
        return mReturnStatus;
    }

    /**
     * Missing storage is kept apart from RESULT_ERROR so callers can tell an absent card from
     * other failures.
     */
    public enum VideoResultStatus {
        /** Video path was correctly retrieved. */
        RESULT_OK,
        /** Video could not be saved because there was no external storage. */
        RESULT_MISSING_STORAGE,
        /** Video could not be saved because an error occurred. */
        RESULT_ERROR
    }
}
