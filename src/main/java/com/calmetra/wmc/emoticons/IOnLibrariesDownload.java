/*
 * Callback that reports whether all sticker library downloads succeeded, and each download state
 * change.
 */
package com.calmetra.wmc.emoticons;

public interface IOnLibrariesDownload {

    void onStickerLibrariesDownloadComplete(boolean allSuccesful);
    void onDownloadStateChange(StickersManager.DOWNLOAD_STATE state);

}
