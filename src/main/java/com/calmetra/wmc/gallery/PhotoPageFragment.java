/*
 * Displays one image full screen, choosing between a zoomable bitmap view and an animated GIF
 * view. onActivityCreated restores path and MIME type from the arguments, finds both views and
 * starts a background task; for non-GIF files the task decodes a bitmap sized to the screen or to
 * the GPU texture limit, and onPostExecute shows whichever view fits. onDestroy detaches and
 * recycles the bitmap and stops a running GIF.
 */
package com.calmetra.wmc.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES10;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.MediaType;
import com.calmetra.wmc.R;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.GifView;
import com.calmetra.wmc.components.TouchImageView;
import com.calmetra.wmc.storage.cache.CompatAsyncTask;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.utils.AppUtils;

import java.nio.IntBuffer;

/**
 * Shows a photo or animated GIF page.
 *
 */
public class PhotoPageFragment extends BaseFragment {

    private String filePath;
    private String mimeType;

    private static final String ARG_PATH = "path";
    private static final String ARG_MIME_TYPE = "mime_type";

    private FragmentActivity activity;
    private Bitmap bitmap;
    private TouchImageView photoView;
    private GifView gifView;

    /**
     * Path and MIME type are held in fields and also kept in the fragment arguments.
     */
    public PhotoPageFragment getInstance(String path, String mimeType) {
        // Whatever instance it is called on, it returns a new fragment and leaves that instance
        // unchanged.
        PhotoPageFragment fragment = new PhotoPageFragment();
        fragment.filePath = path;
        fragment.mimeType = mimeType;
        Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        args.putString(ARG_MIME_TYPE, mimeType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gallery_photo_page, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // Arguments take precedence over fields set by getInstance, so values survive recreation;
        // without arguments the fields are kept.
        if (args != null) {
            filePath = args.getString(ARG_PATH);
            mimeType = args.getString(ARG_MIME_TYPE);
        }
        activity = getActivity();

        // Without a host or view no views are bound and no load starts.
        if (activity == null || getView() == null) {
            return;
        }

        photoView = (TouchImageView) getView().findViewById(R.id.iv_photo);
        gifView = (GifView) getView().findViewById(R.id.iv_photo_gif);

        // load image asynchronously
        new LoadPhotoTask().execute();

    }

    @Override
    public void onDestroy() {
        // The bitmap is detached from the view before being recycled so the view is not left
        // drawing a recycled bitmap.
        if (photoView != null) {
            photoView.setImageBitmap(null);
        }
        if (bitmap != null) {
            bitmap.recycle();
        }
        activity = null;
        bitmap = null;
        photoView = null;

        // The GIF view is stopped and cleared only when it has an animation attached.
        if (gifView.getAnimation() != null) {
            gifView.stopAnimation();
            gifView.setImageBitmap(null);
            gifView = null;
        }

        super.onDestroy();
    }

    /**
     * Load bitmap
     */
    private void loadBitmap() {
        // get dimensions
        BitmapFactory.Options dimensions = new BitmapFactory.Options();
        // A bounds-only decode reads the image's width and height without allocating pixels.
        dimensions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, dimensions);
        int height = dimensions.outHeight;
        int width = dimensions.outWidth;

        // get device texture capacity
        IntBuffer buffer = IntBuffer.allocate(1);
        // When the texture-size query yields 0, 2048 is used as the limit.
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, buffer);
        int maxTextureSize = buffer.get(0);
        if (maxTextureSize == 0) {
            maxTextureSize = 2048;
        }

        // verify if the image needs to be resized
        if ((height <= maxTextureSize && width <= maxTextureSize)) {
            // Images within the texture limit are decoded at the screen size of the host, which
            // the cast requires to be a FullscreenViewActivity, then rotated through AppUtils.
            if (activity != null) {
                // load image
                bitmap = ImageResizer.decodeSampledBitmapFromFile(filePath, ((FullscreenViewActivity) activity).getWidth(), ((FullscreenViewActivity) activity).getHeight());
                // rotate if needed
                bitmap = AppUtils.handleRotation(filePath, bitmap, -1);
            }
        } else {
            // Oversized images start from the smallest whole ratio that fits both sides: 5000 wide
            // by 3000 high with a 2048 limit gives max(ceil(3000/2048), ceil(5000/2048)) = 3, and
            // the decoded bitmap is then scaled to 1666 by 1000.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // create initial quick calc parameters
            int ratio = Math.max((int) Math.ceil(height / (double) maxTextureSize),
                    (int) Math.ceil(width / (double) maxTextureSize));
            // set when decoding must be retried with a bigger ratio after an OOM
            boolean validSizeFound = false;

            // try to load bitmap
            do {
                options.inJustDecodeBounds = false;
                // BitmapFactory rounds inSampleSize down to a power of two, so createScaledBitmap
                // below sets the final size from the ratio.
                options.inSampleSize = ratio;
                try {
                    // load image
                    bitmap = BitmapFactory.decodeFile(filePath, options);
                    // exit if bitmap is null
                    if (bitmap == null || bitmap.isRecycled()) {
                        // When decoding fails, bitmap is left null and onPostExecute shows
                        // nothing.
                        return;
                    }
                    // scale image to the size needed
                    bitmap = Bitmap.createScaledBitmap(bitmap, width / ratio, height / ratio, false);
                    // rotate if needed
                    bitmap = AppUtils.handleRotation(filePath, bitmap, -1);
                    // stop validation
                    validSizeFound = false;
                } catch (OutOfMemoryError o) {
                    // try to load again with a new ratio
                    ratio = ratio << 1;
                    // Each OutOfMemoryError doubles the ratio and retries; starting from 3 it goes
                    // 6, 12, 24, then 48 exceeds 32, so the error is logged and the loop ends.
                    if (ratio > 32) {
                        Logger.error("PhotoPageFragment", "Image is too big.");
                        validSizeFound = false;
                    } else {
                        validSizeFound = true;
                    }
                }
            } while (validSizeFound);
        }
    }

    public void resetZoom() {
        // Resets only when the view is zoomed.
        if (photoView != null && photoView.isZoomed()) {
            photoView.resetZoom();
        }
    }

    public boolean isGif() {
        // Either test suffices: a path ending in .gif (case-sensitive) or a MIME type whose minor
        // type equals gif ignoring case, as in image/gif.
        return (!TextUtils.isEmpty(filePath) && filePath.endsWith(".gif")) || (!TextUtils.isEmpty(mimeType) && new MediaType(mimeType).getMinortype().equalsIgnoreCase("gif"));
    }

    /**
     * Use to load image bitmaps
     *
     */
    private class LoadPhotoTask extends CompatAsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... arg0) {
            // Reload bitmap
            if (!isGif()) {
                // GIFs skip bitmap decoding here; GifView loads them from the path in
                // onPostExecute.
                loadBitmap();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // activity is nulled in onDestroy, so results arriving after destruction are dropped.
            if (activity == null) {
                return;
            }
            if (isGif()) {
                gifView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                gifView.setVisibility(View.VISIBLE);
                // The GIF view is sized from the photo view's measured dimensions before that view
                // is hidden.
                gifView.setImagePath(filePath, photoView.getMeasuredWidth(), photoView.getMeasuredHeight(), true, true);
                photoView.setVisibility(View.GONE);
            } else {
                // When decoding produced no bitmap, neither view's visibility changes.
                if (bitmap != null) {
                    photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    photoView.setImageBitmap(bitmap);
                    photoView.resetZoom();
                    photoView.setVisibility(View.VISIBLE);
                    gifView.setVisibility(View.GONE);
                }
            }
        }
    }
}
