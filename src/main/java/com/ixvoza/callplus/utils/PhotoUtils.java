/*
 * Launches camera capture or gallery picking and turns the results into a resized image file plus
 * an optional thumbnail. The caller starts with startTakePicture or startPickFromGallery, then
 * hands its onActivityResult values to handleResult. handleResult returns a status at once and
 * does the resize inside CallbackManager.runCallback. It then posts onImageReady or onError
 * through CallbackManager.runOnUi. getPicture writes the main image with the caller's
 * ResizeStrategy and the thumbnail with ThumbnailResizeStrategy, saving the thumbnail next to it
 * with ".thumb" added to the name. The camera flow needs the same path at launch and at result
 * time, because the camera writes there and getPicture reads from it.
 */
package com.ixvoza.callplus.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.ixvoza.callplus.provider.CallPlusFileProvider;
import com.ixvoza.callplus.utils.bitmap.ResizeStrategy;
import com.ixvoza.callplus.utils.bitmap.ThumbnailResizeStrategy;

import java.io.File;
import java.io.IOException;

public class PhotoUtils {
    /**
     * These request codes are passed to startActivityForResult. handleResult recognises only these
     * two and reports NO_IMAGE_REQUEST for any other code.
     */
    public static final int REQUEST_PICK_IMAGE = 2000;
    private static final int REQUEST_TAKE_PHOTO = 1000;

    private static final String LOGTAG = PhotoUtils.class.getName();

    public static final int BUFFER_SIZE = 32768;

    /**
     * Inserts ".thumb" before the extension, where an extension is a dot after the last separator.
     * For example, "/a/pics/img.jpg" becomes "/a/pics/img.thumb.jpg". In "/a/pics.d/img" the last
     * dot sits before the last separator, so the result is "/a/pics.d/img.thumb". A null path
     * returns null.
     */
    private static String generateThumbnailPath(String inputImagePath) {
        String thumbnailPath = null;
        if (inputImagePath == null) {
            thumbnailPath = null;
        } else {
            int extensionIndex = inputImagePath.lastIndexOf('.');
            int folderIndex = inputImagePath.lastIndexOf(File.separator);
            if (extensionIndex > folderIndex) { //extension detected
                thumbnailPath = inputImagePath.substring(0, extensionIndex)+".thumb"+inputImagePath.substring(extensionIndex, inputImagePath.length());
            } else { //extension not detected
                thumbnailPath = inputImagePath+".thumb";
            }
        }
        return thumbnailPath;
    }



    /**
     * The returned ImageRequestResult carries only the result code, the source label and the
     * status type. The image files arrive later through the callback, which must be non-null
     * whenever resultCode is RESULT_OK.
     */
    public static ImageRequestResult handleResult(final Activity activity, int requestCode,
                                                  final int resultCode, final Intent data,
                                                  final ResizeStrategy resizeStrategy,
                                                  final String outputFileName,
                                                  final boolean generateThumbnail,
                                                  final ImageRequestCallback callback) {

        ImageRequestResult imageRequestResult = null;

        switch (requestCode) {

            case REQUEST_TAKE_PHOTO:
                if (resultCode == Activity.RESULT_OK) {

                    // The same path is passed as both the source and the destination. The strategy
                    // is therefore given the camera's file as input and as output.
                    CallbackManager.runCallback(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                PictureResult pictureResult = getPicture(activity,
                                        outputFileName,
                                        resizeStrategy,
                                        outputFileName,
                                        generateThumbnail, true);

                                // resizeFormat is null only when the strategy returned no format
                                // and the output file is missing or empty. That case is treated as
                                // failure and goes to onError, while a null thumbnail format is
                                // accepted.
                                if (pictureResult == null || pictureResult.resizeFormat == null) {
                                    throw new NullPointerException("Cannot get picture");
                                }

                                final ImageRequestResult innerResult = new ImageRequestResult(resultCode,
                                        "client-camera",
                                        pictureResult.picture,
                                        new File(outputFileName),
                                        pictureResult.resizeFormat.mimetype,
                                        pictureResult.thumbnail,
                                        pictureResult.thumbResizeFormat!=null ? pictureResult.thumbResizeFormat.mimetype : null,
                                        null);
                                CallbackManager.runOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onImageReady(innerResult);
                                    }
                                });
                            } catch (final Throwable t) {
                                CallbackManager.runOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onError(t);
                                    }
                                });
                            }
                        }
                    });
                    // Returned straight away while the background work is still running. It tells
                    // the caller that processing has started and that the result will come through
                    // the callback.
                    imageRequestResult = new ImageRequestResult(resultCode,
                            "client-camera", null, null, null, null, null,
                            ImageRequestResultType.PROCESSING_RESULT);
                } else {
                    imageRequestResult = new ImageRequestResult(resultCode,
                            "client-camera", null, null, null, null, null,
                            ImageRequestResultType.IMAGE_REQUEST_CANCELED);
                }
                break;
            case REQUEST_PICK_IMAGE:
                if (resultCode == Activity.RESULT_OK) {

                    CallbackManager.runCallback(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Object imagePath;
                                // A file: URI becomes a String path so the File-based resize is used;
                                // every other URI stays a Uri and is read through the resolver. A
                                // result without a data URI fails here and goes to onError.
                                if (data.getDataString().startsWith("file:")) { // file URIs are handled as plain paths
                                    imagePath = data.getData().getPath();
                                } else {
                                    imagePath = data.getData();
                                }

                                PictureResult pictureResult = getPicture(activity,
                                        imagePath,
                                        resizeStrategy,
                                        outputFileName,
                                        generateThumbnail, true);
                                if (pictureResult == null || pictureResult.resizeFormat == null) {
                                    throw new NullPointerException("Cannot get picture");
                                }
                                // Here outputImageFile is the resized copy written at
                                // outputFileName, taken from pictureResult.picture.
                                final ImageRequestResult innerResult = new ImageRequestResult(resultCode,
                                        "device-gallery",
                                        imagePath,
                                        pictureResult.picture,
                                        pictureResult.resizeFormat.mimetype,
                                        pictureResult.thumbnail,
                                        pictureResult.thumbResizeFormat!=null ? pictureResult.thumbResizeFormat.mimetype : null,
                                        null);
                                CallbackManager.runOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onImageReady(innerResult);
                                    }
                                });
                            } catch (final Throwable t) {
                                CallbackManager.runOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onError(t);
                                    }
                                });
                            }
                        }
                    });
                    imageRequestResult = new ImageRequestResult(resultCode, "device-gallery",
                            null, null, null, null, null, ImageRequestResultType.PROCESSING_RESULT);

                } else {
                    imageRequestResult = new ImageRequestResult(resultCode, "device-gallery",
                            null, null, null, null, null, ImageRequestResultType.IMAGE_REQUEST_CANCELED);
                }
                break;

            default:
                // Covers activity results that did not come from this class. The result code is
                // passed through with no source label.
                imageRequestResult = new ImageRequestResult(resultCode, null, null, null, null, null, null, ImageRequestResultType.NO_IMAGE_REQUEST);
        }

        return imageRequestResult;

    }

    /**
     * Picks the strategy overload from the source type. A Uri goes to the Uri variant; a File or a
     * String path goes to the File variant with true. Any other type, null included since
     * instanceof is false for null, throws IllegalArgumentException.
     */
    private static ResizeStrategy.ImageFormat createResizedBitmap(Context context, ResizeStrategy resizeStrategy, Object imagePath, File outputFile, boolean alwaysCopy) throws IOException {
        ResizeStrategy.ImageFormat picResizeFormat = null;
        if (imagePath instanceof Uri) {
            picResizeFormat = resizeStrategy.createResizedBitmap(context, (Uri)imagePath, outputFile); // finally compressing into file-safe stream
        } else if (imagePath instanceof File) {
            picResizeFormat = resizeStrategy.createResizedBitmap(context, (File)imagePath, outputFile, true); // finally compressing into file-safe stream
        } else if (imagePath instanceof String) {
            picResizeFormat = resizeStrategy.createResizedBitmap(context, new File((String) imagePath), outputFile, true); // finally compressing into file-safe stream
        } else {
            throw new IllegalArgumentException("Cannot get picture "+imagePath);
        }

        // When the strategy reports no format, the output file decides whether the resize counts
        // as done.
        if (picResizeFormat == null) { // no format returned, so deciding if output file is ok
            picResizeFormat = tryTodetermineImageFormat(context, outputFile);
        }
        return picResizeFormat;
    }

    /**
     * Any existing non-empty output file is labelled JPEG whatever its real content is. A missing
     * or empty file gives null, which callers treat as failure.
     */
    private static ResizeStrategy.ImageFormat tryTodetermineImageFormat(Context context, File outputFile) {
        ResizeStrategy.ImageFormat resizeFormat = null;
        if (outputFile.exists() && outputFile.length() > 0) { // output file has data, so assuming jpeg
            resizeFormat = new ResizeStrategy.ImageFormat();
            resizeFormat.compressFormat = Bitmap.CompressFormat.JPEG;
            resizeFormat.mimetype = "image/jpeg";
        }

        return resizeFormat;
    }

    /**
     * The thumbnail fields stay null when no thumbnail was requested or when making it failed.
     */
    public static class PictureResult {
        public File picture;
        public ResizeStrategy.ImageFormat resizeFormat;

        public File thumbnail;
        public ResizeStrategy.ImageFormat thumbResizeFormat;
    }

    /**
     * A failure on the main image is logged and rethrown, while a thumbnail failure is only
     * logged. The thumbnail is made from imagePath. In the camera flow imagePath is the output
     * path, so the thumbnail is read from the main image already resized.
     */
    public static PictureResult getPicture(Context context, Object imagePath, ResizeStrategy resizeStrategy, String outputFilePath, boolean generateThumbnail, boolean alwaysCopy) throws IOException {
        final File outputFile = new File(outputFilePath);

        PictureResult pictureResult = new PictureResult();
        try {
            // setting picture
            ResizeStrategy.ImageFormat picResizeFormat = createResizedBitmap(context, resizeStrategy, imagePath, outputFile, alwaysCopy);
            pictureResult.picture = outputFile;
            pictureResult.resizeFormat = picResizeFormat;
            // try to generate thumbnail as well
            if (generateThumbnail) {
                final File thumbnailFile = new File(generateThumbnailPath(outputFilePath));
                try {
                    ResizeStrategy.ImageFormat thumbResizeStrategy = createResizedBitmap(context, new ThumbnailResizeStrategy(), imagePath, thumbnailFile, true);
                    pictureResult.thumbnail = thumbnailFile;
                    pictureResult.thumbResizeFormat = thumbResizeStrategy;
                } catch (Throwable t) {
                    Logger.w(LOGTAG, "Cannot generate thumbnail from " + imagePath, t); // just warning, thumbnail may NOT be generated
                }
            }

            return pictureResult;
        } catch (Throwable t) {
            Logger.w(LOGTAG, "Cannot create gallery scaled picture of " + imagePath, t);
            // Rethrowing a Throwable compiles because only IOException or unchecked throwables can
            // reach here, and Java's precise rethrow allows that.
            throw t;
        }
    }


    /**
     * Does nothing when no app handles ACTION_IMAGE_CAPTURE. If creating the empty file fails,
     * this is only logged and the camera is still launched with a FileProvider URI for the path.
     */
    public static void startTakePicture(Activity activity, String outputPath) {
        // Ensure that there's a camera activity to handle the intent
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = new File(outputPath);
            try {
                photoFile.createNewFile();
            } catch (IOException e) {
                Logger.d(LOGTAG, "unable to createNewFile for outputPath " + outputPath);
            }

            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        CallPlusFileProvider.getUriForFile(activity,
                                "com.ixvoza.callplusdl.fileprovider", photoFile));
                takePictureIntent.putExtra("outputFormat",
                        Bitmap.CompressFormat.PNG.toString());
                activity.startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    public static void startPickFromGallery(Activity activity) {

        Intent intent = new Intent();
        intent.setType("image/*");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            startIntentPickOld(activity, intent);
        } else {
            startIntentPickNew(activity, intent);
        }

    }

    private static void startIntentPickOld(Activity activity, Intent intent) {
        intent.setAction(Intent.ACTION_GET_CONTENT);
        activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_PICK_IMAGE);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void startIntentPickNew(Activity activity, Intent intent) {
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // setFlags replaces any flags already on the intent, so only the persistable-permission
        // flag is set.
        intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    /**
     * Status of the synchronous value returned by handleResult. NO_IMAGE_REQUEST means the request
     * code was not one of this class's codes.
     */
    public static enum ImageRequestResultType {

        NO_IMAGE_REQUEST,

        /**
         * Image request was canceled
         */
        IMAGE_REQUEST_CANCELED,

        /**
         * Image request was OK, and now processing results in background
         */
        PROCESSING_RESULT;

    }

    /**
     * Results returned by handleResult have null files and mimetypes. Results passed to
     * onImageReady have those filled in and a null resultType.
     */
    public static class ImageRequestResult {

        public final int resultCode;
        public final String pictureSource;

        public final File outputImageFile;
        public final String outputMimetype;

        public final File thumbnailFile;
        public final String thumbnailMimetype;
        public final ImageRequestResultType resultType;

        public ImageRequestResult(int resultCode, String pictureSource, Object originalImage, File outputImageFile, String outputMimetype, File thumbnailFile, String thumbnailMimetype, ImageRequestResultType resultType) {
            this.resultCode = resultCode;
            this.pictureSource = pictureSource;
            this.outputImageFile = outputImageFile;
            this.outputMimetype = outputMimetype;
            this.thumbnailFile = thumbnailFile;
            this.thumbnailMimetype = thumbnailMimetype;
            this.resultType = resultType;
        }
    }

    /**
     * For a RESULT_OK result, handleResult posts onImageReady when processing succeeds, or onError
     * with the thrown error otherwise. Both are posted through CallbackManager.runOnUi.
     */
    public interface ImageRequestCallback {
        public void onImageReady(ImageRequestResult imageRequestResult);

        public void onError(Throwable error);
    }
}
