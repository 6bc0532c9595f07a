/*
 * Accepts, through COMLib, the file transfer whose id arrives in the broadcast's FILE_TRANSFER_ID
 * extra.
 */
package com.calmetra.wmc.filetransfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;

/**
 * Accepts the file transfer whose id is carried by the received broadcast.
 *
 */
public class FileTransferDownloadBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "FileTransferDownloadBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Broadcasts that arrive before COMLib setup has finished are logged and dropped, not
        // queued.
        if (!COMLibImpl.isCOMLibSetupCompleted()) {
            Logger.warn(TAG, "COMLib setup not completed");
            return;
        }

        if (intent != null) {
            // A value of -1 means the extra was absent, and nothing is accepted; a null callback
            // is passed.
            int msgId = intent.getIntExtra("com.ixvoza.messaging.intent.extra.FILE_TRANSFER_ID", -1);
            if (msgId != -1) {
                COMLibApp.comLibInstance().apis().fileTransfer().acceptFileTransfer(msgId, null);
            }
        }
    }
}
