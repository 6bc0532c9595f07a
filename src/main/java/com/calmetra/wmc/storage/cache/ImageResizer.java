package com.calmetra.wmc.storage.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dortatra.wcl.MediaType;
import com.calmetra.wmc.utils.AppUtils;

import java.io.FileDescriptor;

/**
 * An image worker that decodes images scaled down to a requested size, plus the static decoding
 * and scaling helpers the app uses.
 */
public abstract class ImageResizer extends ImageWorker {

    protected int imageWidth;
    protected int imageHeight;
    protected Resources resources;

    /**
     * @param imageSize The side of the square images to produce
     */
    protected ImageResizer(Context context, int imageSize) {
        this(context, imageSize, imageSize);
    }

    protected ImageResizer(Context context, int imageWidth, int imageHeight) {
        super(context);
        this.resources = context.getResources();
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    /**
     * Largest power of two sample size that keeps both sides at or above the requested ones.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeFile(String path) {
        if (path == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        if (path == null) {
            return null;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        try {
            return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Decodes the image no smaller than needed and scales it to fit the requested box (up or
     * down), keeping its proportions.
     */
    public static Bitmap decodeSampledUpBitmapFromFile(String path, int reqWidth, int reqHeight) {
        Bitmap bitmap = decodeSampledBitmapFromFile(path, reqWidth, reqHeight);
        if (bitmap == null || reqWidth <= 0 || reqHeight <= 0) {
            return bitmap;
        }
        float scale = Math.min((float) reqWidth / bitmap.getWidth(), (float) reqHeight / bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * As {@link #decodeSampledUpBitmapFromFile(String, int, int)}, for a file of the given type
     * (a video gives its first frame).
     */
    public static Bitmap decodeSampledUpBitmapFromFile(String path, MediaType mediaType, int reqWidth, int reqHeight) {
        if (mediaType != null && mediaType.toString().startsWith("video")) {
            Bitmap frame = android.media.ThumbnailUtils.createVideoThumbnail(path, android.provider.MediaStore.Images.Thumbnails.MINI_KIND);
            return frame != null ? scaleToFit(frame, reqWidth, reqHeight) : null;
        }
        return decodeSampledUpBitmapFromFile(path, reqWidth, reqHeight);
    }

    private static Bitmap scaleToFit(Bitmap bitmap, int reqWidth, int reqHeight) {
        if (reqWidth <= 0 || reqHeight <= 0) {
            return bitmap;
        }
        float scale = Math.min((float) reqWidth / bitmap.getWidth(), (float) reqHeight / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * The largest centred square of the bitmap.
     */
    public static Bitmap cropCenterBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        if (bitmap.getWidth() == bitmap.getHeight()) {
            return bitmap;
        }
        int x = (bitmap.getWidth() - size) / 2;
        int y = (bitmap.getHeight() - size) / 2;
        return Bitmap.createBitmap(bitmap, x, y, size, size);
    }

    public static Bitmap scaleToFitWidth(Bitmap bitmap, int width) {
        if (bitmap == null || bitmap.getWidth() == 0) {
            return bitmap;
        }
        float factor = width / (float) bitmap.getWidth();
        return Bitmap.createScaledBitmap(bitmap, width, Math.max(1, (int) (bitmap.getHeight() * factor)), true);
    }

    public static Bitmap scaleToFitHeight(Bitmap bitmap, int height) {
        if (bitmap == null || bitmap.getHeight() == 0) {
            return bitmap;
        }
        float factor = height / (float) bitmap.getHeight();
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * factor)), height, true);
    }

    /**
     * The drawable drawn as a square of the given side, in dp.
     */
    public static Drawable resizeDrawable(Drawable drawable, int sizeDp, Context context) {
        if (drawable == null) {
            return null;
        }
        int size = (int) AppUtils.convertDpToPixel(context, sizeDp);
        Bitmap bitmap = AppUtils.convertDrawableToBitmap(drawable, size, size);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
