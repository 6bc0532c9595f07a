package com.calmetra.wmc.storage.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Video.Thumbnails;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.vcard.VCard;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.VCardUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Fetches bitmaps for display, generating them from location maps, local images, videos, vCards
 * or MMS data, and keeps them in an images disk cache.
 */
public class ImageFetcher extends ImageResizer {
    /**
     * Disk cache index
     */
    private static final int DISK_CACHE_INDEX = 0;
    /**
     * Folder in which the images are stored
     */
    public final static String IMAGES_CACHE_DIR = "images";
    /**
     * Folder images cache size (10MB)
     */
    private final static int IMAGES_CACHE_SIZE = 10 * 1024 * 1024;
    /**
     * 8KB buffer for the byte-by-byte copy loops.
     */
    private static final int IO_BUFFER_SIZE = 8192;
    /**
     * Max image dimensions for MMS in render
     */
    private static final int MMS_IMAGE_WIDTH = 800;
    /**
     * Key for static maps provided by Google
     */
    private static final String STATIC_MAPS_API_KEY = "YOUR_STATIC_MAPS_API_KEY";
    /**
     * TAG for logging proposes
     */
    private static final String TAG = "ImageFetcher";
    private File mImagesCacheDir;
    /**
     * Images disk object that handles the storing and retrieving of images on disk
     */
    private DiskLruCache mImagesDiskCache;
    /**
     * Starts true, so fetches issued before the disk cache is opened wait instead of seeing a null
     * cache and returning no bitmap.
     */
    private boolean mImagesDiskCacheStarting = true;
    /**
     * Guards mImagesDiskCache and mImagesDiskCacheStarting together. Both are read and written
     * only while holding it.
     */
    private final Object mImagesDiskCacheLock = new Object();
    private Context mContext;

    /**
     * Initialize providing a single target image size (used for both width and height);
     *
     * @param context   the context
     * @param imageSize the desired target size for each of the sides of the bitmap
     */
    public ImageFetcher(Context context, int imageSize) {
        super(context, imageSize);

        mContext = context;
        init(context);
    }

    /**
     * Initialize providing a target image width and height.
     *
     * @param context     the context
     * @param imageWidth  the desired target width for the bitmap
     * @param imageHeight the desired target height for the bitmap
     */
    public ImageFetcher(Context context, int imageWidth, int imageHeight) {
        super(context, imageWidth, imageHeight);

        mContext = context;
        init(context);
    }

    private void init(Context context) {
        // Only the path is resolved here. Creating the folder and opening the cache are deferred
        // to initImagesDiskCache, off the UI thread.
        mImagesCacheDir = ImageCache.getDiskCacheDir(context, IMAGES_CACHE_DIR);
    }

    @Override
    protected void initDiskCacheInternal() {
        // Base caches are opened first. The images cache is opened last, which releases any
        // waiting fetches.
        super.initDiskCacheInternal();

        initImagesDiskCache();
    }

    /**
     * Initializes the images disk cache.  Note that this includes disk access so this should not be
     * executed on the main/UI thread.
     */
    public void initImagesDiskCache() {
        if (!mImagesCacheDir.exists()) {
            mImagesCacheDir.mkdirs();
        }

        synchronized (mImagesDiskCacheLock) {
            // The cache is capped at 10MB or the usable space, whichever is smaller. With 4MB free
            // it opens at 4MB. The int cast only runs when the space is at most 10MB, so it cannot
            // overflow.
            int size = (ImageCache.getUsableSpace(mImagesCacheDir) > IMAGES_CACHE_SIZE) ? IMAGES_CACHE_SIZE : (int) ImageCache.getUsableSpace(mImagesCacheDir);
            if (size > 0) {
                try {
                    // App version 1 with one value per entry, so DISK_CACHE_INDEX 0 is the only
                    // slot ever read or written.
                    mImagesDiskCache = DiskLruCache.open(mImagesCacheDir, 1, 1, size);
                } catch (final IOException e) {
                    mImagesDiskCache = null;
                }
            }
            // Cleared even when the cache failed to open or usable space was zero. Waiting fetches
            // then go on with a null cache and return null rather than hang.
            mImagesDiskCacheStarting = false;
            mImagesDiskCacheLock.notifyAll();
        }
    }

    @Override
    protected void clearCacheInternal() {
        super.clearCacheInternal();
        synchronized (mImagesDiskCacheLock) {
            // Reopening only happens when a live cache was deleted. A null or closed cache is left
            // as it is.
            if (mImagesDiskCache != null && !mImagesDiskCache.isClosed()) {
                try {
                    mImagesDiskCache.delete();
                } catch (final IOException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "clearCacheInternal - " + e);
                }
                mImagesDiskCache = null;
                // The flag is set back to true before reopening, still inside the same monitor.
                // The nested synchronized block in initImagesDiskCache re-enters this lock, and
                // other fetches cannot run until the cache is reopened.
                mImagesDiskCacheStarting = true;
                initImagesDiskCache();
            }
        }
    }

    @Override
    protected void flushCacheInternal() {
        super.flushCacheInternal();
        synchronized (mImagesDiskCacheLock) {
            if (mImagesDiskCache != null) {
                try {
                    mImagesDiskCache.flush();
                } catch (final IOException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "flush - " + e);
                }
            }
        }
    }

    @Override
    protected void closeCacheInternal() {
        super.closeCacheInternal();

        synchronized (mImagesDiskCacheLock) {
            if (mImagesDiskCache != null) {
                try {
                    if (!mImagesDiskCache.isClosed()) {
                        mImagesDiskCache.close();
                        // Cleared only after a successful close. If close throws, the reference is
                        // kept.
                        mImagesDiskCache = null;
                    }
                } catch (final IOException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "closeCacheInternal - " + e);
                }
            }
        }
    }

    /**
     * The main process method, which will be called by the ImageWorker in the AsyncTask background
     * thread.
     *
     * @param data The data to load the bitmap from
     * @return The generated and resized bitmap
     */
    @Override
    protected Bitmap processBitmap(String data, ImageType type, byte[] imageArray, boolean deleteFile) {
        // The key depends only on data, not on type. The same string fetched as two different
        // types shares one cache entry.
        final String key = ImageCache.hashKeyForDisk(data);
        FileDescriptor fileDescriptor = null;
        FileInputStream fileInputStream = null;
        DiskLruCache.Snapshot snapshot;
        synchronized (mImagesDiskCacheLock) {
            // Every fetch blocks here until initImagesDiskCache has run at least once. An
            // interrupt is swallowed and the wait resumes, so a fetch cannot pass before the flag
            // is cleared.
            while (mImagesDiskCacheStarting) {
                try {
                    mImagesDiskCacheLock.wait();
                } catch (InterruptedException e) {
                }
            }
            if (mImagesDiskCache != null) {
                OutputStream out = null;
                try {
                    snapshot = mImagesDiskCache.get(key);
                    // Force creation of file
                    if (snapshot != null && deleteFile) {
                        snapshot.getInputStream(DISK_CACHE_INDEX).close();
                        snapshot = null;
                    }
                    if (snapshot == null) {
                        // edit returns null while another edit of this key is open. Nothing is
                        // written then, and the get below decides the result.
                        final DiskLruCache.Editor editor = mImagesDiskCache.edit(key);
                        if (editor != null) {
                            out = editor.newOutputStream(DISK_CACHE_INDEX);
                            if (type == ImageType.LOCATION_MAP) {
                                if (downloadLocationStaticMapToStream(data, out)) {
                                    editor.commit();
                                } else {
                                    editor.abort();
                                }
                            } else if (type == ImageType.LOCAL_IMAGE) {
                                if (MimeTypeUtils.isVideoMediaType(data)) {
                                    if (localVideoThumbToStream(data, out)) {
                                        editor.commit();
                                    } else {
                                        editor.abort();
                                    }
                                } else {
                                    if (localImageToStream(data, out)) {
                                        editor.commit();
                                    } else {
                                        editor.abort();
                                    }
                                }
                            } else if (type == ImageType.LOCAL_VIDEO) {
                                if (localVideoThumbToStream(data, out)) {
                                    editor.commit();
                                } else {
                                    editor.abort();
                                }
                            } else if (type == ImageType.MMS) {
                                if (byteArrayToStream(data, imageArray, MMS_IMAGE_WIDTH, out)) {
                                    editor.commit();
                                } else {
                                    editor.abort();
                                }
                            } else if (type == ImageType.VCARD_AVATAR) {
                                if (localVcardAvatarToStream(data, out)) {
                                    editor.commit();
                                } else {
                                    editor.abort();
                                }
                            } else {
                                // Unhandled types abort so that no empty entry is committed.
                                editor.abort();
                            }
                        }
                        // Read again after commit or abort. After an abort this is normally null,
                        // and the method returns no bitmap.
                        snapshot = mImagesDiskCache.get(key);
                    }
                    if (snapshot != null) {
                        // The cast is needed to reach getFD. The descriptor is decoded later,
                        // outside the lock.
                        fileInputStream = (FileInputStream) snapshot.getInputStream(DISK_CACHE_INDEX);
                        fileDescriptor = fileInputStream.getFD();
                    }
                } catch (final IOException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "processBitmap - " + e);
                } catch (final IllegalStateException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "processBitmap - " + e);
                } finally {
                    try {
                        // The stream is closed here only when no descriptor was taken. Otherwise
                        // it must stay open until the decode below, because the descriptor is
                        // valid only while its stream is open.
                        if (fileDescriptor == null && fileInputStream != null) {
                            fileInputStream.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }
        // Decoding happens after the lock is released, but generating the entry above happens
        // under it, so writes for different keys run one at a time.
        Bitmap bitmap = null;
        if (fileDescriptor != null) {
            bitmap = decodeSampledBitmapFromDescriptor(fileDescriptor, mImageWidth, mImageHeight);
        }
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException e) {
            }
        }
        return bitmap;
    }

    /**
     * Download a location static map from Google, using the latitude and longitude as arguments
     *
     * @param data The [latitude]_[longitude] of the location
     * @param out  {@link OutputStream} the downloaded location static map
     * @return true if it has success on downloading the map, or false otherwise
     */
    public boolean downloadLocationStaticMapToStream(String data, OutputStream out) {
        HttpURLConnection urlConnection = null;
        BufferedOutputStream outB = null;
        BufferedInputStream in = null;
        // data is "lat_lng" or "lat_lng_w_h". For "38.7_-9.1_300_200" the marker is "38.7,-9.1"
        // and the size is "size=300x200". Any part count other than 4 uses the default square
        // size. Fewer than 2 parts throws on the index access.
        String zoom = "zoom=14", size, markers;
        // Split location data into coordinates and optional size
        String latAndLongSplitted[] = data.split("_");
        markers = latAndLongSplitted[0] + "," + latAndLongSplitted[1];
        // Check if we are providing the size
        if (latAndLongSplitted.length == 4) {
            // Already has the size, so we just need to get it!
            size = "size=" + latAndLongSplitted[2] + "x" + latAndLongSplitted[3];
        } else {
            // Doesn't have the size, so let's apply the default one
            int mapSize = Utils.getMediaBubblePreviewSize(mContext);
            size = "size=" + mapSize + "x" + mapSize;
        }
        final String urlString = "http://maps.googleapis.com/maps/api/staticmap?" + zoom +
                "&" + size + "&markers=color:red|label:A|" + markers + "&sensor=false&key=" +
                STATIC_MAPS_API_KEY;
        try {
            final URL url = new URL(urlString);
            // HttpURLConnection throws IOException from getInputStream on error statuses, so a
            // failed request returns false and the entry is aborted.
            urlConnection = (HttpURLConnection) url.openConnection();
            in = new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE);
            outB = new BufferedOutputStream(out, IO_BUFFER_SIZE);
            int b;
            // Byte-at-a-time copying relies on both buffered wrappers to avoid a system call per
            // byte.
            while ((b = in.read()) != -1) {
                outB.write(b);
            }
            // The finally block still runs after this return. Closing outB flushes its buffer into
            // out before the caller commits.
            return true;
        } catch (final IOException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error in downloadBitmap - " + e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            try {
                if (outB != null) {
                    outB.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (final IOException e) {
            }
        }
        return false;
    }

    /**
     * Download a contact avatar from the vCard
     *
     * @param data The filename path of the vCard
     * @param out  {@link OutputStream} the downloaded vCard avatar
     * @return true if it has success on downloading the avatar, or false otherwise
     */
    public boolean localVcardAvatarToStream(String data, OutputStream out) {
        // Name of the thumbnail kept in the temporary folder
        String filename = getThumbFilename(data);
        // Load VCard from storage
        List<VCard> vcards = VCard.loadFromFile(data);
        // An unreadable or empty vCard fails without touching the temporary folder.
        if (vcards == null || vcards.isEmpty()) {
            return false;
        }
        // Try to get a stored bitmap
        Bitmap bitmap = Utils.getBitmapFromTemporaryFolder(mContext, filename);
        if (bitmap == null) {
            // We don't have already a stored bitmap so let's load the avatar from vCard
            bitmap = VCardUtils.getPhotoBitmap(vcards.get(0));
            if (bitmap == null) {
                // If it still null, then assign default vCard icon to avatar
                int iconId = WmcApplication.getAttributeId(R.attr.imageViewVCardIcon);
                // Without a photo, the themed vCard icon is used, so a valid vCard normally yields
                // an image.
                bitmap = BitmapFactory.decodeResource(mResources, iconId);
            }
            // Let's save this avatar to the temporary folder
            Utils.storeBitmapToTemporaryFolder(bitmap, filename);
        }
        if (bitmap == null) {
            return false;
        }
        // Throw bitmap loaded from vCard
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        // Let's get the bitmap just saved from Temporary folder
        BufferedInputStream in = null;
        BufferedOutputStream outB = null;
        // Plain concatenation, so the temporary path must already end with a separator.
        File file = new File(StorageManager.getInstance().getTemporaryFilesPath() + filename);
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            outB = new BufferedOutputStream(out, IO_BUFFER_SIZE);
            int b;
            while ((b = in.read()) != -1) {
                outB.write(b);
            }
            return true;
        } catch (final IOException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error in downloadBitmap - " + e);
        } finally {
            try {
                if (outB != null) {
                    outB.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (final IOException e) {
            }
        }
        return false;
    }

    /**
     * Download an image from the filesystem and store it in the provided {@link OutputStream}
     *
     * @param data The filename path of the image
     * @param out  {@link OutputStream} the downloaded image
     * @return true if it has success on retrieving the image, or false otherwise
     */
    public boolean localImageToStream(String data, OutputStream out) {
        Bitmap bitmap = null;
        // Get preview box size
        int reqWidth = (int) mContext.getResources().getDimension(R.dimen.chat_default_image_preview_width);
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only pass. It fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(data, options);

        // Calculate inSampleSize
        int sampleSize = calculateInSampleSize(options, reqWidth, reqWidth);

        // Decode bitmap with inSampleSize set
        boolean sizeTooBig = false;
        // Each OutOfMemoryError doubles the sample size and retries. Starting at 2 it tries 4, 8,
        // 16 and 32, then stops at 64 with bitmap null and returns false.
        do {
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            try {
                bitmap = BitmapFactory.decodeFile(data, options);
                sizeTooBig = false;
            } catch (OutOfMemoryError e) {
                sizeTooBig = true;
                if ((sampleSize <<= 1) > 32) {
                    sizeTooBig = false;
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Image is too big.");
                }
            }

        } while (sizeTooBig);

        if (bitmap != null) {
            try {
                // Check if we need to adjust image rotation
                bitmap = Utils.handleRotation(data, bitmap, -1);
                bitmap = cropCenterBitmap(bitmap);

                // PNG keeps transparency, and its quality argument is ignored. Opaque images use
                // JPEG at 75 to keep entries small.
                if (bitmap.hasAlpha()) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                }
            } finally {
                // Recycled even if rotation, cropping or compression throws, so the pixels are
                // released on every path.
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Download a video thumbnail from the filesystem
     *
     * @param data The filename path of the video
     * @param out  {@link OutputStream} the download image
     * @return true if it has success on downloading the thumbnail, or false otherwise
     */
    public boolean localVideoThumbToStream(String data, OutputStream out) {
        // Name of the thumbnail kept in the temporary folder
        String filename = getThumbFilename(data);
        // Try to get a stored bitmap
        Bitmap bitmap = Utils.getBitmapFromTemporaryFolder(mContext, filename);
        if (bitmap == null) {
            // We don't have already a stored bitmap so let's load the thumbnail from video
            bitmap = ThumbnailUtils.createVideoThumbnail(data, Thumbnails.MINI_KIND);
            // Let's save this to the temporary folder
            Utils.storeBitmapToTemporaryFolder(bitmap, filename);
        }
        if (bitmap == null) {
            return false;
        }
        // Throw bitmap loaded from video
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        // Let's get the bitmap just saved from Temporary folder
        BufferedInputStream in = null;
        BufferedOutputStream outB = null;
        File file = new File(StorageManager.getInstance().getTemporaryFilesPath() + filename);
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            outB = new BufferedOutputStream(out, IO_BUFFER_SIZE);
            int b;
            while ((b = in.read()) != -1) {
                outB.write(b);
            }
            return true;
        } catch (final IOException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error in downloadBitmap - " + e);
        } finally {
            try {
                if (outB != null) {
                    outB.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (final IOException e) {
            }
        }
        return false;
    }

    /**
     * Generate a thumb filename from the video/vcard filename path
     *
     * @param data the local path to the file
     * @return the filename of the thumbnail bitmap that is will be stored on cache
     */
    private String getThumbFilename(String data) {
        // A hash of the full path is included, so files with the same name in different folders
        // get different thumbnails.
        return "thumb_" + ImageCache.hashKeyForDisk(data) + "_" + (data.lastIndexOf("/") == -1 ? data : data.substring(data.lastIndexOf("/") + 1, data.length()));
    }

    /**
     * Create a thumbail from a byte array containing an image
     *
     * @param filePath       the path file of the image
     * @param data           the byte array containing the image
     * @param thumbnailWidth the size of the desired thumbnail (width/height)
     * @param out            the {@link OutputStream} that receives the fetched bitmap
     * @return true if it has success on storing the bitmap into OutputSteam
     */
    public boolean byteArrayToStream(String filePath, byte[] data, int thumbnailWidth, OutputStream out) {
        Bitmap bitmap = null;
        if (data != null) {
            // Calculate inSampleSize
            int sampleSize = Math.max(1, computeInSampleSize(data, thumbnailWidth, thumbnailWidth));
            boolean sizeTooBig;
            do {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;

                // Decode bitmap image
                try {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    sizeTooBig = false;
                } catch (OutOfMemoryError e) {
                    sizeTooBig = true;
                    // Same doubling retry as localImageToStream, giving up once the sample passes
                    // 32.
                    if ((sampleSize <<= 1) > 32) {
                        sizeTooBig = false;
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Image is too big.");
                    }
                }
            } while (sizeTooBig);

            if (bitmap != null) {
                try {
                    // Let's store bitmap to image cache
                    Utils.storeBitmapToFolder(mContext, bitmap, filePath);

                    bitmap = cropCenterBitmap(bitmap);

                    if (bitmap.hasAlpha()) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } else {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                    }
                } finally {
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
                return true;
            }
        }

        return false;

    }

    private int computeInSampleSize(byte[] data, int reqWidth, int reqHeight) {
        // 0 is returned when the image already fits. BitmapFactory treats any value of 1 or less
        // as full size.
        int inSampleSize = 0;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        // Raw height and width of image
        final int width = options.outWidth;
        final int height = options.outHeight;
        // For 1600x1200 with 800 requested, the height ratio is round(1.5) = 2 and the width ratio
        // is 2, so the sample is 2. For 1000x900 both ratios round to 1.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "Using inSampleSize:" + inSampleSize);

        return inSampleSize;
    }
}
