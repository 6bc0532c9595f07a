/*
 * Merges the upload and download listener interfaces with one extra callback that reports a call
 * composer file's transfer state and direction.
 */
package com.ixvoza.callplus.utils.transfer.listeners;

import com.ixvoza.callplus.utils.FileTransferUtils;
import com.ixvoza.callplus.utils.transfer.TransferInfo;

/**
 * Listens to call composer files transfers start/update/end events
 */
public interface CallComposerListener extends FileTransferUtils.OnFileUploadListener, FileTransferUtils.OnDownloadListener {

    void onCallComposerTransferStateChanged(String filePath, TransferInfo.TransferState transferState, boolean isOutgoing);
}
