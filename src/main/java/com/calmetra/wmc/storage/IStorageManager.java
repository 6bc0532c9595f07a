package com.calmetra.wmc.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.utils.ImageInfo;

import java.io.File;

/**
 * This is the common interface for the StorageManager. Any class that wishes
 * to access storage functionalities should use this interface through the
 * {@link StorageManager}.
 *
 */
public interface IStorageManager {

    /**
     * Gets the application's external storage path.
     *
     * @return The external storage path.
     */
    String getExternalDirPath();

    /**
     * Obtains the full path, inside the storage card, of the directory where received files are stored.
     *
     * @return The full path of the Received Files directory
     */
    String getReceivedFilesPath();

    /**
     * Obtains the full path, inside the storage card, of the directory where temporary files are stored.
     *
     * @return The full path of the Temporary(Cache) Files directory
     */
    String getTemporaryFilesPath();

    /**
     * Obtains the full path, inside the storage card, of the directory where temporary files are stored.
     *
     * @return The full path of the Temporary(Cache) Files for MMS directory
     */
    String getTemporaryMmsFilesPath();

    /**
     * Obtains the full path, inside the storage card, of the directory where photos and videos are stored.
     *
     * @return The full path of the Photos and Videos directory
     */
    String getPhotosVideosSentFilesPath();

    /**
     * Obtains the full path, inside the storage card, of the directory where audio is stored.
     *
     * @return The full path of the audio directory
     */
    String getAudioFilesPath();

    /**
     * Creates a new audio file path for audio recording
     *
     * @return The new audio file full path.
     */
    String getNewAudioFilePath(String prepend, String append);

    /**
     * Ensures that the given file path refers to a unique file on some location.
     *
     * @param path The path of the file to be checked.
     * @return The newly created path.
     */
    String ensureFileIsUnique(String path);

    /**
     * Checks if the file storage id available.
     *
     * @return True if available, false otherwise.
     */
    boolean isAvailable();

    /**
     * Checks if the file storage is available for read.
     *
     * @return True if it is available for read, false otherwise.
     */
    boolean isAvailableForRead();

    /**
     * Checks if the file storage is available for write.
     *
     * @return True if it is available for write, false otherwise.
     */
    boolean isAvailableForWrite();

    /**
     * Make a copy of the file to the Received Files directory.
     *
     * @param originalfile The full path of the original file.
     * @param copyfile     The name of the copy.
     * @return The copy file path.
     */
    String copyFileToReceivedDir(String originalfile, String copyfile);

    /**
     * Resizes a photo/video file to fit the content size specified by the store.
     *
     * @param filepath          The original file path
     * @param store             The file store associated to the file.
     * @param width             The requested width.
     * @param height            The requested height.
     */
    void resizeImage(String filepath, FileStorePath store, int width, int height);

    /**
     * Resizes an Image file for MMS
     *
     * @param originalFile The original file path
     * @param size         request size in bytes
     * @return The copy file path.
     */
    String resizeImageMMS(File originalFile, long size);

    /**
     * Resizes an Image to be shared
     *
     * @param originalFile The original file path
     * @return The copy file path.
     */
    String resizeImageShare(String originalFile);

    /**
     * Gets the path of the video taken
     *
     * @param context The calling context.
     * @param data    The intent data.
     * @return The video result.
     */
    VideoResult getVideoPath(Context context, Intent data);

    /**
     * Gets the free space in storage, in bytes
     *
     * @return The free space in bytes.
     */
    long getFreeSpace();

    /**
     * Places the file in the Media Store, making it available to other apps.
     *
     * @param path The path to be scanned.
     */
    void scanFile(String path);

    /**
     * Removes the file from the picture directory, if it exists and needs to be removed
     *
     * @param context The calling context.
     */
    void removeCameraPhotoIfNeeded(Context context);

    /**
     * Retrieves a file from the Media Store.
     *
     * @param path     The path of the file to be retrieved.
     * @param cid      The unique Media Store identifier of the file.
     * @param activity The activity where listeners are implemented.
     * @return The path to the file, or null.
     */
    File getFile(String path, Uri cid, Activity activity);

    /**
     * Cancels the get-file operation.
     */
    void cancelGetFile();

    /**
     * Obtain the last picture taken ImageInfo
     *
     * @param context The calling context.
     * @return The ImageInfo.
     */
    ImageInfo getLastImageInfo(Context context);
}
