package com.calmetra.wmc.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.sdk.filestore.FileStoreOutputStream;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.ImageInfo;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.UtilsHolder;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Storage operations backed by StorageFolders. storageInitialized caches the last
 * StorageFolders.initialize() result, and initializeStorageIfNeeded retries while it is false.
 */
class StorageManagerImpl implements StorageApi {
    private static final String TAG = "StorageManagerImpl";

    private boolean storageInitialized;

    /**
     * Reset to false at the start of every getFile call and checked after each buffer is written;
     * when true the copy stops and getFile returns null.
     */
    private volatile boolean cancelRequested;

    StorageManagerImpl() {
        storageInitialized = StorageFolders.initialize();
    }

    /**
     * Check if the storage is still available and check if a migration
     * can be done if needed.
     */
    @Override
    public synchronized void initializeStorageIfNeeded() {
        if (!storageInitialized) {
            storageInitialized = StorageFolders.initialize();
        }

        // A migration is enqueued only when none is running and the preference does not record one
        // as completed. The method is synchronized so two callers cannot both enqueue from here.
        if (!StorageFolders.migrationRunning) {
            boolean wasMigrated = PreferencesHelper.wasStorageMigrationCompleted(WmcApplication.getContext());

            if (!wasMigrated) {
                StorageFolders.enqueueMigrationIfNeeded();
            }
        }
    }

    /**
     * Refreshes the storage initialization state.
     */
    void refreshStorageState() {
        // Unlike initializeStorageIfNeeded, this always re-runs initialize, so a previously true
        // state can turn false.
        storageInitialized = StorageFolders.initialize();
    }

    /**
     * Returns the current state of the external storage.
     */
    private String getStorageState() {
        return Environment.getExternalStorageState();
    }

    @Override
    public void cancelGetFile() {
        cancelRequested = true;
    }

    @Override
    public void getVideoPath(VideoLoadingListener callback, Context context, Intent data) {
        // The folder path is read here on the calling thread, before the task starts.
        VideoLoadingParams params = new VideoLoadingParams();
        params.context = context;
        params.intent = data;
        params.photosVideosSentDirPath = StorageFolders.getPhotosVideosSentFilesPath();
        // THREAD_POOL_EXECUTOR lets the copy run in parallel instead of queueing behind other
        // AsyncTasks on the default serial executor.
        new VideoLoadingTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Notify the system of status change on a specific file
     *
     * @param filename path to file to scan
     */
    @Override
    public void scanFile(String filename) {
        // Does nothing unless external storage is mounted.
        if (Environment.MEDIA_MOUNTED.equals(getStorageState())) {
            File srcFile = new File(filename);
            // A missing source is only logged; the scan broadcast is still sent.
            if (!srcFile.exists() || !srcFile.isFile()) {
                Logger.debug(TAG, "Source file unavailable [" + filename + "]");
            }

            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(new File(filename)));
            WmcApplication.getContext().sendBroadcast(intent);
        }
    }

    /**
     * Creates a new uniquely named audio file and returns its path, or an empty string on failure
     */
    @Override
    public String getNewAudioFilePath(String prefix, String suffix) {
        // An empty string, not null, is the failure value callers must test for.
        String filePath = "";
        try {
            // createTempFile inserts a unique part between prefix and suffix and rejects a prefix
            // shorter than three characters.
            filePath = File.createTempFile(prefix, suffix, new File(getAudioFilesPath())).getAbsolutePath();
        } catch (IOException e) {
            Logger.error(TAG, "getNewAudioFilePath | file not create | exception = " + e.getMessage());
        }

        return filePath;
    }

    /**
     * Return the temporary files folder
     */
    @Override
    public String getTemporaryFilesPath() {
        return StorageFolders.getTemporaryFilesPath();
    }

    /**
     * Return the received files folder
     */
    @Override
    public String getReceivedFilesPath() {
        return StorageFolders.getReceivedFilesPath();
    }

    /**
     * Return the temporary multimedia files folder
     */
    @Override
    public String getTemporaryMmsFilesPath() {
        return StorageFolders.getTemporaryMmsFilesPath();
    }

    /**
     * Return the sent pictures and videos folder
     */
    @Override
    public String getPhotosVideosSentFilesPath() {
        return StorageFolders.getPhotosVideosSentFilesPath();
    }

    @Override
    public String getAudioFilesPath() {
        return StorageFolders.getAudioFilesPath();
    }

    /**
     * Resize an image file and save it to the given destination
     *
     * @param inPath       Path of the image to be resized
     * @param destination  Destination path of the resized image
     * @param resizeTarget Maximum side dimension of the image
     * @param quality      Scale of quality of the new image
     */
    @Override
    public void resizeImage(String inPath, FileStorePath destination, int resizeTarget, int quality) {
        // Returns without writing the destination when storage is unmounted or the source is
        // missing.
        if (!Environment.MEDIA_MOUNTED.equals(getStorageState())) {
            return;
        }

        File srcFile = new File(inPath);
        if (!srcFile.exists()) {
            return;
        }

        FileInputStream fileStream = null;
        Bitmap bitmap;

        try {
            // Get the dimensions of the original picture
            BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
            // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
            decodingOptions.inJustDecodeBounds = true;
            fileStream = new FileInputStream(srcFile);
            BitmapFactory.decodeStream(fileStream, null, decodingOptions);
            // The bounds pass consumed this stream, so a new one is opened for the real decode.
            fileStream.close();

            // Determine how much to scale down the image
            int maxSize = Math.max(decodingOptions.outHeight, decodingOptions.outWidth);
            // Example: 4000x3000 with resizeTarget 1280 gives ceil(3.125) = 4. An image already
            // within the target gives 1, meaning no downsampling.
            int scaleFactor = (int) Math.ceil(1.0 * maxSize / resizeTarget);
            // Decode the image file into a downsampled Bitmap
            decodingOptions = new BitmapFactory.Options();
            decodingOptions.inSampleSize = scaleFactor;
            fileStream = new FileInputStream(srcFile);
            // This second stream is closed in the finally block.
            bitmap = BitmapFactory.decodeStream(fileStream, null, decodingOptions);
        } catch (IOException e) {
            Logger.error(TAG, "Problem decoding image" + e.getMessage());
            return;
        } catch (OutOfMemoryError oome) {
            Logger.error(TAG, "Problem decoding image - OutOfMemoryError: " + oome.getMessage());
            return;
        } finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    Logger.debug(TAG, "resizeImage unable to close FileInputStream! e=" + e.toString());
                }
            }
        }

        if (bitmap == null) {
            Logger.debug(TAG, "Couldn't create resized image");
            return;
        }

        bitmap = AppUtils.handleRotation(inPath, bitmap, -1);

        FileStoreOutputStream outFileStream = null;

        // Save the new bitmap
        try {
            outFileStream = new FileStoreOutputStream(destination);
            // PNG ignores the quality argument; only JPEG uses it.
            if (bitmap.hasAlpha()) {
                // if the bitmap has transparency, it must be saved in PNG format,
                // otherwise, it will be displayed over white background
                bitmap.compress(Bitmap.CompressFormat.PNG, quality, outFileStream);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outFileStream);
            }
            outFileStream.flush();
        } catch (Exception e) {
            Logger.debug(TAG, "Couldn't save resized image");
        } finally {
            if (outFileStream != null) {
                try {
                    outFileStream.close();
                } catch (IOException e1) {
                    Logger.debug(TAG, "resizeImage unable to close FileStoreOutputStream! e=" + e1.toString());
                }
            }
            // Recycled in finally so the pixels are released even when saving fails; the bitmap
            // must not be used after this.
            bitmap.recycle();
        }
    }

    /**
     * Returns the input path unchanged when it already fits. Otherwise each pass decodes the
     * original again with a doubled sample size (2, 4, 8, ...), and the loop ends when a
     * produced file is at most maxMMSSize bytes, or when resizing fails and the input path comes back.
     */
    @Override
    public String resizeImageMMS(File inputFile, long maxMMSSize) {
        long inputLength = inputFile.length();
        String outputPath = null;
        if (inputLength <= maxMMSSize) {
            outputPath = inputFile.getAbsolutePath();
        } else {
            int ratio = 2;

            boolean imageResized = false;
            File finalFile = null;
            do {
                String newPath = saveResizedImage(inputFile.getAbsolutePath(), ratio);
                finalFile = new File(newPath);
                if (finalFile.length() <= maxMMSSize || finalFile.getAbsolutePath().equals(inputFile.getAbsolutePath())) {
                    imageResized = true;

                } else {
                    ratio <<= 1;

                    //tries to remove the file if the new path is not the same as the one chosen by the user
                    if (!finalFile.getAbsolutePath().equals(inputFile.getAbsolutePath()) && !finalFile.delete()) {
                        Logger.debug(TAG, "Unable to delete file");
                    }
                }
            } while (!imageResized);
            outputPath = finalFile.getAbsolutePath();
        }

        return outputPath;
    }

    /**
     * Resize an image file into the temporary files folder.
     *
     * @param filePath   Path of the image to be resized.
     * @param resizeBy   Factor in which the original image will be decreased.
     * @return The path of the resized image, or the original path if it could not be resized.
     */
    private String saveResizedImage(String filePath, int resizeBy) {
        String outPath;
        if (!Environment.MEDIA_MOUNTED.equals(getStorageState())) {
            return filePath;
        }

        File srcFile = new File(filePath);
        if (!srcFile.exists()) {
            return filePath;
        }

        Bitmap bitmap;
        FileInputStream fileStream = null;
        try {
            // Get the dimensions of the original picture
            BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
            decodingOptions.inJustDecodeBounds = true;
            fileStream = new FileInputStream(srcFile);
            BitmapFactory.decodeStream(fileStream, null, decodingOptions);
            fileStream.close();

            // Decode the image file into a downsampled Bitmap
            decodingOptions = new BitmapFactory.Options();
            decodingOptions.inSampleSize = resizeBy;
            fileStream = new FileInputStream(srcFile);
            bitmap = BitmapFactory.decodeStream(fileStream, null, decodingOptions);
            fileStream.close();
        } catch (IOException e) {
            Logger.error(TAG, "Problem decoding image" + e.getMessage());
            return filePath;
        } catch (OutOfMemoryError oome) {
            Logger.error(TAG, "Problem decoding image - OutOfMemoryError: " + oome.getMessage());
            return filePath;
        } finally {
            closeQuietly(fileStream);
        }

        if (bitmap == null) {
            Logger.debug(TAG, "Couldn't create resized image");
            return filePath;
        }

        bitmap = AppUtils.handleRotation(filePath, bitmap, -1);

        String[] pathParts = filePath.split("/");
        String fileName;
        int pathLength = pathParts.length;
        // Only a path made entirely of slashes splits into zero parts; a timestamped name is used
        // then.
        if (pathLength == 0) {
            fileName = "tempImage_" + System.currentTimeMillis();
        } else {
            fileName = pathParts[pathLength - 1];
        }

        // Re-run so the temporary folder exists; the result is not stored in storageInitialized.
        StorageFolders.initialize();
        outPath = StorageFolders.getTemporaryFilesPath() + fileName;

        outPath = ensureFileIsUnique(outPath);

        // Save the new bitmap
        OutputStream outFileStream = null;
        try {
            File outFile = new File(outPath);
            outFileStream = new FileOutputStream(outFile);
            // PNG is written at 100, which it ignores, and JPEG at quality 75.
            if (bitmap.hasAlpha()) {
                // if the bitmap has transparency, it must be saved in PNG format,
                // otherwise, it will be displayed over white background
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outFileStream);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, outFileStream);
            }
            outFileStream.flush();
            outFileStream.close();
        } catch (Exception e) {
            Logger.debug(TAG, "Couldn't save resized image");
            return filePath;
        } finally {
            closeQuietly(outFileStream);
            bitmap.recycle();
        }

        Logger.debug(TAG, "Resized image saved: " + outPath);
        return outPath;
    }

    /*
     * Utility method to check if a given file path already exists
     * and rename it if it does.
     * All retrieved files are placed in the same directory and sometimes with the same name.
     * The convention is that in such cases we append the "_N" (where N is a number) to the
     * original name while keeping the extension so the user is able to open it if it is media.
     */
    @Override
    public String ensureFileIsUnique(String filePath) {
        String[] fileNameExt = splitFileNameAndExtension(filePath);
        if (fileNameExt == null) {
            return null;
        }
        String baseName = fileNameExt[0];
        String extension = fileNameExt[1];

        //Check if the file exists. If so, try to add _N (where N is an integer) to it.
        int count = 0;
        File file = new File(filePath);
        String newName;
        while (file.exists()) {
            newName = baseName + "_" + count + extension;
            file = new File(newName);
            filePath = newName;
            count++;
        }

        return filePath;
    }

    /**
     * Splits a file name in two parts: filename (with path) without extension and extension (could be empty)
     */
    private String[] splitFileNameAndExtension(String filePath) {
        if (filePath == null || filePath.equals("")) {
            return null;
        }

        String fileName;
        String extension;
        int posToSplit = filePath.lastIndexOf('.');
        if (posToSplit < 0) {
            posToSplit = filePath.length();
        }
        fileName = filePath.substring(0, posToSplit);
        // Example: /d/a.tar.gz gives /d/a.tar and .gz. A path with no dot gives an empty
        // extension.
        extension = posToSplit < filePath.length() ? filePath.substring(posToSplit) : "";
        return new String[]{fileName, extension};
    }

    /**
     * Returns the path of the external directory.
     */
    @Override
    public String getExternalDirPath() {
        return StorageFolders.getExternalStorageRoot();
    }

    /**
     * Copies a file back into the appropriate content folder.
     *
     * @return full path if successful. Null otherwise.
     */
    @Override
    public String copyFileToReceivedDir(String srcPath, String fileName) {
        String savedPath = null;
        // The return value is ignored; the call only refreshes the folders before the path is
        // built.
        StorageFolders.initialize(); // refresh status to ensure consistency
        if (Environment.MEDIA_MOUNTED.equals(getStorageState())) {
            String filePath = StorageFolders.getReceivedFilesPath() + fileName;

            InputStream in = null;
            OutputStream out = null;
            try {
                File srcFile = new File(srcPath);
                File destFile = new File(filePath);
                // fileName may contain ".." segments; the canonical check rejects any destination
                // outside the received folder before anything is opened.
                if (!isInsideDirectory(new File(StorageFolders.getReceivedFilesPath()), destFile)) {
                    Logger.error(TAG, "Destination outside received folder [" + fileName + "]");
                    return savedPath;
                }
                if (!srcFile.exists() || !srcFile.isFile()) {
                    Logger.error(TAG, "Source file unavailable [" + srcPath + "]");
                    return savedPath;
                }

                in = new FileInputStream(srcFile);
                out = new FileOutputStream(destFile);
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the 1 KB chunk loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();

                // Scanned so the copy shows up in the media store.
                scanFile(filePath);

                savedPath = filePath;
            } catch (Exception e) {
                Logger.error(TAG, "Error saving file" + e.getMessage());
            } finally {
                closeQuietly(in);
                closeQuietly(out);
            }
        }

        return savedPath;
    }

    /**
     * Checks whether a file resolves to a location within the given directory.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix);
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Logger.debug(TAG, "Unable to close stream: " + e.getMessage());
            }
        }
    }

    @Override
    public boolean isAvailable() {
        return StorageFolders.isStorageAvailable();
    }

    public boolean isAvailableForWrite() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Returns 0 when storage is unavailable, not writable or has no root. Both factors are long,
     * so 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000 without int overflow.
     */
    @Override
    public long getFreeSpace() {
        long freeSpace = 0;

        if (isAvailable() && isAvailableForWrite() && getExternalDirPath() != null) {
            final StatFs stat = new StatFs(getExternalDirPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            freeSpace = blockSize * availableBlocks;
        }

        return freeSpace;
    }

    /**
     * Copies a content or URL source into a cache folder. It returns null on cancel, on a name
     * resolving outside that folder, or on any exception.
     */
    @Override
    public File getFile(String filename, Uri contentUri, Activity activity) {
        cancelRequested = false;

        InputStream inputStream = null;
        OutputStream outputStream = null;

        File outputFile = null;
        File cacheDir = null;

        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // Uses the app temporary folder when mounted, otherwise the activity's private cache.
            cacheDir = new File(StorageManager.getInstance().getTemporaryFilesPath());
        } else {
            cacheDir = activity.getCacheDir();
        }

        if (cacheDir != null && !cacheDir.exists()) {
            boolean isDirCreated = cacheDir.mkdirs();
            // A failed mkdirs is only logged; the later open then throws, and the exception
            // handler returns null.
            if (!isDirCreated) {
                Logger.debug(TAG, "Unable to create cache directory");
            }
        }

        if (cacheDir != null) {
            String absFilePath = cacheDir.getAbsolutePath() + "/" + filename;
            absFilePath = ensureFileIsUnique(absFilePath);
            File targetFile = new File(absFilePath);

            try {
                // A filename containing ".." is rejected here.
                if (!isInsideDirectory(cacheDir, targetFile)) {
                    Logger.error(TAG, "Target file outside cache directory [" + filename + "]");
                    return null;
                }

                // File-provider URIs go through the content resolver; any other URI is opened as a
                // java.net.URL.
                if (FileTransferManager.getInstance().isFileProvider(contentUri)) {
                    inputStream = activity.getContentResolver().openInputStream(contentUri);
                } else {
                    inputStream = new URL(contentUri.toString()).openStream();
                    Logger.debug(TAG, "Getting file from url | url=" + contentUri.toString() + ";");
                }

                outputStream = new FileOutputStream(targetFile);
                byte[] fileBuffer = new byte[1024];
                int read = 0;
                // With no stream from the resolver, the target is left empty and still returned.
                if (inputStream != null) {
                    while ((read = inputStream.read(fileBuffer)) != -1) {
                        outputStream.write(fileBuffer, 0, read);
                        // On cancel the partly written file stays on disk.
                        if (cancelRequested) {
                            outputStream.close();
                            return null;
                        }
                    }
                    inputStream.close();
                }

                outputStream.close();
                outputFile = targetFile;

            } catch (Exception e) {
                Logger.debug(TAG, e.getMessage());
                e.printStackTrace();
            } finally {
                closeQuietly(inputStream);
                closeQuietly(outputStream);
            }
        }

        return outputFile;
    }

    /**
     * Gets information about the last image present on the gallery.
     */
    @Override
    public ImageInfo getLastImageInfo(Context context) {
        ImageInfo imageInfo = null;
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA}, null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC LIMIT 1");
        if (cursor != null) {
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);

            // Acts as an if: moveToFirst is false on an empty result, which leaves imageInfo null.
            while (cursor.moveToFirst()) {
                int[] dimensions = getImageDimensions(cursor.getString(dataColumn));
                imageInfo = new ImageInfo(cursor.getInt(idColumn), cursor.getString(dataColumn), dimensions[0], dimensions[1]);
                break;
            }
            cursor.close();
        }

        return imageInfo;
    }

    /**
     * Gets an image dimensions.
     *
     * @param path Path to the image.
     * @return The image width and height.
     */
    private int[] getImageDimensions(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * Removes the photo taken using the camera if it is added to the gallery.
     */
    @Override
    public void removeCameraPhotoIfNeeded(Context context) {
        ImageInfo imageInfo = getLastImageInfo(context);

        if (imageInfo != null && UtilsHolder.holder != null) {
            String path = PreferencesHelper.getOutputFilePath(context);
            int[] dimensions = getImageDimensions(path);
            ImageInfo photoInfo = new ImageInfo(-1, path, dimensions[0], dimensions[1]);

            if (imageInfo.getId() > UtilsHolder.holder.getId() && imageInfo.equals(photoInfo)) {
                Logger.debug(TAG, "Removing duplicated camera image.");
                removeFile(context, imageInfo.getPath());
            }
        }
    }

    /**
     * Removes a file from the gallery.
     *
     * @param context  Application context.
     * @param filePath File path.
     */
    @Override
    public void removeFile(final Context context, String filePath) {
        try {
            MediaScannerConnection.scanFile(context, new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    if (uri != null) {
                        context.getContentResolver().delete(uri, null, null);
                    }
                }
            });
        } catch (Exception e) {
            Logger.error(TAG, "Unable to remove photo: " + e.getMessage());
        }
    }
}
