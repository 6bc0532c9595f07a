/*
 * Runs each queued download as background work. startDownload() packs the URL and destination into
 * an intent, onHandleWork() unpacks it, and downloadFile() fetches the URL into a temp file,
 * copies that file to the destination and deletes it. Whatever the outcome, it reports back to
 * DownloadManager2 so the next queued download can start.
 */
package com.calmetra.wmc.download;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.AppUtils;

import java.io.File;

public class DownloadService extends JobIntentService {

    private static final String ACTION_DOWNLOAD = "com.ixvoza.messagingdownload.action.DOWNLOAD";
    private static final String EXTRA_URL = "com.ixvoza.messagingdownload.extra.URL";
    private static final String EXTRA_DESTINATION = "com.ixvoza.messagingdownload.extra.DESTINATION";

    public static void startDownload(Context context, String url, String destination) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_DESTINATION, destination);
        // Every download uses the same job id, as JobIntentService requires for work sent to one
        // service class.
        enqueueWork(context, DownloadService.class, 100, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_DOWNLOAD.equals(action)) {
                String url = intent.getStringExtra(EXTRA_URL);
                String destination = intent.getStringExtra(EXTRA_DESTINATION);
                downloadFile(url, destination);
            }
        }
    }

    private void downloadFile(String url, String destination) {
        try {
            Logger.debug("DownloadService", "starting download | url = " + url);
            String localPath = getTempFilePath();
            // The data lands first at one fixed temp path; the manager starts only one download at
            // a time, so each reuse of that name follows the previous download's end.
            AppUtils.storeFileFromURL(url, localPath, null, true);
            File file = new File(localPath);
            boolean copy = AppUtils.copyFile(localPath, destination);
            if (copy) {
                boolean deleted = file.delete();
                if (!deleted)
                    Logger.error("DownloadService", "Delete file failed");
            } else {
                Logger.error("DownloadService", "Copy file failed");
            }
        } catch (Exception e) {
            Logger.error("DownloadService", "download failed", e);
        }
        // This sits outside the try so the manager is told even after an exception; without it,
        // the manager's downloading flag would stay set and the queue would stall.
        DownloadManager2.getInstance().downloadFinished(url);
    }

    private String getTempFilePath() {
        String baseTempPath = StorageManager.getInstance().getTemporaryFilesPath();
        // For example, a base path of tmp becomes tmp/temp_download_file.temp.
        if (!baseTempPath.endsWith(File.separator))
            baseTempPath += File.separator;
        return baseTempPath + "temp_download_file.temp";
    }
}
