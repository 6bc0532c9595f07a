/*
 * Lets the user pan and pinch-zoom a decoded image inside an ImageView and then saves the visible
 * area as a chat background. setupViews reads the file path and contact id from the arguments and
 * measures the display. It then decodes the image, downsampling it to the GL max texture size when
 * needed, applies any EXIF rotation, and fits the result with updateImageMatrix. onTouch edits
 * imageMatrix from savedMatrix and a touch mode: 0 is idle, 1 is drag and 2 is pinch.
 * translateImage and zoomImage clamp position and scale, and rotation is baked into the bitmap
 * itself, so the matrix only ever holds scale and translation. The use button captures the view's
 * pixels to a temporary file and either returns that path or hands it to ChatBackgroundController,
 * while back and invalid images return RESULT_FIRST_USER with the original path.
 */
package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.opengl.GLES10;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.controller.BackgroundImageListener;
import com.calmetra.wmc.chats.controller.ChatBackgroundController;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.RaisedButton;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.utils.AppUtils;

import java.io.IOException;
import java.nio.IntBuffer;

/**
 * Fragment that allows the user to manually crop and position an image
 * chosen to be a chat background.
 */
public class ChatBackgroundCropFragment extends BaseFragment implements View.OnTouchListener, BackgroundImageListener {

    // Hosting activity
    private ChatBackgroundCropActivity cropActivity;

    // View
    private ImageView imageView;
    /**
     * Path of the source image from the arguments; EXIF orientation is also read from this file.
     */
    private String filePath;

    // Display size
    private int displayWidth;
    /**
     * Usable height, after setupViews and onConfigurationChanged subtract the area above the
     * visible display frame.
     */
    private int displayHeight;

    // Info toast
    private View infoToast;
    /**
     * The value "default_background" makes the use button return the cropped path to the activity
     * instead of applying it through the controller.
     */
    private String contactId;

    // Scale and move
    private Matrix imageMatrix;
    /**
     * Copy of imageMatrix taken when a gesture starts; each move rebuilds from it, so total finger
     * travel is applied once rather than summed per event.
     */
    private Matrix savedMatrix;
    /**
     * 0 means idle, 1 means one-finger drag and 2 means two-finger pinch.
     */
    private int touchMode;
    private PointF startPoint;
    /**
     * Pinch pivot, fixed when the second finger goes down and not updated while the fingers move.
     */
    private PointF midPoint;
    /**
     * Finger spacing when the pinch started; later spacings are divided by it to get the zoom
     * factor.
     */
    private float oldDistance;

    /**
     * Recomputed by every fit, so the smallest zoom depends on the current bitmap and display
     * size.
     */
    private float minScale;
    private final float maxScale;

    // Chat background
    private ChatBackgroundController chatBackgroundHandler;
    /**
     * Current decoded and possibly rotated image; it is recycled in onDestroy.
     */
    private Bitmap bitmap;

    /**
     * Instantiates a new custom background fragment.
     */
    public ChatBackgroundCropFragment() {
        // Largest zoom; fitImageToView caps the initial scale with it and zoomImage caps pinches
        // with it.
        maxScale = 10.0f;
        minScale = 1f;

        imageMatrix = new Matrix();
        savedMatrix = new Matrix();
        touchMode = 0;
        startPoint = new PointF();
        midPoint = new PointF();
        oldDistance = 1f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_background_crop, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be a ChatBackgroundCropActivity; without a host, no views
        // are set up.
        cropActivity = (ChatBackgroundCropActivity) getActivity();
        // The controller receives this fragment as its BackgroundImageListener.
        chatBackgroundHandler = new ChatBackgroundController(this);
        if (cropActivity != null) {
            setupViews();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bitmap != null) {
            // The drawable is cleared next so the view no longer points at the recycled bitmap.
            bitmap.recycle();
        }
        if (imageView != null) {
            imageView.setImageDrawable(null);
            imageView = null;
        }
    }

    /**
     * Inits the views.
     */
    private void setupViews() {
        if (getView() != null) {
            // Both values are read before any button can be pressed, because the button handlers
            // and the EXIF step use them.
            filePath = getArguments().getString("com.ixvoza.messaging.intent.extra.FILE_PATH");
            contactId = getArguments().getString("com.ixvoza.messaging.intent.extra.CONTACT_ID");
            setupActionBar();
            infoToast = getView().findViewById(R.id.ll_info_toast);
            RaisedButton b_back = (RaisedButton) getView().findViewById(R.id.b_back);
            b_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back returns RESULT_FIRST_USER with the original file path, the same result as
                    // an invalid image.
                    cropActivity.finishWithResult(Activity.RESULT_FIRST_USER,
                            filePath);
                }
            });
            RaisedButton b_use = (RaisedButton) getView().findViewById(R.id.b_use);
            b_use.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The view's pixels, with the current matrix applied, are exactly the crop
                    // that gets saved.
                    hideInfoToast();
                    // Capture the visible crop and store it
                    imageView.setDrawingCacheEnabled(true);
                    imageView.setDrawingCacheBackgroundColor(Color.WHITE);
                    imageView.buildDrawingCache();
                    Bitmap bitmap = null;
                    try {
                        // The cache is copied, so the bitmap survives destroyDrawingCache below; a
                        // null cache makes createBitmap throw, which the NullPointerException
                        // branch catches.
                        bitmap = Bitmap.createBitmap(imageView.getDrawingCache());
                    } catch (OutOfMemoryError e) {
                        Logger.warn("ChatBackgroundCropFragment", "OutOfMemoryError getting DrawingCache");

                    } catch (NullPointerException e) {
                        Logger.warn("ChatBackgroundCropFragment", "NullPointerException getting DrawingCache");
                    }
                    imageView.destroyDrawingCache();
                    imageView.setDrawingCacheEnabled(false);
                    // Without a drawing cache, draw the view into a new bitmap
                    if (bitmap == null) {
                        int width = imageView.getWidth();
                        int height = imageView.getHeight();
                        if (width > 0 && height > 0) {
                            try {
                                // Create bitmap with the view dimensions
                                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(bitmap);
                                // Lays the view out at its current size so draw paints the same
                                // area the user sees.
                                imageView.layout(0, 0, width, height);
                                imageView.draw(canvas);
                            } catch (OutOfMemoryError e) {
                                Logger.warn("ChatBackgroundCropFragment", "OutOfMemoryError creating bitmap");
                            } catch (Exception e) {
                                Logger.warn("ChatBackgroundCropFragment", "Error creating bitmap : " + e.toString());
                            }
                        } else {
                            Logger.warn("ChatBackgroundCropFragment", "width <= 0 or height <= 0");
                        }
                    }

                    if (bitmap != null) {
                        // A fixed file name, so each crop overwrites the previous temporary one.
                        String path = StorageManager.getInstance().getTemporaryFilesPath() + "temp_cropped_background";
                        AppUtils.storeBitmapToFolder(bitmap, path);
                        if ("default_background".equals(contactId)) {
                            cropActivity.finishWithResult(Activity.RESULT_OK, path);
                        } else {
                            // The final argument is passed as true to the controller, which then
                            // applies the cropped file.
                            chatBackgroundHandler.handleSelectedChatBackground(cropActivity, path, contactId, true);
                        }
                    } else {
                        // No image could be captured, so the activity simply finishes without
                        // returning a path.
                        cropActivity.finish();
                    }
                }
            });
            String backButtonText = getArguments().getString("com.ixvoza.messaging.intent.extra.EXTRA_BACKGROUND_CROP_BACK_BUTTON_TEXT");
            if (backButtonText != null) {
                b_back.setText(backButtonText);
            }
            imageView = (ImageView) getView().findViewById(R.id.iv_image);
            imageView.setOnTouchListener(this);

            // Display size must be known before decodeImage, because the ImageResizer branch
            // targets it and the later fit uses it.
            int[] screenSize = AppUtils.getDisplayDimensions(cropActivity);
            displayWidth = screenSize[0];
            displayHeight = screenSize[1];
            // Exclude the area above the visible display frame
            Rect r = new Rect();
            cropActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            displayHeight = displayHeight - r.top;

            decodeImage();
            if (bitmap == null) {
                // A null bitmap means decoding failed or stayed too large even at a sample factor
                // of 32.
                showInvalidImageAndFinish();
            } else {
                // Rotate the image if required
                ExifInterface exif;
                try {
                    exif = new ExifInterface(filePath);
                    // A missing tag yields -1, which falls to the default case and leaves the
                    // image as decoded.
                    int val = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                    switch (val) {
                        case ExifInterface.ORIENTATION_NORMAL:
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotateImage(90);
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotateImage(180);
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotateImage(270);
                            break;

                        default:
                            break;
                    }
                } catch (IOException e) {
                    // An unreadable EXIF block only skips rotation; the image is still shown.
                    e.printStackTrace();
                }
                updateImageMatrix();
            }
        }
    }

    /**
     * Show invalid image and finish activity
     */
    private void showInvalidImageAndFinish() {
        // The toast is posted to the UI thread because rotateImage can also reach this method; the
        // finish call that follows does not wait for it.
        cropActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(cropActivity, R.string.chat_invalid_image, Toast.LENGTH_SHORT).show();
            }
        });
        cropActivity.finishWithResult(Activity.RESULT_FIRST_USER, filePath);
    }

    /**
     * Sets the action bar
     */
    private void setupActionBar() {
        if (getView() != null) {
            ActionBar actionBar = (ActionBar) getView().findViewById(R.id.ab_actionbar);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowBackEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowTitleIconEnabled(false);
            actionBar.setDisplayShowSubtitleEnabled(false);
            actionBar.hideStatusRollout(false, null, null);
            actionBar.setBackIcon(WmcApplication.getAttributeId(R.attr.actionBarCancelIcon));
            actionBar.setBackAction(createBackAction());
            actionBar.setTitle(R.string.chat_background_preview);
            actionBar.addAction(createRotateAction());
            actionBar.setDisplayShowBackSeparator(false);
            View rootView = actionBar.findViewById(R.id.rl_actionbar_root);
            // Gives the action bar the translucent white background defined by the
            // vf_white_80_opacity color.
            rootView.setBackgroundColor(cropActivity.getResources().getColor(R.color.vf_white_80_opacity));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-measures exactly as setupViews does, then refits, which discards the user's current
        // pan and zoom.
        int[] screenSize = AppUtils.getDisplayDimensions(cropActivity);
        displayWidth = screenSize[0];
        displayHeight = screenSize[1];
        // Exclude the area above the visible display frame
        Rect r = new Rect();
        cropActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        displayHeight = displayHeight - r.top;
        updateImageMatrix();
    }

    private IAction createBackAction() {
        return new IAction() {
            @Override
            public void performAction(View view) {
                // Routes the cancel icon through the activity's normal back handling.
                cropActivity.onBackPressed();
            }

            @Override
            public int getDrawable() {
                return WmcApplication.getAttributeId(R.attr.actionBarCancelIcon);
            }
        };
    }

    private IAction createRotateAction() {
        return new IAction() {

            @Override
            public void performAction(View view) {
                hideInfoToast();
                // Minus 90 turns the bitmap counterclockwise, and updateImageMatrix then refits it
                // to the display, since its width and height have swapped.
                rotateImage(-90);
                updateImageMatrix();
            }

            @Override
            public int getDrawable() {
                return WmcApplication.getAttributeId(R.attr.actionBarRotateButton);
            }
        };
    }

    /**
     * Fits bitmap to display size.
     */
    private void fitImageToView() {

        float imageWidth = bitmap.getWidth();
        float imageHeight = bitmap.getHeight();

        float scale;
        // The larger ratio makes the image cover the display, cropping one axis. Example: a
        // 1080x1920 display with a 2000x1000 image gives ratios 1.92 and 0.54, so the scale is
        // 1.92 and the image becomes 3840x1920.
        scale = Math.max(displayHeight / imageHeight, displayWidth / imageWidth);
        scale = scale > maxScale ? maxScale : scale;
        // The smaller ratio fits the whole image inside the display, and it never goes above 1. In
        // the example, minScale is 0.54, so the user can zoom out until the full width shows.
        minScale = Math.min(displayHeight / imageHeight, displayWidth / imageWidth);
        minScale = minScale > 1 ? 1 : minScale;

        // Centres the scaled image; in the example x = (1080 - 3840) / 2 = -1380 and y = 0.
        float x = (displayWidth - imageWidth * scale) / 2;
        float y = (displayHeight - imageHeight * scale) / 2;

        // Posts onto imageMatrix, so the caller must start from a fresh matrix or the scales
        // compound.
        imageMatrix.postScale(scale, scale);
        imageMatrix.postTranslate(x, y);
    }

    /**
     * Rotate the image.
     *
     * @param rotate the rotation in degrees
     */
    private void rotateImage(int rotate) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);
        try {
            // Replaces the bitmap with a rotated copy, so later width and height reads see the
            // swapped size.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        } catch (OutOfMemoryError e) {
            // Downscale to the max texture size before rotating
            BitmapFactory.Options options = new BitmapFactory.Options();
            boolean failed = false;
            IntBuffer buffer = IntBuffer.allocate(1);
            GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, buffer);
            // A zero result falls back to 2048.
            int maxTextureSize = buffer.get(0);
            if (maxTextureSize == 0) {
                maxTextureSize = 2048;
            }

            int h = bitmap.getHeight();
            int w = bitmap.getWidth();
            // The sample factor is the ceiling of the larger side over the texture limit. Example:
            // 5000x3000 with a 4096 limit gives ratios 2 and 1, so the image is scaled to
            // 2500x1500 before rotating.
            int heightRatio = (int) Math.ceil(h / (double) (maxTextureSize));
            int widthRatio = (int) Math.ceil(w / (double) (maxTextureSize));
            int sampleFactor = Math.max(heightRatio, widthRatio);
            do {
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleFactor;
                failed = false;
                try {
                    bitmap = Bitmap.createScaledBitmap(bitmap, w / sampleFactor, h / sampleFactor, false);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                } catch (OutOfMemoryError e2) {
                    // Image is too big, try to sample the picture to reduce the
                    // size
                    sampleFactor = sampleFactor << 1;
                    if (sampleFactor > 32) {
                        showInvalidImageAndFinish();
                        Logger.error("ChatBackgroundCropFragment", "Image is too big.");
                        break;
                    }
                    failed = true;
                }
            } while (failed);
        }
    }

    private void updateImageMatrix() {
        // A fresh matrix is needed because fitImageToView posts onto the existing one.
        imageMatrix = new Matrix();
        fitImageToView();
        imageView.setImageMatrix(imageMatrix);
        imageView.setImageBitmap(bitmap);
        // Syncs savedMatrix so the next gesture starts from the fitted position.
        savedMatrix.set(imageMatrix);
    }

    private void decodeImage() {

        // Get max texture size. If bigger, image bitmap should be sampled before
        // decoding.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads only the dimensions, without allocating pixels, to decide whether sampling is
        // needed.
        BitmapFactory.decodeFile(filePath, options);
        int h = options.outHeight;
        int w = options.outWidth;
        IntBuffer buffer = IntBuffer.allocate(1);
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, buffer);
        int maxTextureSize = buffer.get(0);
        if (maxTextureSize == 0) {
            maxTextureSize = 2048;
        }

        if (h > maxTextureSize || w > maxTextureSize) {
            boolean failed = false;
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            int heightRatio = (int) Math.ceil(h / (double) (maxTextureSize));
            int widthRatio = (int) Math.ceil(w / (double) (maxTextureSize));
            // Example: a 10000x4000 file with a 4096 limit gives a factor of 3, so the image ends
            // up 3333x1333.
            int sampleFactor = Math.max(heightRatio, widthRatio);
            do {
                options2.inJustDecodeBounds = false;
                options2.inSampleSize = sampleFactor;
                try {
                    // inSampleSize is only a hint that the decoder may round to a power of two, so
                    // the scaled copy below enforces the exact w / sampleFactor by h /
                    // sampleFactor size.
                    bitmap = BitmapFactory.decodeFile(filePath, options2);
                    if (bitmap == null) {
                        // A file that cannot be decoded leaves bitmap null, and setupViews then
                        // treats the image as invalid.
                        return;
                    }
                    bitmap = Bitmap.createScaledBitmap(bitmap, w / sampleFactor, h / sampleFactor, false);
                    failed = false;
                } catch (OutOfMemoryError e2) {
                    // Image is too big, try to sample the picture to reduce the
                    // size
                    sampleFactor = sampleFactor << 1;
                    if (sampleFactor > 32) {
                        // Giving up leaves bitmap null, which setupViews reports as an invalid
                        // image.
                        bitmap = null;
                        Logger.error("ChatBackgroundCropFragment", "Image is too big.");
                        break;
                    }
                    failed = true;
                }
            } while (failed);
        } else {
            // Image fits the max texture size, use the ImageResizer implementation
            bitmap = ImageResizer.decodeSampledBitmapFromFile(filePath, displayWidth, displayHeight);
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            // touch down
            case MotionEvent.ACTION_DOWN:

                // Hide info message
                hideInfoToast();
                // Records the matrix and finger position at the start of a drag, and enters drag
                // mode.
                savedMatrix.set(imageMatrix);
                startPoint.set(event.getX(), event.getY());
                touchMode = 1;
                break;

            // touch up
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends the gesture; after a pinch, panning resumes only at the
                // next ACTION_DOWN.
                touchMode = 0;
                break;

            // touch move
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    // Rebuilds from savedMatrix and applies the total offset from startPoint, then
                    // clamps it.
                    imageMatrix.set(savedMatrix);
                    translateImage(event.getX() - startPoint.x, event.getY()
                            - startPoint.y);
                } else if (touchMode == 2) {
                    float newDist = getPointerSpacing(event);
                    // Spacing of 10 px or less is ignored so the ratio does not jump when the
                    // fingers nearly touch.
                    if (newDist > 10.0f) {
                        imageMatrix.set(savedMatrix);
                        float scale = newDist / oldDistance;
                        zoomImage(scale);
                        // A zero move re-runs the edge clamping after the zoom changed the image
                        // size.
                        translateImage(0, 0);
                    }
                }
                break;

            // Multiple finger touch
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDistance = getPointerSpacing(event);
                // Pinch mode starts only when the fingers are more than 10 px apart, and
                // oldDistance must stay nonzero as the divisor.
                if (oldDistance > 10.0f) {
                    savedMatrix.set(imageMatrix);
                    calculateMidPoint(midPoint, event);
                    touchMode = 2;
                }
                break;
            default:
                break;
        }
        view.setImageMatrix(imageMatrix);
        // Returning true keeps the later events of the gesture coming to this listener.
        return true;
    }

    /**
     * Zooms the image around the midpoint between the two fingers.
     *
     * @param scale the scale
     */
    private void zoomImage(float scale) {
        float[] matrixValues = new float[9];
        imageMatrix.getValues(matrixValues);
        float currentScale = matrixValues[Matrix.MSCALE_X];

        // Limits the product rather than the factor. Example: at scale 2 with maxScale 10, a
        // factor of 6 would reach 12, so it is cut to 5 and the result is exactly 10.
        if (currentScale * scale > maxScale) {
            scale = maxScale / currentScale;
        } else if (currentScale * scale < minScale) {
            scale = minScale / currentScale;
        }
        imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
    }

    /**
     * Translate image position.
     *
     * @param deltaX the x position to translate
     * @param deltaY the y position to translate
     */
    private void translateImage(float deltaX, float deltaY) {
        float[] matrixValues = new float[9];
        imageMatrix.getValues(matrixValues);
        float translateY = matrixValues[Matrix.MTRANS_Y];
        float translateX = matrixValues[Matrix.MTRANS_X];
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float height = bitmap.getHeight() * scaleX;
        float width = bitmap.getWidth() * scaleX;
        float x = translateX + deltaX;
        float y = translateY + deltaY;
        RectF bitmapRect = new RectF(x, y, width + x, height + y);
        // When the image is taller than the view, this is positive only if the image has a gap
        // below while it still overhangs at the top. It then moves down by the smaller of the two.
        // Example: view height 1000 and scaled image height 1200 with top at -300 puts the bottom
        // at 900, so the values are 100 and 300. The image moves down 100, to top -200 and bottom
        // 1000.
        final float diffHeight = Math.min(imageView.getHeight() - bitmapRect.bottom, 0 - bitmapRect.top);
        // The mirror case: a gap above while the image overhangs below gives a negative value, and
        // the image moves up by the smaller amount. For an image shorter than the view, the two
        // rules keep it inside the view.
        final float diffHeight2 = Math.max(imageView.getHeight() - bitmapRect.bottom, 0 - bitmapRect.top);
        // The same clamping applied horizontally, using the view width instead of its height.
        final float diffWidth = Math.min(0 - bitmapRect.left, imageView.getWidth()
                - bitmapRect.right);
        final float diffWidth2 = Math.max(0 - bitmapRect.left, imageView.getWidth()
                - bitmapRect.right);
        deltaY = (diffHeight > 0) ? deltaY + diffHeight : deltaY;
        deltaY = (diffHeight2 < 0) ? deltaY + diffHeight2 : deltaY;
        deltaX = (diffWidth > 0) ? deltaX + diffWidth : deltaX;
        deltaX = (diffWidth2 < 0) ? deltaX + diffWidth2 : deltaX;

        imageMatrix.postTranslate(deltaX, deltaY);

    }

    /**
     * Pointer spacing.
     *
     * @param event the event
     * @return the float
     */
    private float getPointerSpacing(MotionEvent event) {
        // Uses pointer indices 0 and 1, so at least two pointers must be down; onTouch calls it
        // only on a second pointer or in pinch mode.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Calculates the midpoint between the two fingers
     *
     * @param point the point
     * @param event the event
     */
    private void calculateMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    @Override
    public void applyBackgroundImage(Bitmap chatBackground) {

    }

    /**
     * Hide info toast.
     */
    private void hideInfoToast() {
        // Only starts a fade when the toast is showing and not already animating, so repeated
        // touches do not restart it.
        if (infoToast != null && infoToast.getVisibility() == View.VISIBLE && infoToast.getAnimation() == null) {
            AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
            alpha.setDuration(500);
            infoToast.startAnimation(alpha);
            alpha.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (infoToast != null) {
                        // Hides the toast after the 500 ms fade, so it stops taking space; the
                        // null check covers a cleared view.
                        infoToast.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
}
