package com.calmetra.wmc.emoticons;

/**
 * Listener for when downloads from the sticker libraries ended
 */
public interface StickerLibrariesDownloadListener {

    /**
     * Called when all downloads from the sticker libraries ended
     *
     * @param result download result
     */
    void onStickerLibrariesDownloadComplete(boolean result);

    /**
     * Callback that indicates when the download state changed
     *
     * @param state new state
     */
    void onDownloadStateChange(int state);
}
