package com.calmetra.wmc.emoticons;

/**
 * Listener for when a library download is complete
 */
public interface StickerExistenceListener {

    /**
     * Called when the existence check finishes
     *
     * @param exists sticker exists
     */
    void exists(boolean exists);

    /**
     * Called when the download finishes
     *
     * @param result download result
     */
    void onDownloadComplete(boolean result);
}
