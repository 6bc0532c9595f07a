package com.calmetra.wmc.storage.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.MediaTypeUtils;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * This class wraps up completing some arbitrary long-running work when loading a Bitmap to an
 * ImageView. It handles things like using a memory and disk cache, running the work in a background
 * thread and setting a placeholder image.
 *
 */
public abstract class ImageWorker {

    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String TAG = "ImageWorker";
    /**
     * Length of the cross-fade in milliseconds, as passed to TransitionDrawable.startTransition.
     * The fade runs only when mFadeInBitmap is true.
     */
    private static final int FADE_IN_TIME = 500;

    // Kinds of media loaded by this worker
    private static final int TYPE_LOCAL_IMAGE = 0;
    private static final int TYPE_LOCATION_IMAGE = 1;
    private static final int TYPE_MMS_IMAGE = 2;
    private static final int TYPE_VCARD_AVATAR_IMAGE = 3;
    private static final int TYPE_LOCAL_VIDEO = 4;

    // Preview kinds passed to AppUtils.getFileTransferPreviewSize
    private static final int PREVIEW_IMAGE = 0;
    private static final int PREVIEW_VIDEO = 1;
    private static final int PREVIEW_LOCATION = 4;

    private CacheUtils mImageCache;
    /**
     * Placeholder bitmaps stay null until the matching setLoading*Image call decodes them.
     * closeCacheInternal recycles them and resets them to null.
     */
    private Bitmap loadingLocalBitmap, loadingLocationBitmap, loadingVCardBitmap, loadingFileBitmap;
    private boolean mFadeInBitmap = true;
    /**
     * While true, tasks skip the disk cache and processBitmap, and onPostExecute discards any
     * result.
     */
    private boolean mExitTasksEarly = false;
    /**
     * Guarded by mPauseWorkLock. BitmapWorkerTask.doInBackground blocks while this is true.
     */
    private boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();
    private Context context;

    protected Resources mResources;

    protected ImageWorker(Context context) {
        this.context = context;
        mResources = context.getResources();
    }

    /**
     * Load an image specified by the path parameter into an ImageView (override {@link
     * ImageWorker#processBitmap(String, int, byte[], boolean)} to define the processing logic). A memory and disk
     * cache will be used if an {@link CacheUtils} has been added using {@link
     * ImageWorker#addImageCache(android.support.v4.app.FragmentManager, com.calmetra.wmc.storage.cache.CacheUtils.DiskCacheConfig)}. If the
     * image is found in the memory cache, it is set immediately, otherwise a {@link
     * CompatAsyncTask} will be created to asynchronously load the bitmap.
     */
    public void loadLocalImage(String path, ImageView imageView, RelativeLayout layoutContainer, View.OnClickListener clickListener,
                               View.OnLongClickListener longClickListener, boolean isGroup) {
        loadImage(TYPE_LOCAL_IMAGE, path, imageView, layoutContainer, null, clickListener, longClickListener, isGroup);
    }

    public void loadLocalImage(String path, ImageView imageView, RelativeLayout layoutContainer, View.OnClickListener clickListener,
                               View.OnLongClickListener longClickListener) {
        loadImage(TYPE_LOCAL_IMAGE, path, imageView, layoutContainer, null, clickListener, longClickListener, true);
    }

    /**
     * Load an image specified by the path parameter into an ImageView (override {@link
     * ImageWorker#processBitmap(String, int, byte[], boolean)} to define the processing logic). A memory and disk
     * cache will be used if an {@link CacheUtils} has been added using {@link
     * ImageWorker#addImageCache(android.support.v4.app.FragmentManager, com.calmetra.wmc.storage.cache.CacheUtils.DiskCacheConfig)}. If the
     * image is found in the memory cache, it is set immediately, otherwise a {@link
     * CompatAsyncTask} will be created to asynchronously load the bitmap.
     */
    public void loadLocalVideo(String path, ImageView imageView, RelativeLayout layoutContainer, View.OnClickListener clickListener,
                               View.OnLongClickListener longClickListener, boolean isGroup) {
        loadImage(TYPE_LOCAL_VIDEO, path, imageView, layoutContainer, null, clickListener, longClickListener, isGroup);
    }

    public void loadLocalVideo(String path, ImageView imageView, RelativeLayout layoutContainer, View.OnClickListener clickListener,
                               View.OnLongClickListener longClickListener) {
        loadImage(TYPE_LOCAL_VIDEO, path, imageView, layoutContainer, null, clickListener, longClickListener, true);
    }

    /**
     * Load an image specified by the path parameter into an ImageView (override {@link
     * ImageWorker#processBitmap(String, int, byte[], boolean)} to define the processing logic). A memory and disk
     * cache will be used if an {@link CacheUtils} has been added using {@link
     * ImageWorker#addImageCache(android.support.v4.app.FragmentManager, com.calmetra.wmc.storage.cache.CacheUtils.DiskCacheConfig)}. If the
     * image is found in the memory cache, it is set immediately, otherwise a {@link
     * CompatAsyncTask} will be created to asynchronously load the bitmap.
     */
    public void loadVCardAvatarImage(String path, ImageView imageView, RelativeLayout layoutContainer, View.OnClickListener clickListener,
                                     View.OnLongClickListener longClickListener) {
        loadImage(TYPE_VCARD_AVATAR_IMAGE, path, imageView, layoutContainer, null, clickListener, longClickListener, true);
    }

    /**
     * Load an image specified by the path parameter into an ImageView (override {@link
     * ImageWorker#processBitmap(String, int, byte[], boolean)} to define the processing logic). A memory and disk
     * cache will be used if an {@link CacheUtils} has been added using {@link
     * ImageWorker#addImageCache(android.support.v4.app.FragmentManager, com.calmetra.wmc.storage.cache.CacheUtils.DiskCacheConfig)}. If the
     * image is found in the memory cache, it is set immediately, otherwise a {@link
     * CompatAsyncTask} will be created to asynchronously load the bitmap.
     */
    public void loadLocationImage(String path, ImageView imageView, RelativeLayout layoutContainer, View.OnClickListener clickListener,
                                  View.OnLongClickListener longClickListener, boolean isGroup) {
        loadImage(TYPE_LOCATION_IMAGE, path, imageView, layoutContainer, null, clickListener, longClickListener, isGroup);
    }

    public void loadLocationImage(String path, ImageView imageView, RelativeLayout layoutContainer, View.OnClickListener clickListener,
                                  View.OnLongClickListener longClickListener) {
        loadImage(TYPE_LOCATION_IMAGE, path, imageView, layoutContainer, null, clickListener, longClickListener, true);
    }

    /**
     * Load an image specified by the path parameter into an ImageView (override {@link
     * ImageWorker#processBitmap(String, int, byte[], boolean)} to define the processing logic). A memory and disk
     * cache will be used if an {@link CacheUtils} has been added using {@link
     * ImageWorker#addImageCache(android.support.v4.app.FragmentManager, com.calmetra.wmc.storage.cache.CacheUtils.DiskCacheConfig)}. If the
     * image is found in the memory cache, it is set immediately, otherwise a {@link
     * CompatAsyncTask} will be created to asynchronously load the bitmap.
     */
    public void loadMMSImage(String path, byte[] pduBytes, ImageView imageView, RelativeLayout layoutContainer, View.OnClickListener clickListener,
                             View.OnLongClickListener longClickListener) {
        loadImage(TYPE_MMS_IMAGE, path, imageView, layoutContainer, pduBytes, clickListener, longClickListener, true);
    }

    /**
     * Load an image specified by the path parameter into an ImageView (override {@link
     * ImageWorker#processBitmap(String, int, byte[], boolean)} to define the processing logic). A memory and disk
     * cache will be used if an {@link CacheUtils} has been added using {@link
     * ImageWorker#addImageCache(android.support.v4.app.FragmentManager, com.calmetra.wmc.storage.cache.CacheUtils.DiskCacheConfig)}. If the
     * image is found in the memory cache, it is set immediately, otherwise a {@link
     * CompatAsyncTask} will be created to asynchronously load the bitmap.
     */
    private void loadImage(int type, String path, ImageView imageView, RelativeLayout layoutContainer,
                           byte[] pduBytes, View.OnClickListener clickListener, View.OnLongClickListener longClickListener, boolean isGroup) {

        // A null path does nothing: the view keeps its drawable, size and listeners.
        if (path != null) {

            Bitmap value;
            boolean useEmptyImage = false;
            File f = new File(path);

            // For every type except location, a missing or zero-byte file marks the load as empty.
            // Empty vCard loads never start a task, and the other empty loads skip the disk cache.
            if (type != TYPE_LOCATION_IMAGE && (!f.exists() || f.length() == 0)) {
                useEmptyImage = true;
            }

            // Only the memory cache is read on the calling thread. The disk cache is read inside
            // the task.
            if (mImageCache != null) {
                value = mImageCache.getBitmapFromMemCache(path);
            } else {
                value = null;
            }

            //get size for bitmap
            int[] size;
            // The size is worked out before the cache check, so the view is resized on a cache hit
            // as well.
            if (type == TYPE_LOCATION_IMAGE) {
                size = getLocationPreviewSize();

            } else if (type == TYPE_VCARD_AVATAR_IMAGE) {
                size = getVCardPreviewSize();

            } else if (type == TYPE_LOCAL_VIDEO) {
                size = getVideoPreviewSize(true);

            } else {
                size = getPreviewSize(path, true);

            }

            //set size for container
            if (layoutContainer != null && isGroup) {
                // Only applied when isGroup is true. getLayoutParams() must already be non-null,
                // or this throws a NullPointerException.
                layoutContainer.getLayoutParams().width = size[0];
                layoutContainer.getLayoutParams().height = size[1];
            }

            //set size for imageview
            if (imageView != null && isGroup) {
                imageView.getLayoutParams().width = size[0];
                imageView.getLayoutParams().height = size[1];
            }

            // With a null imageView, a cache hit is not shown. It falls through to
            // cancelPotentialWork, which returns true for a null view.
            if (value != null && imageView != null) {
                imageView.setVisibility(View.VISIBLE);

                // Bitmap found in memory cache
                imageView.setImageBitmap(value);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (clickListener != null) {
                    imageView.setOnClickListener(clickListener);
                }
                if (longClickListener != null) {
                    imageView.setOnLongClickListener(longClickListener);
                }
            } else if (cancelPotentialWork(path, imageView)) {
                final BitmapWorkerTask task = new BitmapWorkerTask(type, imageView, layoutContainer, clickListener, longClickListener, pduBytes, useEmptyImage, isGroup);

                // The AsyncDrawable has no bitmap, so the view stays blank while loading. It
                // carries the task so that a later load into this view can find and cancel it.
                if (type == TYPE_LOCATION_IMAGE) {
                    final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, null, task);
                    if (imageView != null) {
                        imageView.setImageDrawable(asyncDrawable);
                    }
                } else if (type == TYPE_VCARD_AVATAR_IMAGE) {
                    if (imageView != null) {
                        // An empty vCard shows its placeholder directly. No task is linked to the
                        // view, and none is run below.
                        if (useEmptyImage) {
                            imageView.setImageBitmap(loadingVCardBitmap);
                        } else {
                            final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, loadingVCardBitmap, task);
                            imageView.setImageDrawable(asyncDrawable);
                        }
                    }
                } else if (type == TYPE_LOCAL_IMAGE || type == TYPE_MMS_IMAGE || type == TYPE_LOCAL_VIDEO) {
                    if (imageView != null) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                    int animationId;
                    if (type == TYPE_MMS_IMAGE) {
                        animationId = WmcApplication.getAttributeId(R.attr.imageAnimationSendingSms);
                    } else {
                        animationId = WmcApplication.getAttributeId(R.attr.imageAnimationSendingChat);
                    }
                    // The attribute must resolve to an animation-list drawable, otherwise this
                    // cast throws ClassCastException. The animation is started even when imageView
                    // is null.
                    final AnimationDrawable animation = (AnimationDrawable) ContextCompat.getDrawable(context, animationId);
                    if (imageView != null) {
                        imageView.setImageDrawable(animation);
                        // An AnimationDrawable cannot hold the task, so the task is kept in the
                        // view tag. getBitmapWorkerTask2 reads the tag only while the drawable is
                        // an AnimationDrawable.
                        imageView.setTag(task);
                        imageView.setScaleType(ImageView.ScaleType.CENTER);
                    }
                    animation.start();
                } else {
                    if (imageView != null) {
                        imageView.setImageDrawable(null);
                    }
                }
                // Skipped for empty vCards only, because they already show their placeholder.
                if (type != TYPE_VCARD_AVATAR_IMAGE || !useEmptyImage) {
                    task.executeOnExecutor(CompatAsyncTask.DUAL_THREAD_EXECUTOR, path);
                }
            } else if (imageView != null) {
                imageView.setScaleType(ImageView.ScaleType.CENTER);
            }

            // Empty files get a separate task that is not linked to the view, so
            // getAttachedImageView returns null inside it. This runs whether or not a task was
            // started above.
            if (useEmptyImage && type != TYPE_VCARD_AVATAR_IMAGE) {
                new BitmapWorkerTask(type, imageView, layoutContainer, clickListener, longClickListener, pduBytes, useEmptyImage, isGroup).executeOnExecutor(CompatAsyncTask.DUAL_THREAD_EXECUTOR,
                        path);
            }
        }
    }

    /**
     * Returns {width, height}. Video paths use the video preview size. Images rotated by 90 or 270
     * degrees get a size based on the default preview size, and other images get the default size.
     */
    private int[] getPreviewSize(String path, boolean isGroup) {

        int[] defaultSize = AppUtils.getFileTransferPreviewSize(context, PREVIEW_IMAGE,
                isGroup);

        int defaultWidth = defaultSize[0];
        int defaultHeight = defaultSize[1];

        int[] size = new int[]{0, 0};
        if (MediaTypeUtils.isVideoMediaType(path)) {
            size = getVideoPreviewSize(isGroup);

        }else {

            // Null options, for example when the bounds cannot be read, fall back to the default
            // width and height.
            BitmapFactory.Options bitMapFactoryOptions = AppUtils.getBitMapFactoryOptions(new File(path));
            int rotationInDegrees = AppUtils.getImageRotation(path);

            // A wider default becomes a square, for example 300x200 gives 300x300. A taller
            // default is swapped, for example 200x300 gives 300x200.
            if (rotationInDegrees == 90 || rotationInDegrees == 270) {
                if (defaultWidth > defaultHeight) {
                    size[1] = defaultWidth;
                    size[0] = defaultWidth;
                } else {
                    size[1] = defaultWidth;
                    size[0] = defaultHeight;
                }

            } else {
                // A portrait image gets a fresh array from the same preview-size call. The array
                // in defaultSize is never changed here.
                if (bitMapFactoryOptions != null && bitMapFactoryOptions.outHeight > bitMapFactoryOptions.outWidth) {
                    size = AppUtils.getFileTransferPreviewSize(context, PREVIEW_IMAGE, isGroup);
                } else {
                    size[0] = defaultWidth;
                    size[1] = defaultHeight;
                }
            }
        }

        return size;
    }

    private int[] getVideoPreviewSize(boolean isGroup) {
        return AppUtils.getFileTransferPreviewSize(context, PREVIEW_VIDEO, isGroup);
    }

    private int[] getLocationPreviewSize() {
        return AppUtils.getFileTransferPreviewSize(context, PREVIEW_LOCATION, false);
    }

    private int[] getVCardPreviewSize() {
        // The (int) cast truncates the dimension, for example 120.7 px becomes 120.
        return new int[]{(int) context.getResources().getDimension(R.dimen.chat_vcard_width), (int) context.getResources().getDimension(R.dimen.chat_vcard_height)};
    }

    public void setLoadingLocationImage(int resId) {

        try {

            // On any failure the field keeps its previous value, which is null if this was never
            // called.
            loadingLocationBitmap = BitmapFactory.decodeResource(mResources, resId);

        } catch (java.lang.OutOfMemoryError e) {

            Logger.warn(TAG, "Low memory - setLoadingLocationImage");

        } catch (Exception ex) {

            Logger.warn(TAG, "Invalid resource id");

        }
    }

    public void setLoadingLocalImage(int resId) {

        try {

            // On any failure the field keeps its previous value, which is null if this was never
            // called.
            loadingLocalBitmap = BitmapFactory.decodeResource(mResources, resId);

        } catch (java.lang.OutOfMemoryError e) {

            Logger.warn(TAG, "Low memory - setLoadingLocalImage");

        } catch (Exception ex) {

            Logger.warn(TAG, "Invalid resource id");

        }
    }

    public void setLoadingVCardImage(int resId) {

        try {

            // On any failure the field keeps its previous value, which is null if this was never
            // called.
            loadingVCardBitmap = BitmapFactory.decodeResource(mResources, resId);

        } catch (java.lang.OutOfMemoryError e) {

            Logger.warn(TAG, "Low memory - setLoadingLocalImage");

        } catch (Exception ex) {

            Logger.warn(TAG, "Invalid resource id");

        }
    }

    public void setLoadingFileDefaultImage(int resId) {

        try {

            // On any failure the field keeps its previous value, which is null if this was never
            // called.
            loadingFileBitmap = BitmapFactory.decodeResource(mResources, resId);

        } catch (java.lang.OutOfMemoryError e) {

            Logger.warn(TAG, "Low memory - setLoadingLocalImage");

        } catch (Exception ex) {

            Logger.warn(TAG, "Invalid resource id");

        }
    }

    /**
     * Adds an {@link CacheUtils} to this worker in the background.
     */
    public void addImageCache(FragmentManager fragmentManager, CacheUtils.DiskCacheConfig cacheParams) {
        // The cache is attached at once, so the memory cache works right away. The disk cache is
        // initialised later, in the background.
        setImageCache(CacheUtils.findOrCreateCache(fragmentManager, cacheParams));
        // execute() uses the serial default executor. Disk init therefore runs before any later
        // clear, flush or close request from this class.
        new CacheControlTask().execute(CacheControlTask.INIT_DISK_CACHE);
    }

    /**
     * Sets the {@link CacheUtils} object to use with this ImageWorker.
     */
    private void setImageCache(CacheUtils cacheCallback) {
        mImageCache = cacheCallback;
    }

    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
    }

    /**
     * Subclasses should override this to define any processing work that must happen to produce the
     * final bitmap. This will run in a background thread and be long running.
     */
    protected abstract Bitmap processBitmap(String data, int type, byte[] pduBytes, boolean useEmptyImage);

    /**
     * Returns true if the current BitmapWorkerTask has been canceled or if there was no
     * BitmapWorkerTask running.
     */
    private static boolean cancelPotentialWork(Object data, ImageView imageView) {

        // A task is found only through an AsyncDrawable or through a tag next to an
        // AnimationDrawable. Any other drawable counts as having no task.
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask2(imageView);

        if (bitmapWorkerTask != null) {

            // key is set only once doInBackground starts. A task that is still queued has a null
            // key, so it is cancelled even when the path matches.
            final String bitmapData = bitmapWorkerTask.key;

            if (bitmapData == null || !bitmapData.equals(data)) {
                bitmapWorkerTask.cancel(true);

            } else {
                // The same work is already in progress.
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was canceled
        return true;
    }

    /**
     * @return Returns the BitmapWorkerTask associated with a given ImageView.
     */
    private static BitmapWorkerTask getBitmapWorkerTask2(ImageView imageView) {

        if (imageView != null) {

            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                // May return null once the task object has been collected, because the drawable
                // holds only a weak reference.
                return asyncDrawable.getBitmapWorkerTask();

            } else if (drawable instanceof AnimationDrawable) {
                if (imageView.getTag() != null && imageView.getTag() instanceof BitmapWorkerTask) {
                    return (BitmapWorkerTask) imageView.getTag();
                }
            }
        }
        return null;
    }

    /**
     * Called when the processing is complete and the final bitmap should be set on the ImageView.
     */
    private void setImageBitmapFading(ImageView imageView, Bitmap bitmap, int type) {
        if (mFadeInBitmap) {

            // Fades from transparent to the bitmap, so the placeholder is replaced rather than
            // blended with.
            final TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                    new ColorDrawable(ContextCompat.getColor(context, R.color.transparent)),
                    new BitmapDrawable(mResources, bitmap)
            });
            imageView.setImageDrawable(td);
            td.startTransition(FADE_IN_TIME);

        } else {

            imageView.setImageBitmap(bitmap);

        }
    }

    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            // Waiting tasks are woken only when work resumes. Pausing wakes nobody.
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    protected void initDiskCacheInternal() {
        if (mImageCache != null) {
            mImageCache.initDiskCache();
        }
    }

    protected void clearCacheInternal() {
        if (mImageCache != null) {
            mImageCache.clearCache();
        }
    }

    protected void flushCacheInternal() {
        if (mImageCache != null) {
            mImageCache.flush();
        }
    }

    protected void closeCacheInternal() {
        if (mImageCache != null) {
            mImageCache.close();
            // From now on loads bypass both caches until addImageCache is called again.
            mImageCache = null;
        }

        // recycle() frees the pixel data. Any view still showing one of these placeholders has to
        // be rebound before it is drawn again.
        if (loadingLocalBitmap != null && !loadingLocalBitmap.isRecycled()) {
            loadingLocalBitmap.recycle();
            loadingLocalBitmap = null;
        }

        if (loadingLocationBitmap != null && !loadingLocationBitmap.isRecycled()) {
            loadingLocationBitmap.recycle();
            loadingLocationBitmap = null;
        }

        if (loadingVCardBitmap != null && !loadingVCardBitmap.isRecycled()) {
            loadingVCardBitmap.recycle();
            loadingVCardBitmap = null;
        }

        if (loadingFileBitmap != null && !loadingFileBitmap.isRecycled()) {
            loadingFileBitmap.recycle();
            loadingFileBitmap = null;
        }
    }

    public void clearCache() {
        new CacheControlTask().execute(CacheControlTask.CLEAR_CACHE);
    }

    public void flushCache() {
        new CacheControlTask().execute(CacheControlTask.FLUSH_CACHE);
    }

    public void closeCache() {
        new CacheControlTask().execute(CacheControlTask.CLOSE_CACHE);
    }

    private class CacheControlTask extends CompatAsyncTask<Object, Void, Void> {
        /**
         * Codes read by doInBackground. A value not listed here is ignored.
         */
        static final int INIT_DISK_CACHE = 1;
        static final int CLEAR_CACHE = 0;
        static final int FLUSH_CACHE = 2;
        static final int CLOSE_CACHE = 3;

        @Override
        protected Void doInBackground(Object... params) {

            // params[0] must be an Integer. A missing or null argument throws.
            switch ((Integer) params[0]) {
                case CLEAR_CACHE:
                    clearCacheInternal();
                    break;
                case INIT_DISK_CACHE:
                    initDiskCacheInternal();
                    break;
                case FLUSH_CACHE:
                    flushCacheInternal();
                    break;
                case CLOSE_CACHE:
                    closeCacheInternal();
                    break;
            }
            return null;
        }
    }

    /**
     * The actual CompatAsyncTask that will asynchronously process the image.
     */
    private class BitmapWorkerTask extends CompatAsyncTask<String, Void, Bitmap> {
        /**
         * A weak reference, so a queued or running task does not keep a detached view alive.
         */
        private final WeakReference<ImageView> imageViewReference;
        private View.OnClickListener clickListener;
        private View.OnLongClickListener longClickListener;
        private RelativeLayout layoutContainer;
        private byte[] pduBytes;
        /**
         * skipDiskCache carries useEmptyImage from loadImage. It also goes to processBitmap as its
         * last argument.
         */
        private boolean skipDiskCache, isGroup;
        private int type;
        private String key;

        public BitmapWorkerTask(int type, ImageView imageView, RelativeLayout layoutContainer,
                                View.OnClickListener clickListener,
                                View.OnLongClickListener longClickListener,
                                byte[] pduBytes,
                                boolean skipDiskCache, boolean isGroup) {

            imageViewReference = new WeakReference<ImageView>(imageView);
            this.layoutContainer = layoutContainer;
            this.type = type;
            this.clickListener = clickListener;
            this.longClickListener = longClickListener;
            this.pduBytes = pduBytes;
            this.skipDiskCache = skipDiskCache;
            this.isGroup = isGroup;

        }

        /**
         * Background processing.
         */
        @Override
        protected Bitmap doInBackground(String... params) {

            // Written on the worker thread and read on the caller's thread by cancelPotentialWork.
            key = params[0];
            final String dataString = key;

            Bitmap bitmap = null;

            // Wait here if work is paused and the task is not cancelled
            synchronized (mPauseWorkLock) {
                // The loop rechecks the flag after every wake-up or interrupt. cancel(true)
                // interrupts the thread and sets isCancelled, so a cancelled task leaves the wait.
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            // The disk cache is read only while this task is still bound to a live view.
            final CacheUtils diskCache = mImageCache;
            if (diskCache != null && !isCancelled() && getAttachedImageView() != null
                    && !mExitTasksEarly && !skipDiskCache) {

                // The placeholder type passed to the disk cache follows the media type: the file
                // placeholder for video, the local placeholder otherwise.
                final Bitmap defaultBitmap = type == TYPE_LOCAL_VIDEO ? loadingFileBitmap : loadingLocalBitmap;

                bitmap = diskCache.getBitmapFromDiskCache(dataString, defaultBitmap);

            }

            // MMS images are processed even after the view has moved to other work. Every other
            // type needs the view still attached.
            if (bitmap == null && !isCancelled() && (type == TYPE_MMS_IMAGE || (type != TYPE_MMS_IMAGE && getAttachedImageView() != null))
                    && !mExitTasksEarly) {

                bitmap = processBitmap(params[0], type, pduBytes, skipDiskCache);

            }

            // Only real results are cached. Placeholders are assigned below, after this step.
            final CacheUtils imageCache = mImageCache;
            if (bitmap != null && imageCache != null) {

                imageCache.addBitmapToCache(dataString, bitmap);

            }

            //no image try to display empty icon
            if (bitmap == null) {

                Logger.debug(TAG, "doInBackground - no image found");

                // Location images have no placeholder, so their result stays null.
                switch (type) {
                    case TYPE_VCARD_AVATAR_IMAGE:
                        bitmap = loadingVCardBitmap;
                        break;
                    case TYPE_LOCAL_IMAGE:
                    case TYPE_MMS_IMAGE:
                        bitmap = loadingLocalBitmap;
                        break;
                    case TYPE_LOCAL_VIDEO:
                        bitmap = loadingFileBitmap;
                        break;
                }

                File fileThumb = new File(key);
                // Removes a missing or zero-byte file at the path. For a missing file, delete()
                // simply returns false.
                if (!fileThumb.exists() || fileThumb.length() == 0) {
                    fileThumb.delete();
                }
            }

            return bitmap;
        }

        /**
         * Once the image is processed, associates it to the imageView
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // mExitTasksEarly drops the result even when the task finished normally.
            if (isCancelled() || mExitTasksEarly) {
                bitmap = null;
            }

            final ImageView imageView = getAttachedImageView();

            if (bitmap != null && imageView != null) {

                imageView.setVisibility(View.VISIBLE);
                setImageBitmapFading(imageView, bitmap, type);

                if (clickListener != null) {
                    imageView.setOnClickListener(clickListener);
                }

                if (longClickListener != null) {
                    imageView.setOnLongClickListener(longClickListener);
                }

                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            //set size
            int[] finalSize;
            // The size is worked out again because getPreviewSize reads the file's bounds and
            // rotation, which may be readable only now. Resizing happens even when there is no
            // bitmap.
            if (type == TYPE_LOCATION_IMAGE) {
                finalSize = getLocationPreviewSize();

            } else if (type == TYPE_VCARD_AVATAR_IMAGE) {
                finalSize = getVCardPreviewSize();

            } else if (type == TYPE_LOCAL_VIDEO) {
                finalSize = getVideoPreviewSize(true);

            } else {
                finalSize = getPreviewSize(key, true);

            }

            //set size for container
            if (layoutContainer != null && isGroup) {
                layoutContainer.getLayoutParams().width = finalSize[0];
                layoutContainer.getLayoutParams().height = finalSize[1];
            }

            //set size for imageview
            if (imageView != null && isGroup) {
                imageView.getLayoutParams().width = finalSize[0];
                imageView.getLayoutParams().height = finalSize[1];
            }

            if (imageView != null) {
                // Unlinks the task from the view. After this, getAttachedImageView returns null
                // for this task.
                imageView.setTag(null);
            }

        }

        @Override
        protected void onCancelled(Bitmap bitmap) {
            super.onCancelled(bitmap);

            final ImageView imageView = getAttachedImageView();
            if (imageView != null) {
                // The tag is cleared only while the view still points to this task, so a newer
                // task's tag is left in place.
                imageView.setTag(null);
            }

            synchronized (mPauseWorkLock) {
                // Wakes threads waiting in doInBackground so they can re-check isCancelled.
                mPauseWorkLock.notifyAll();
            }
        }

        /**
         * @return Returns the ImageView associated with this task as long as the ImageView's task still
         * points to this task as well. Returns null otherwise.
         */
        private ImageView getAttachedImageView() {

            final ImageView imageView = imageViewReference.get();

            // Guards recycled views: a view rebound to another task makes this return null, so a
            // stale result is never shown.
            if (this != getBitmapWorkerTask2(imageView)) {
                return null;
            }

            return imageView;
        }
    }

    /**
     * A custom Drawable that will be attached to the imageView while the work is in progress.
     * Contains a reference to the actual worker task, so that it can be stopped if a new binding is
     * required, and makes sure that only the last started worker task can bind its result.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        /**
         * A weak reference, so the drawable does not keep the task alive after it is done.
         */
        private final WeakReference<ImageWorker.BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                    new WeakReference<ImageWorker.BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }
}
