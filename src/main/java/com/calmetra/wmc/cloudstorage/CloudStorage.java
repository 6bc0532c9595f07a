package com.calmetra.wmc.cloudstorage;

import android.content.Context;

import com.calmetra.wmc.cloudstorage.objects.DropboxFileInfo;

/**
 * Interface that should be implemented when creating a new Cloud Storage implementation.
 */
public interface CloudStorage
{
    /**
     * Returns the Dropbox App Key.
     */
    String getDropboxAppKey();

    /**
     * Returns the message to be sent.
     */
    String getMessageToSend(Context context, DropboxFileInfo file);

    /**
     * Checks if the chooser is available or not.
     */
    boolean isDropboxChooserAvailable(Context context);

    /**
     * Checks if the file can be sent using MMS.
     */
    boolean canBeSentByMMS(DropboxFileInfo file, String profile);

    /**
     * Gets the maximum size of the file that will be accepted.
     * @return Maximum value in bytes.
     */
    int getMaxSizeToDownload();
}
