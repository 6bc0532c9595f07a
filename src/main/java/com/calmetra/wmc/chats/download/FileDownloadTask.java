/*
 * Downloads each given file-store path whose file is not yet stored, while a persistent progress
 * dialog is shown. Then it notifies a listener. onPreExecute opens the dialog under a fixed id,
 * doInBackground fetches missing files one by one, and onPostExecute dismisses the dialog by that
 * same id before calling the listener. The id strings must stay identical for the dismiss to find
 * the dialog.
 */
package com.calmetra.wmc.chats.download;

import android.os.AsyncTask;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.R;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.utils.AppUtils;

public class FileDownloadTask extends AsyncTask<FileStorePath, Void, Void> {

    private static final String TAG = "HttpDownloadTask";

    public interface DownloadListener {
        void onDownloadFinished();
    }

    private DownloadListener listener;

    public FileDownloadTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        DialogConfig.Builder dialogBuilder = new DialogConfig.Builder(0, 2);
        DialogManager.createDialog(dialogBuilder.dialogId("File transfer in progress").title(AppContextHolder.getContext().getString(R.string.chat_file_transfer_processing_image)).viewType(5).persistent(true).build());
    }

    @Override
    protected Void doInBackground(FileStorePath ... fileStorePaths) {
        // A null or empty argument does no work, but onPostExecute still dismisses the dialog and
        // calls the listener.
        if (fileStorePaths != null && fileStorePaths.length != 0) {
            Logger.debug(TAG, "Downloading...");
            for (FileStorePath fileStorePath : fileStorePaths) {
                // Files that already exist are skipped, so running again only fetches the ones
                // still missing.
                if (!FileStore.exists(fileStorePath)) {
                    Logger.debug(TAG, "Downloading url = " + fileStorePath.getPath());
                    try {
                        AppUtils.storeFileFromURL(fileStorePath.getPath(), FileStore.fullpath(fileStorePath), null, true);
                    } catch (Exception e) {
                        Logger.error(TAG, "Error downloading url = " + fileStorePath.getPath(), e);
                    }
                }
            }

        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        Logger.debug(TAG, "Download Finished");
        DialogManager.dismissDialog("File transfer in progress");
        // The listener may be null, in which case finishing only closes the dialog.
        if (listener != null) {
            listener.onDownloadFinished();
        }
    }
}
