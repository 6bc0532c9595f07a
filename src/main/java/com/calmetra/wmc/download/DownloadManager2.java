/*
 * Runs file downloads one at a time through a single app-wide instance. download() queues a URL
 * with its destination, and processNextDownload() hands one queued entry to DownloadService from a
 * background thread. DownloadService calls downloadFinished() when that attempt ends, which drops
 * the URL, notifies the listeners and starts the next entry. The downloading flag and the pending
 * map are the shared state, guarded by both the instance lock and the class lock.
 */
package com.calmetra.wmc.download;

import android.os.Process;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.AppContextHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DownloadManager2 {

    private static final DownloadManager2 instance = new DownloadManager2();
    /**
     * True from the moment an entry is handed off until downloadFinished() runs, so at most one
     * download is in flight.
     */
    private boolean downloading;
    /**
     * Maps URL to destination and is null rather than empty; an entry stays here while it
     * downloads, so a repeated request for it is ignored.
     */
    private Map<String, String> pendingDownloads = null;
    private ArrayList<DownloadListener> downloadListeners = null;

    public static DownloadManager2 getInstance() {
        return instance;
    }

    private DownloadManager2() {
    }

    public synchronized void download(String url, String destination) {
        synchronized (DownloadManager2.class) {
            // A URL that is already queued or downloading is skipped, so a second call with
            // another destination keeps the first destination.
            if (pendingDownloads == null || !pendingDownloads.containsKey(url)) {
                Logger.debug("DownloadManager", "add download | url = " + url);

                if (pendingDownloads == null)
                    pendingDownloads = new HashMap<>();

                pendingDownloads.put(url, destination);
                processNextDownload();
            }
        }
    }

    private synchronized void processNextDownload() {
        synchronized (DownloadManager2.class) {
            if (!downloading && pendingDownloads != null && pendingDownloads.size() > 0) {
                downloading = true;

                Set<Map.Entry<String, String>> files = pendingDownloads.entrySet();
                // HashMap iteration order, not request order, decides which download goes next.
                Map.Entry<String, String> entry = files.iterator().next();
                final String url = entry.getKey();
                final String destination = entry.getValue();
                Logger.debug("DownloadManager", "processNextDownload | url = " + url + " | destination = " + destination);
                // The hand-off runs on a new thread, so the caller never waits for the service to
                // be enqueued.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        DownloadService.startDownload(AppContextHolder.getContext(), url, destination);
                    }
                }).start();
            }
        }
    }

    public synchronized void downloadFinished(String url) {
        synchronized (DownloadManager2.class) {
            Logger.debug("DownloadManager", "Download finished | url = " + url);
            // Cleared even if the URL is not pending, so the queue can move on.
            downloading = false;
            if (pendingDownloads != null) {
                pendingDownloads.remove(url);
                if (pendingDownloads.size() == 0)
                    pendingDownloads = null;
            }
            // Listeners fire after every attempt, whether it succeeded or failed, and are not told
            // which URL ended.
            notifyDownloadComplete();
            processNextDownload();
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    private void notifyDownloadComplete() {
        if (downloadListeners != null) {
            // Iterate over a copy so listeners may unregister themselves while being notified
            @SuppressWarnings("unchecked")
            ArrayList<DownloadListener> listeners = (ArrayList<DownloadListener>) downloadListeners.clone();
            for (int i = 0, l = listeners.size(); i < l; i++) {
                listeners.get(i).onDownloadComplete();
            }
        }
    }

    public synchronized void addDownloadListener(DownloadListener downloadListener) {
        if (downloadListeners == null)
            downloadListeners = new ArrayList<>();

        // Duplicates are kept, so a listener added twice is notified twice.
        downloadListeners.add(downloadListener);
    }

    public synchronized void removeDownloadListener(DownloadListener downloadListener) {
        if (downloadListeners != null) {
            downloadListeners.remove(downloadListener);
            // The list is nulled when it empties, like the pending map.
            if (downloadListeners.size() == 0)
                downloadListeners = null;
        }
    }
}
