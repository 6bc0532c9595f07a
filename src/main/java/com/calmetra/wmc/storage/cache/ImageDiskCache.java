package com.calmetra.wmc.storage.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.vcard.VCard;
import com.calmetra.kryptonite.Kryptonite;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.MediaTypeUtils;
import com.calmetra.wmc.utils.VCardUtils;
import com.jakewharton.disklrucache.DiskLruCache;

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
 * Image resizer that keeps the processed images (local images, video and vCard
 * thumbnails, avatars and location maps) in a disk cache.
 */
public class ImageDiskCache extends ImageResizer {

    private DiskLruCache diskLruCache;
    /**
     * cacheLock guards diskLruCache and initializing. initializing starts true, so processBitmap
     * blocks until initImagesDiskCache has run.
     */
    private final Object cacheLock = new Object();
    private boolean initializing = true;
    private File cacheDir;
    private Context context;

    public ImageDiskCache(Context context, int imageWidth) {
        super(context, imageWidth);
        this.context = context;
        initCacheDir(context);
    }

    public ImageDiskCache(Context context, int imageWidth,
                          int imageHeight) {
        super(context, imageWidth, imageHeight);
        this.context = context;
        initCacheDir(context);
    }

    private void initCacheDir(Context context) {
        // Resolves the images cache directory
        cacheDir = CacheUtils.getDiskCacheDir(context, "images");
    }

    /**
     * Initializes the disk cache. Note that this includes disk access so this
     * should not be executed on the main/UI thread.
     */
    @Override
    protected void initDiskCacheInternal() {
        // The parent's disk cache is initialized before the images cache.
        super.initDiskCacheInternal();
        initImagesDiskCache();
    }

    public void initImagesDiskCache() {
        // Set up disk cache
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        synchronized (cacheLock) {
            // At most 10 MB, limited by the usable space
            int cacheSize = 0;
            // 10485760 bytes is 10 * 1024 * 1024. The usable space is cast to int only when it is
            // at most that size, so the cast cannot overflow.
            if (CacheUtils.getUsableSpace(cacheDir) > 10485760L) {
                cacheSize = 10485760;
            } else {
                cacheSize = (int) CacheUtils.getUsableSpace(cacheDir);
            }
            if (cacheSize > 0) {
                try {
                    // The cache is opened with app version 1 and one value per entry, which is why
                    // streams below always use index 0.
                    diskLruCache = DiskLruCache.open(cacheDir, 1, 1,
                            cacheSize);
                } catch (IOException e) {
                    diskLruCache = null;
                }
            }
            // This is cleared even when the cache could not be opened or had no space. Waiters in
            // processBitmap then wake up and see a null cache, so they return a null bitmap
            // instead of blocking forever.
            initializing = false;
            cacheLock.notifyAll();
        }
    }

    @Override
    protected void clearCacheInternal() {
        super.clearCacheInternal();
        synchronized (cacheLock) {
            // A new cache is opened only when one was open. With no open cache, clearing leaves
            // the state as it is.
            if (diskLruCache != null && !diskLruCache.isClosed()) {
                try {
                    diskLruCache.delete();
                } catch (IOException e) {
                    Logger.error("ImageFetcher", "clearCacheInternal - " + e);
                }
                diskLruCache = null;
                // The lock is still held here. Waiters never see this transient true value, and
                // the reentrant call below sets it back to false.
                initializing = true;

                initImagesDiskCache();
            }
        }
    }

    @Override
    protected void flushCacheInternal() {
        super.flushCacheInternal();
        synchronized (cacheLock) {
            if (diskLruCache != null) {
                try {
                    diskLruCache.flush();
                } catch (IOException e) {
                    Logger.error("ImageFetcher", "flush - " + e);
                }
            }
        }
    }

    @Override
    protected void closeCacheInternal() {
        super.closeCacheInternal();
        synchronized (cacheLock) {
            if (diskLruCache != null) {
                try {
                    // The field is set to null only after a successful close. Later calls to
                    // processBitmap then find no cache and return null.
                    if (!diskLruCache.isClosed()) {
                        diskLruCache.close();
                        diskLruCache = null;
                    }
                } catch (IOException e) {
                    Logger.error("ImageFetcher", "closeCacheInternal - " + e);
                }
            }
        }
    }

    /**
     * The main processing method. Loads the bitmap for the given data through the
     * disk cache, generating and storing it first when it is missing or when a
     * refresh is requested.
     *
     * @param data the image source (file path or encoded location)
     * @return the processed bitmap
     */
    @Override
    protected Bitmap processBitmap(String data, int type, byte[] byteArray, boolean autoDownload) {

        FileDescriptor fileDescriptor = null;
        FileInputStream fileInputStream = null;
        OutputStream outputStream = null;
        DiskLruCache.Snapshot snapshot;
        // The key depends only on data, so the same data requested with different types shares one
        // cache entry.
        final String key = CacheUtils.hashKeyForDisk(data);

        // Check in disk cache
        synchronized (cacheLock) {
            // Wait for disk cache to initialize
            while (initializing) {
                try {
                    cacheLock.wait();
                } catch (InterruptedException e) {
                }
            }

            if (diskLruCache != null) {
                try {
                    snapshot = diskLruCache.get(key);
                    // When autoDownload is set, an existing entry is ignored and regenerated over
                    // the same key, so callers get a fresh download or rebuild instead of the
                    // cached bytes.
                    if (snapshot != null && autoDownload) {
                        snapshot.close();
                        snapshot = null;
                    }
                    if (snapshot == null) {
                        final DiskLruCache.Editor editor = diskLruCache.edit(key);
                        if (editor != null) {
                            outputStream = editor.newOutputStream(0);

                            if (type == 1) {
                                // Location static map
                                if (downloadLocationStaticMapToStream(data, outputStream)) {
                                    editor.commit();
                                } else {
                                    editor.abort();
                                }
                            } else if (type == 0) {
                                // Local image or video
                                if (MediaTypeUtils.isVideoMediaType(data)) {
                                    if (localVideoThumbToStream(data, outputStream)) {
                                        editor.commit();
                                    } else {
                                        editor.abort();
                                    }
                                } else {
                                    if (localImageToStream(data, outputStream)) {
                                        editor.commit();
                                    } else {
                                        editor.abort();
                                    }
                                }
                            } else if (type == 4) {
                                // Local video thumbnail
                                if (localVideoThumbToStream(data, outputStream)) {
                                    editor.commit();
                                } else {
                                    editor.abort();
                                }
                            } else if (type == 2) {
                                // Avatar from a byte array
                                if (byteArrayToStream(data, byteArray,
                                        800,
                                        outputStream)) {
                                    editor.commit();
                                } else {
                                    editor.abort();
                                }
                            } else if (type == 3) {
                                // Local vCard avatar
                                if (localVcardAvatarToStream(data, outputStream)) {
                                    editor.commit();
                                } else {
                                    editor.abort();
                                }
                            } else {
                                editor.abort();
                            }
                        }
                        // The entry is read back after commit. After an abort, or when no editor
                        // was given, this returns whatever entry already exists, possibly none,
                        // and the bitmap is then null.
                        snapshot = diskLruCache.get(key);
                    }

                    if (snapshot != null) {
                        // The descriptor is taken from the snapshot's file stream because
                        // decodeSampledBitmapFromDescriptor decodes from a descriptor.
                        fileInputStream = (FileInputStream) snapshot
                                .getInputStream(0);
                        fileDescriptor = fileInputStream.getFD();
                    }
                } catch (IOException e) {
                    Logger.error("ImageFetcher", "processBitmap - " + e);
                } catch (IllegalStateException e) {
                    Logger.error("ImageFetcher", "processBitmap - " + e);
                } finally {
                    try {
                        // The input stream stays open while its descriptor is needed, because
                        // decoding happens after the lock is released. It is closed further down.
                        // Here it is closed only when no descriptor was obtained.
                        if (fileDescriptor == null && fileInputStream != null) {
                            fileInputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }

        Bitmap bitmap = null;
        // Decoding runs outside cacheLock so that other requests are not blocked during the
        // decode.
        if (fileDescriptor != null) {
            bitmap = decodeSampledBitmapFromDescriptor(fileDescriptor, imageWidth,
                    imageHeight
            );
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
     * Download a static map image that gives a location.
     *
     * @param urlString The location as lat_lng or lat_lng_width_height.
     * @param outputStream The stream where to store the output.
     */
    public boolean downloadLocationStaticMapToStream(String urlString,
                                                     OutputStream outputStream) {
        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;
        int imageSize;
        // Convert coordinates.
        String latLng[] = urlString.split("_");
        String markerLoc = latLng[0] + "," + latLng[1];

        if (latLng.length == 4) {
            urlString = "size=" + latLng[2] + "x" + latLng[3];
        } else {
            // With only two parts, a square map is used, sized to the media bubble preview for the
            // current orientation.
            imageSize = AppUtils.getMediaBubblePreviewSize(context,
                    context.getResources().getConfiguration().orientation);
            urlString = "size=" + imageSize + "x" + imageSize;
        }

        Kryptonite env = new Kryptonite();
        urlString = "https://maps.googleapis.com/maps/api/staticmap?zoom=14&" + urlString
                + "&markers=color:red|" + "label:A|" + markerLoc
                + "&sensor=false&key=" + env.getValue(1);

        try {
            final URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
            out = new BufferedOutputStream(outputStream, 8192);

            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            return true;
        } catch (final IOException e) {
            Logger.error("ImageFetcher", "Error in downloadBitmap - " + e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            try {
                // Closing the buffered wrapper flushes its 8192-byte buffer into the editor
                // stream. The caller commits only after this method returns, so the bytes must be
                // flushed first.
                if (out != null) {
                    out.close();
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
     * Load a vcard avatar into an output stream.
     * 
     * @param uri The vcard file uri path.
     * @param outputStream The stream where to store the output.
     */
    public boolean localVcardAvatarToStream(String uri, OutputStream outputStream) {
        BufferedOutputStream out = null;
        BufferedInputStream in = null;
        String fileName = getThumbFileName(uri);

        final List<VCard> vcardList = VCard.loadFromFile(uri);
        if (vcardList == null || vcardList.isEmpty()) {
            return false;
        }

        Bitmap bitmap = null;
        // A thumbnail already in the temporary folder is reused. Otherwise the first vCard's photo
        // is used, or the themed vCard icon when the card has no photo.
        bitmap = AppUtils.getBitmapFromTemporaryFolder(fileName);
        if (bitmap == null) {
            bitmap = VCardUtils.getPhotoBitmap(vcardList.get(0));
            if (bitmap == null) {
                final int avatarResourceId = WmcApplication
                        .getAttributeId(R.attr.imageViewVCardIcon);
                bitmap = BitmapFactory.decodeResource(resources, avatarResourceId);
            }
            AppUtils.storeBitmapToTemporaryFolder(bitmap, fileName);
        }

        if (bitmap == null) {
            return false;
        }

        // The bytes copied below come from the thumbnail file in the temporary folder, not from
        // this bitmap, so the bitmap can be recycled first.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }

        File file = new File(StorageManager.getInstance().getTemporaryFilesPath() + fileName);
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            out = new BufferedOutputStream(outputStream, 8192);

            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            return true;
        } catch (final IOException e) {
            Logger.error("ImageFetcher", "Error in downloadBitmap - " + e);
        } finally {
            try {
                if (out != null) {
                    out.close();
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
     * Load an image from a location to an output stream.
     *
     * @param uri The image file uri path.
     * @param outputStream The stream where to store the output.
     */
    public boolean localImageToStream(String uri, OutputStream outputStream) {
        // Calculate the appropriate size of the image
        final int width = (int) context.getResources().getDimension(
                R.dimen.chat_default_image_preview_width);
        BitmapFactory.Options file_options = new BitmapFactory.Options();
        file_options.inJustDecodeBounds = true;
        // This is a bounds-only decode, so no pixels are allocated. It only fills the size used to
        // pick the sample size.
        BitmapFactory.decodeFile(uri, file_options);
        int sampleSize = ImageResizer.calculateInSampleSize(file_options, width, width);

        // Decode the bitmap given the sample size
        file_options.inJustDecodeBounds = false;
        boolean decode_error = true;
        Bitmap bm = null;
        // On OutOfMemoryError the sample size doubles and the decode is retried. Starting from 1,
        // it tries 1, 2, 4, 8, 16 and 32. At 64 it stops with bm still null, and the method
        // returns false.
        do {
            try {
                file_options.inSampleSize = sampleSize;
                bm = BitmapFactory.decodeFile(uri, file_options);
                decode_error = false;
            } catch (OutOfMemoryError e) {
                sampleSize = sampleSize << 1;
                decode_error = true;
                if (sampleSize > 32) {
                    Logger.error("ImageFetcher", "Image is too big.");
                    decode_error = false;
                }
            }
        } while (decode_error);

        if (bm == null) {
            return false;
        } else {
            try {
                // Rotation is applied before cropping, so the center crop uses the upright image.
                bm = AppUtils.handleRotation(uri, bm, -1);
                bm = cropCenterBitmap(bm);
                // PNG keeps transparency, and its quality value is ignored because PNG is
                // lossless. Opaque images use JPEG at quality 75.
                if (bm.hasAlpha()) {
                    bm.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                } else {
                    bm.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
                }
            } finally {
                if (!bm.isRecycled()) {
                    bm.recycle();
                }
            }
        }
        return true;
    }

    /**
     * Load a video thumbnail into an output stream, creating and storing it in the
     * temporary folder when it is missing.
     *
     * @param uri The video file uri path.
     * @param outputStream The stream where to store the output.
     */
    public boolean localVideoThumbToStream(String uri, OutputStream outputStream) {
        BufferedOutputStream out = null;
        BufferedInputStream in = null;
        String fileName = getThumbFileName(uri);

        Bitmap bitmap = null;
        bitmap = AppUtils.getBitmapFromTemporaryFolder(fileName);
        if (bitmap == null) {
            // The video thumbnail is generated only when none was stored before.
            bitmap = ThumbnailUtils.createVideoThumbnail(uri, MediaStore.Video.Thumbnails.MINI_KIND);
            AppUtils.storeBitmapToTemporaryFolder(bitmap, fileName);
        }

        if (bitmap == null) {
            return false;
        }

        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }

        File file = new File(StorageManager.getInstance().getTemporaryFilesPath() + fileName);
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            out = new BufferedOutputStream(outputStream, 8192);

            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            return true;
        } catch (final IOException e) {
            Logger.error("ImageFetcher", "Error in downloadBitmap - " + e);
        } finally {
            try {
                if (out != null) {
                    out.close();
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
     * Gives the name given to a thumbnail file.
     *
     * @param uri The original file path.
     * @return the name of the thumbnail file.
     */
    private String getThumbFileName(String uri) {
        String prefix = "thumb_" + CacheUtils.hashKeyForDisk(uri) + "_";
        String fileName = "";
        // The name is "thumb_", a hash of the full path and the last path segment, so files with
        // the same name in different folders get different thumbnails.
        if (uri.lastIndexOf("/") != -1) {
            fileName = prefix + uri.substring(uri.lastIndexOf("/") + 1, uri.length());
        } else {
            fileName = prefix + uri;
        }

        return fileName;
    }

    /**
     * Decode, scale and crop a bitmap from byte[] to an output stream.
     *
     * @param uri The image file uri path.
     * @param byteArray An image in byte[] format.
     * @param width The requested width and height of the image.
     * @param outputStream The stream where to store the output.
     */
    public boolean byteArrayToStream(String uri, byte[] byteArray, int width,
            OutputStream outputStream) {
        if (byteArray == null) {
            return false;
        }

        // This may return 0 for images not larger than the request. BitmapFactory decodes a sample
        // size of 0 at full size, the same as 1.
        int sampleSize = calculateSampleSize(byteArray, width, width);

        // Decode the bitmap given the sample size
        boolean decode_error = true;
        Bitmap bitmap = null;
        do {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            try {
                options.inSampleSize = sampleSize;
                bitmap = BitmapFactory.decodeByteArray(byteArray, 0,
                        byteArray.length, options);
                decode_error = false;
            } catch (OutOfMemoryError e) {
                sampleSize = Math.max(sampleSize, 1) << 1;
                decode_error = true;
                if (sampleSize > 32) {
                    Logger.error("ImageFetcher", "Image is too big.");
                    decode_error = false;
                }
            }
        } while (decode_error);

        if (bitmap == null) {
            return false;
        } else {
            try {
                // The full decoded bitmap is stored at uri before cropping, so the stored copy
                // keeps the whole image.
                AppUtils.storeBitmapToFolder(bitmap, uri);
                bitmap = cropCenterBitmap(bitmap);
                if (bitmap.hasAlpha()) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
                }
            } finally {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
        return true;
    }

    /**
     * Calculate an inSampleSize for use in a {@link BitmapFactory.Options} object when decoding
     * byte[] of a bitmap.
     * <p/>
     * <p>
     * Returns 0 when the image is not larger than the requested size.
     * </p>
     *
     * @param byteArray the byte array object that you intend to load
     * @param reqWidth  minimum desired width
     * @param reqHeight minimum desired height
     * @return the inSampleSize value
     */
    private int calculateSampleSize(byte[] byteArray, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
        final int width = options.outWidth;
        final int height = options.outHeight;
        int inSampleSize = 0;

        // If the bounds decode fails, outWidth and outHeight are -1, so this is false and 0 is
        // returned.
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // Choose the smallest ratio as inSampleSize value.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        Logger.trace("ImageFetcher", "Using inSampleSize:" + inSampleSize);

        return inSampleSize;
    }

}
