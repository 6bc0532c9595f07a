package com.calmetra.wmc.cloudstorage.listeners;

import com.calmetra.wmc.cloudstorage.objects.DropboxFileInfo;

/**
 * Interface used to notify when the DropboxFileInfo object is ready to be used
 */
public interface DropboxFileInfoCallback {

    /**
     * Bridge to a listener, when the task is finished
     *
     * @param info representation of the task results
     */
    void onFinish(DropboxFileInfo info);

}
