package com.calmetra.wmc.plugin;

/**
 * Plugins info download callback interface
 *
 */

public interface IOnPluginsInfoDownload {

    /**
     * Called when the state of the plugins info download changes.
     *
     * @param state The download state
     */
    void onDownloadStateChange(PluginsInfoManager.DOWNLOAD_STATE state);

    /**
     * Called when the plugins info download is complete. The parameter represents whether the
     * download succeeded or not.
     *
     * @param success TRUE if suceeded, FALSE otherwise.
     */
    void onPluginsInfoDownloadComplete(boolean success);
}
