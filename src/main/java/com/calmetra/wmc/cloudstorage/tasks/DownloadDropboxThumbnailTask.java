package com.calmetra.wmc.cloudstorage.tasks;

import android.net.Uri;
import android.os.AsyncTask;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.cloudstorage.CloudStorageManager;
import com.calmetra.wmc.cloudstorage.listeners.DropboxFileInfoCallback;
import com.calmetra.wmc.cloudstorage.objects.DropboxFileInfo;
import com.calmetra.wmc.emoticons.stickerparser.DownloadException;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.MediaTypeUtils;

/**
 * Class responsible for downloading the content or the thumbnail of Dropbox files and
 * collecting the relevant information about them.
 */
public class DownloadDropboxThumbnailTask extends AsyncTask<Void, Void, Void> {

    /**
     * Logger tag representing this class
     */
    private static final String LOG_TAG = "DownloadDropboxThumbnailTask";

    /**
     * Dropbox file entry containing required information
     * about the file
     */
    private DropboxHelper.FileEntry file;

    /**
     * Callback listener notified with the task results
     */
    private DropboxFileInfoCallback listener;

    /**
     * Constructor containing all necessary information for the task
     *
     * @param file     file basic information
     * @param listener reference to the channel used to notify about task results
     *                 on completion
     */
    public DownloadDropboxThumbnailTask(DropboxHelper.FileEntry file, DropboxFileInfoCallback listener) {
        this.file = file;
        this.listener = listener;
    }

    /**
     * Runs on an AsyncTask worker thread, so onFinish is called from that background thread, not
     * the UI thread.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        DropboxFileInfo dropboxFileInfo = new DropboxFileInfo();
        dropboxFileInfo.setName(file.getName());
        // The cast keeps only the low 32 bits of the long size, so the stored size is exact only
        // up to Integer.MAX_VALUE. The size limit check below uses the uncast value.
        dropboxFileInfo.setSize((int) file.getSize());
        dropboxFileInfo.setFileUrl(file.getLink().toString());

        // Verify that the file is a image or a video before download its content
        boolean mediaImageType = MediaTypeUtils.isImageMediaType(dropboxFileInfo.getName());
        boolean mediaVideoType = MediaTypeUtils.isVideoMediaType(dropboxFileInfo.getName());
        boolean isImage = mediaImageType || mediaVideoType;

        // Only download content for images and video and that are within the max file limit
        if (file.getSize() <= CloudStorageManager.getInstance().getMaxSizeToDownload() && isImage) {
            // The link's whole query is replaced, so any original parameters are dropped and only
            // raw=1 is sent.
            Uri.Builder builder = file.getLink().buildUpon();
            builder.clearQuery();
            builder.appendQueryParameter("raw", "1");

            // Set information to retrieve the image
            String downloadUrl = builder.build().toString();
            // The thumbnail starts as the file URL, so an image previews its own downloaded
            // content. A video replaces it below if a thumbnail can be made.
            dropboxFileInfo.setThumbnailUrl(dropboxFileInfo.getFileUrl());

            // Retrieve image content
            boolean downloaded = false;
            try {
                // A failed download is only logged, and the entry is then not marked local.
                AppUtils.storeFileFromURL(downloadUrl, dropboxFileInfo.getFileUrl(),
                        dropboxFileInfo.getName(), false);
                downloaded = true;
            } catch (DownloadException ex) {
                Logger.debug(LOG_TAG,
                        "Unable to download file: " + downloadUrl + "; message=" + ex.getMessage());
            }

            // If the file is a video, then it is necessary to create the thumbnail
            if (mediaVideoType) {
                // Uses the same URL and name that were passed to storeFileFromURL above.
                FileStorePath path = new FileStorePath(dropboxFileInfo.getFileUrl());
                path.setTempFilename(dropboxFileInfo.getName());

                // Create the thumbnail for video previews
                FileStorePath outputThumbnailPath = AppUtils.createThumbnail(FileStore.fullpath(path),
                        FileTransferManager.getInstance().getFileTransferThumbnailSize(WmcApplication.getContext()));
                // If thumbnail creation returns null, the thumbnail URL stays the video's file
                // URL.
                if (outputThumbnailPath != null) {
                    dropboxFileInfo.setThumbnailUrl(outputThumbnailPath.getPath());
                }
            }

            // The image is local only if it was downloaded
            dropboxFileInfo.setIsLocal(downloaded);
        } else {
            // Non-media files download nothing and keep a null thumbnail URL. Oversized media
            // fetch only the remote thumbnail.
            if (isImage) {
                // Retrieve the image thumbnail content if the original file is not to download
                dropboxFileInfo.setThumbnailUrl(file.getThumbnails().get("640x480").toString());
                // The thumbnail is stored under its own URL, not the file URL.
                try {
                    AppUtils.storeFileFromURL(dropboxFileInfo.getThumbnailUrl(),
                            dropboxFileInfo.getThumbnailUrl(),
                            dropboxFileInfo.getName(),
                            false);
                } catch (DownloadException ex) {
                    Logger.debug(LOG_TAG, "Unable to download thumbnail file: " + dropboxFileInfo.getThumbnailUrl() +
                            "; message=" + ex.getMessage());
                }
            }
            // The image thumbnail (or the document instead) was not
            // locally downloaded
            dropboxFileInfo.setIsLocal(false);
        }

        // Notify the listener about the results of this task
        listener.onFinish(dropboxFileInfo);
        // onFinish has already been called, so onPostExecute receives nothing.
        return null;
    }
}
