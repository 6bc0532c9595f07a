package com.calmetra.wmc.dialogs.share;

import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dortatra.wcl.MediaType;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.storage.cache.CompatAsyncTask;
import com.calmetra.wmc.utils.MediaTypeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Loader for media items to be shown on the share dialog.
 */
public class ShareMediaLoader {

    private static volatile ShareMediaLoader instance = null;

    private List<ShareMedia> media;

    private boolean loading;

    private OnMediaLoadedListener mediaLoadedListener;

    /**
     * Private constructor for the singleton
     */
    private ShareMediaLoader() {

    }

    /**
     * Retrieve an instance of the object's class
     *
     * @return Instance
     */
    public static ShareMediaLoader getInstance() {

        // Double-checked locking; the volatile field keeps another thread from seeing a partly
        // built instance.
        if (instance == null) {
            //thread safe
            synchronized (ShareMediaLoader.class) {
                if (instance == null) {
                    instance = new ShareMediaLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Trigger the loading of the media
     */
    public void loadMedia() {

        if (!loading) {
            new MediaLoadTask().execute();
        }
    }

    /**
     * Retrieve the list of loaded media
     *
     * @return List of media or null if there isn't one yet
     */
    public List<ShareMedia> getMedia() {

        // Null before the first load finishes and after destroy; an empty list when nothing
        // qualified.
        return media;
    }

    /**
     * Sets the listener notified when the media load completes
     *
     * @param listener Listener
     */
    void setMediaLoadedListener(OnMediaLoadedListener listener) {

        this.mediaLoadedListener = listener;
    }

    /**
     * Destroy the instance and the variables
     */
    public void destroy() {

        media = null;
        mediaLoadedListener = null;
        // After destroy, the next getInstance builds a fresh loader with no media and no listener.
        instance = null;
    }

    interface OnMediaLoadedListener {

        /**
         * Triggered when the media load has finished
         *
         * @param media List of media
         */
        void onMediaLoaded(List<ShareMedia> media);
    }

    /**
     * Async task to load the media
     */
    private class MediaLoadTask extends CompatAsyncTask<Void, Void, List<ShareMedia>> {

        /**
         * Load the 20 latest media items
         *
         * @param params Parameters
         * @return List of media
         */
        @Override
        protected List<ShareMedia> doInBackground(Void... params) {

            List<ShareMedia> media = new ArrayList<>();

            if (PermissionHelper.hasPermission(AppContextHolder.getContext(),
                                               PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
                // Retrieve images first
                final String[] imgColumns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN,
                        MediaStore.Images.Media.MIME_TYPE};

                // The LIMIT clause rides on the sort-order string, so each query returns at most
                // the 20 newest rows. Images and videos together can reach 40 before the final
                // trim.
                final String imageOrderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC LIMIT 20";

                Cursor cameraImagesCursor =
                        AppContextHolder.getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                                                 imgColumns,
                                                                                 null,
                                                                                 null,
                                                                                 imageOrderBy);
                if (null != cameraImagesCursor) {

                    if (cameraImagesCursor.moveToFirst()) {
                        do {

                            // Column indices follow the projection array: 1 is DATA, 3 is
                            // DATE_TAKEN, 4 is MIME_TYPE. Reordering the array breaks these reads.
                            String imgPath = cameraImagesCursor.getString(1);
                            MediaType type = new MediaType(cameraImagesCursor.getString(4));
                            Date date = new Date(cameraImagesCursor.getLong(3));

                            // skip invalid paths
                            if (TextUtils.isEmpty(imgPath) || !MediaTypeUtils.isImageMediaType(imgPath, type)) {
                                continue;
                            }

                            // create object
                            File file = new File(imgPath);

                            // ignore invalid/non-existing media
                            if (!file.exists() || file.length() <= 0) {
                                continue;
                            }

                            // media kind 0: image
                            media.add(new ShareMedia(imgPath, type, date, 0));
                        }
                        while (cameraImagesCursor.moveToNext());

                    }

                    cameraImagesCursor.close();
                }

                // Now retrieve videos
                final String[] videoColumns = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATE_TAKEN,
                        MediaStore.Video.Media.MIME_TYPE};

                final String videoOrderBy = MediaStore.Video.Media.DATE_TAKEN + " DESC LIMIT 20";
                cameraImagesCursor = AppContextHolder.getContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                                                                              videoColumns,
                                                                                              null,
                                                                                              null,
                                                                                              videoOrderBy);
                if (null != cameraImagesCursor) {

                    if (cameraImagesCursor.moveToFirst()) {
                        do {

                            String videoPath = cameraImagesCursor.getString(1);
                            Date date = new Date(cameraImagesCursor.getLong(3));
                            MediaType type = new MediaType(cameraImagesCursor.getString(4));

                            // skip invalid paths
                            if (TextUtils.isEmpty(videoPath) || !MediaTypeUtils.isVideoMediaType(videoPath, type)) {
                                continue;
                            }

                            // create object
                            File file = new File(videoPath);

                            // ignore invalid/non-existing media
                            if (!file.exists() || file.length() <= 0) {
                                // also scan non-existing file
                                StorageManager.getInstance().scanFile(videoPath);
                                continue;
                            }

                            // media kind 1: video
                            ShareMedia shareMedia =
                                    new ShareMedia(videoPath, type, date, 1);

                            //flag to check if added to the list below
                            boolean wasAdded = false;

                            // Insert the video in the right order -> Latest first
                            for (int i = 0; i < media.size(); i++) {

                                // exit if limit was achieved
                                if (i == 20) {
                                    // stop looking, item won't fit on shortcut
                                    wasAdded = true;
                                    // Reaching index 20 means twenty newer entries already precede
                                    // it, so the video is dropped because it could not make the
                                    // final 20.
                                    break;
                                }

                                // if the video is newer than the current item, insert in position
                                if (media.get(i).date.before(shareMedia.date)) {
                                    // Images arrive newest first, and each video goes before the
                                    // first strictly older entry, so the list stays newest first
                                    // and an equal date keeps the earlier entry ahead. Example:
                                    // with dates 9, 7, 4, a video dated 7 lands at index 2.
                                    media.add(i, shareMedia);
                                    wasAdded = true;
                                    break;
                                }
                            }

                            // if no position was found, it means it's the oldest - add at the end of list
                            if (!wasAdded) {
                                media.add(shareMedia);
                            }

                        }
                        while (cameraImagesCursor.moveToNext());

                    }

                    cameraImagesCursor.close();
                }

                // Keeps the 20 newest. Without storage permission the result is an empty list
                // rather than null.
                if (media.size() > 20) {
                    media = media.subList(0, 20);
                }
            }

            return media;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread; a task started while another is loading cancels
            // itself instead of loading twice.
            if (loading) {
                cancel(true);
            } else {
                loading = true;
            }
        }

        @Override
        protected void onPostExecute(List<ShareMedia> media) {

            ShareMediaLoader.this.media = media;

            // triggers the callback
            if (mediaLoadedListener != null) {
                mediaLoadedListener.onMediaLoaded(ShareMediaLoader.this.media);
            }

            // Cleared only after the listener runs, so a loadMedia call made from inside the
            // callback is ignored.
            loading = false;
        }
    }
}
