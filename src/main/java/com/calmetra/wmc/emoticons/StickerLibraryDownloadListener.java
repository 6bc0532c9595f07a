package com.calmetra.wmc.emoticons;

/**
 * Listener for when a library download is complete
 */
public interface StickerLibraryDownloadListener {

    /**
     * Called when the download finishes
     *
     * @param libraryId libraryId
     * @param result    download result
     */
    void onSickerLibraryDownloadComplete(String libraryId, boolean result);

    /**
     * Callback that indicates when the library download state changed
     *
     * @param state new state
     */
    void onDownloadStateChange(String id, int state);

    /**
     * Callback that indicates the download progress
     *
     * @param progress progress percentage
     */
    void onDownloadProgress(String id, float progress);
}
