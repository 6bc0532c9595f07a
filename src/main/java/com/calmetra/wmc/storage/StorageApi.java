package com.calmetra.wmc.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.utils.ImageInfo;

import java.io.File;

/**
 * Implemented by StorageManagerImpl and obtained through StorageManager.getInstance(). That method
 * calls initializeStorageIfNeeded() before returning, so callers do not need to call it
 * themselves.
 */
public interface StorageApi {

    /**
     * <p>Check whether the storage is ready to be used.</p>
     *
     * @return Storage is ready to be used
     */
    boolean isAvailable();

    /**
     * <p>Verify whether the storage is ready to be used and set it up if possible.</p>
     */
    void initializeStorageIfNeeded();

    /**
     * <p>Retrieve the free storage space.</p>
     *
     * @return Free storage space
     */
    long getFreeSpace();

    /**
     * Resizes an image for MMS, based on the size received.
     *
     * @param inputFile the file to resize
     * @param desiredSizeKbs the desired size
     * @return the path of the resized file
     */
    String resizeImageMMS(File inputFile, long desiredSizeKbs);

    /**
     * Scan the passed file.
     *
     * @param path the file path
     */
    void scanFile(String path);

    /**
     * Remove a file.
     *
     * @param filePath the file path
     */
    void removeFile(Context context, String filePath);

    /**
     * Get last taken picture by the camera
     *
     * @return the last taken picture {@link ImageInfo}
     */
    ImageInfo getLastImageInfo(Context context);

    /**
     * Remove the last taken picture if it was not shared
     *
     * @param context the context
     */
    void removeCameraPhotoIfNeeded(Context context);

    /**
     * Gets the received files path.
     *
     * @return the received files path
     */
    String getReceivedFilesPath();

    /**
     * Gets the photos and videos sent files path.
     *
     * @return the photos and videos sent files path
     */
    String getPhotosVideosSentFilesPath();

    /**
     * Gets the temporary files path.
     *
     * @return gets the temporary files path
     */
    String getTemporaryFilesPath();

    /**
     * Gets the audio files path.
     *
     * @return the audio files path
     */
    String getAudioFilesPath();

    /**
     * Gets the temporary mms files path.
     *
     * @return the temporary mms files path
     */
    String getTemporaryMmsFilesPath();

    /**
     * Gets the external storage root path.
     *
     * @return external storage root path
     */
    String getExternalDirPath();

    /**
     * Get the full path of a new audio file to record.
     *
     * @param fileName  	File name
     * @param extension     File extension
     *
     * @return String       Full path of the file
     */
    String getNewAudioFilePath(String fileName, String extension);

    /**
     * Unlike resizeImageMMS(), this returns nothing. The output is only seen through fileSink.
     */
    void resizeImage(String fileSource, FileStorePath fileSink, int width, int height);

    /**
     * Get a file from a uri
     *
     * @param mimetype Mime type of the content
     * @param uri      Uri to the content
     * @param activity Activity used to resolve the uri
     *
     * @return File File with the path obtained from the Uri
     */
    File getFile(String mimetype, Uri uri, Activity activity);

    /**
     * Get the video path
     *
     * @param listener The listener
     * @param context The context
     * @param data The data
     */
    void getVideoPath(VideoLoadingListener listener, Context context, Intent data);

    /**
     * Stops the copy that getFile is making; getFile then returns null.
     */
    void cancelGetFile();

    /**
     * Copy file to received folder
     *
     * @param filePath the path of the file
     * @param fileName the file name
     * @return the path of the copied file
     */
    String copyFileToReceivedDir(String filePath, String fileName);

    /**
     * Validate file already exist and create a new file with different name.
     */
    String ensureFileIsUnique(String path);
}
