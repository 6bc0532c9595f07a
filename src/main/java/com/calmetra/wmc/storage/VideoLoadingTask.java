/*
 * Copies a video chosen through an intent into the sent photos and videos folder on a background
 * thread, then reports a status and the copy's file URI to a listener. The listener hears of the
 * start in onPreExecute and gets the result in onPostExecute. In between, doInBackground looks up
 * the intent's URI in the media store, or treats the URI path as a plain file when the query
 * returns no cursor. After a copy, the source is removed from the gallery and the copy is sent to
 * the media scanner. Status 0 means success, 1 means no destination folder and 2 covers every
 * other failure.
 */
package com.calmetra.wmc.storage;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.MediaTypeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The class that performs a video loading task in
 * background via a {@link AsyncTask}.
 *
 */
public class VideoLoadingTask extends AsyncTask<VideoLoadingParams, Void, VideoLoadingResult> {

    private static final String TAG = "VideoLoadingTask";

    /**
     * The listener that will receive callbacks during and at the end
     * of the video loading task.
     */
    private VideoLoadingListener callback;

    /**
     * Constructor
     *
     * @param callback The callback object that will respond to the callbacks
     *                 when the video is being loaded, and when it is done.
     */
    public VideoLoadingTask(VideoLoadingListener callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        // A null callback still lets the copy run; nothing is then reported.
        if (callback != null) {
            callback.onVideoLoadingStarted();
        }
    }

    @Override
    protected VideoLoadingResult doInBackground(VideoLoadingParams... params) {
        // Only the first params element is read; getVideoPath passes exactly one.
        VideoLoadingParams prms = params[0];

        Intent data = prms.intent;
        Context context = prms.context;
        String mPhotosVideosSentDirPath = prms.photosVideosSentDirPath;

        // A null intent and an intent without data both give a null URI and end with status 2.
        Uri contentUri = (data == null) ? null : data.getData();

        VideoLoadingResult result;

        if (contentUri == null) {
            Logger.error(TAG, "data == null or contentUri == null");
            result = new VideoLoadingResult(2, null);

        } else {
            String[] fileMetaDataProjection = {MediaStore.Video.VideoColumns.DATA};
            // The projection asks only for the DATA column, the on-disk path that later becomes
            // uriPath.
            Cursor cursor = context.getContentResolver().query(contentUri, fileMetaDataProjection, null, null, null);

            String uriPath;
            String fileName;
            File saveToFile;

            if (cursor == null) {
                String contentUriFilePath;
                // no media store entry, fall back to reading the uri as a plain file path
                File file = new File(contentUri.getPath());
                if (file.exists() && file.canRead()) {
                    contentUriFilePath = file.getAbsolutePath();
                    fileName = getVideoFileName(contentUriFilePath);
                    // The folder path and the generated name are joined directly, so the folder
                    // path has to end with a separator.
                    saveToFile = new File(mPhotosVideosSentDirPath + fileName);

                    AppUtils.copyFile(file.getAbsolutePath(), saveToFile.getAbsolutePath());

                    // The copy counts as good only when it exists and has the same byte length as
                    // the source.
                    if (saveToFile.exists() && saveToFile.length() == file.length()) {
                        // The original leaves the gallery and the copy is announced to the
                        // scanner, so the gallery lists the copy instead of the source.
                        StorageManager.getInstance().removeFile(context, file.getAbsolutePath());
                        StorageManager.getInstance().scanFile(saveToFile.getAbsolutePath());

                        result = new VideoLoadingResult(0, Uri.fromFile(saveToFile));
                    } else {
                        Logger.error(TAG, "copy to sent folder failed");
                        result = new VideoLoadingResult(2, null);
                    }

                } else {
                    // This branch is reached when there is no cursor and the URI path is not a
                    // readable file either.
                    Logger.error(TAG, "cursor == null");
                    result = new VideoLoadingResult(2, null);
                }

            } else {
                int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA);
                // The result of moveToFirst is ignored; the getCount check below decides whether a
                // row exists.
                cursor.moveToFirst();

                uriPath = null;

                if (cursor.getCount() == 0) {
                    Logger.error(TAG, "cursor.getCount() == 0");
                    result = new VideoLoadingResult(2, null);

                } else {
                    uriPath = cursor.getString(dataColumn);
                    fileName = getVideoFileName(uriPath);
                    if (mPhotosVideosSentDirPath == null) {
                        Logger.error(TAG, "mPhotosVideosSentDirPath == null");
                        // This is the only place that produces status 1.
                        result = new VideoLoadingResult(1, null);

                    } else {
                        try {
                            saveToFile = new File(mPhotosVideosSentDirPath + fileName);

                            // The bytes come from the intent URI through the resolver. The DATA
                            // path only supplies the extension and names the gallery entry to
                            // remove.
                            AssetFileDescriptor videoAsset = context.getContentResolver().openAssetFileDescriptor(data.getData(), "r");

                            if (videoAsset != null) {
                                FileInputStream fis = videoAsset.createInputStream();
                                try {
                                    FileOutputStream fos = new FileOutputStream(saveToFile);
                                    try {
                                        int bufferSize = 1024;
                                        byte[] buffer = new byte[bufferSize];
                                        int len = 0;

                                        // Copying stops when read returns 0 or -1, in 1024-byte
                                        // chunks.
                                        while ((len = fis.read(buffer)) > 0) {
                                            fos.write(buffer, 0, len);
                                        }
                                    } finally {
                                        // The nested finally blocks close the output and then the
                                        // input, even when a read or write throws.
                                        fos.close();
                                    }
                                } finally {
                                    fis.close();
                                }

                                StorageManager.getInstance().removeFile(context, uriPath);
                                StorageManager.getInstance().scanFile(saveToFile.getAbsolutePath());

                                result = new VideoLoadingResult(0, Uri.fromFile(saveToFile));
                            } else {
                                Logger.error(TAG, "videoAsset == null");
                                result = new VideoLoadingResult(2, null);
                            }

                        } catch (IOException e) {
                            Logger.error(TAG, "Error reading video file. " + e.getMessage());
                            result = new VideoLoadingResult(2, null);
                        }
                    }
                }
                // The cursor is closed after every outcome of this branch that returns normally,
                // including the empty cursor and status 1.
                cursor.close();
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(VideoLoadingResult result) {
        if (callback != null) {
            Logger.debug(TAG, "notify callback");
            // This runs on the UI thread, and result is never null because every branch of
            // doInBackground assigns one.
            callback.onVideoLoadingFinished(result);
        }
    }

    private String getVideoFileName(String fullPath) {
        String fileExt = MediaTypeUtils.getFileExtensionFromUrl(fullPath);
        if (fileExt == null || fileExt.trim().length() == 0) {
            // A missing or blank extension falls back to "mp4". The name then comes from
            // getNewVideoFilename, so the source file's own name is never reused.
            fileExt = "mp4";
        }

        return AppUtils.getNewVideoFilename(fileExt);
    }

}
