/*
 * Callback that DownloadManager2 calls after each download attempt ends.
 */
package com.calmetra.wmc.download;

public interface DownloadListener {
    void onDownloadComplete();
}
