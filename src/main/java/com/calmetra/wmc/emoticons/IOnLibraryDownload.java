package com.calmetra.wmc.emoticons;

/**
 * Per-library download callbacks, each keyed by library id.
 */
public interface IOnLibraryDownload {

    /**
     * Download successful?
     *
     * @param isDirectoryReady true if download was accomplished and unzip was successful. False otherwise.
     */
    void onSickerLibraryDownloadComplete(String libraryId, boolean isDirectoryReady);

    /**
     * Callback to be executed every time there is any progress.
     *
     * @param libraryId
     * @param percentage the download progress.
     */
    void onDownloadProgress(String libraryId, float percentage);

    /**
     * Callback to be executed every time there is a download state change.
     * @param libraryId
     *
     * @param state
     */
    void onDownloadStateChange(String libraryId, StickersManager.DOWNLOAD_STATE state);

}
