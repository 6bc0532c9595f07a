package com.calmetra.wmc.filetransfer;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.utils.ImageResize;

import java.io.File;
import java.util.ArrayList;

/**
 * Interface that represents a manager to FileTransfer functionalities
 */
public interface IFileTransferManager {

	/**
	 * Add a media source to a Composer
	 * 
	 * @param sourceUriPath
	 *            The URI of the file
	 * @param thumbnailUriPath
	 *            The path to the thumbnail
	 */
	public void addFileTransferMediaSource(String sourceUriPath, String thumbnailUriPath);

	/**
	 * Add a media source to the composing transfer
	 * 
	 * @param sourceUriPath
	 *            The URI of the file
	 */
	public void addComposerFileTransferMediaSource(String sourceUriPath);

	/**
	 * Check if we can use the file transfer feature
	 * 
	 * @return true if the File Transfer is available in the actual client
	 */
	public boolean isFileTransferAvailable();

	/**
	 * Check if we can use the file transfer offline feature
	 * 
	 * @return true if the File Transfer offline is available in the actual client
	 */
	public boolean isFileTransferOfflineAvailable();

	/**
	 * Check if we can use the share image
	 * 
	 * @return true if the image share is available in the actual client
	 */
	public boolean isImageShareAvailable();

	/**
	 * Get the file transfer max size to media
	 * 
	 * @return The file max value
	 */
	public int getFileTransferMaxSize();

	/**
	 * Get the file transfer thumbnail max size to media
	 * 
	 * @return The file thumbnail max value
	 */
	public long getFileTransferThumbnailMaxSize();

	/**
	 * Get the file transfer warning size for user's alert
	 * 
	 * @return The max size to send a file transfer with no problems
	 */
	public int getFileTransferWarningSize();

	/**
	 * Get the file transfer max image size to media
	 * 
	 * @return The file max value
	 */
	public int getImageShareMaxSize();

	/**
	 * Get the file transfer max video time
	 * 
	 * @return The video max time to send a file transfer The value is in
	 *         seconds
	 */
	public int getVideoShareMaxTime();

	/**
	 * Check if we can use the file transfer thumbnail feature
	 * 
	 * @return True if the thumbnail feature is available Otherwise returns
	 *         False
	 */
	public boolean isFileTransferTHumbnailAvailable();

	/**
	 * Starts a file transfer To create the {@link FileStorePath} object it is
	 * necessary the content URI of the file notice that <b>MediaType</b> is
	 * optional, but it can improve the performance
	 * 
	 * @param contact
	 *            Receiver URI
	 * @param source
	 *            File source path
	 * @param mediaType
	 *            File's media type
	 * @param thumbnailPath
	 *            Thumbnail path
	 * @param techType
	 *            Technology used to send the message
	 */
	void sendFileTransfer(URI contact, FileStorePath source, MediaType mediaType, FileStorePath thumbnailPath,
			ChatMessage.Tech techType);

	/**
	 * Starts a group file transfer To create the {@link FileStorePath} object
	 * it is necessary the content URI of the file notice that <b>MediaType</b>
	 * is optional, but it can improve the performance
	 * 
	 * @param contact
	 *            Conference URI
	 * @param source
	 *            File source path
	 * @param mediaType
	 *            File's media type
	 * @param thumbnailPath
	 *            Thumbnail path
	 * @param techType
	 *            Technology used to send the message
	 */
	void sendGroupFileTransfer(URI contact, FileStorePath source, MediaType mediaType, FileStorePath thumbnailPath,
			ChatMessage.Tech techType);

	/**
	 * Calculate the progress percentage
	 * 
	 * @param fileTransferInfo
	 *            File transfer to extract the progress
	 * 
	 * @return the progress percentage
	 */
	int calculateFileTransferProgress(FileTransferInfo fileTransferInfo);

	/**
	 * Sets the notification for incoming file transfers
	 * 
	 * <b> WARNING: </b> this method is only used internally.
	 */
	void setFileTransferNotifications();

	/**
	 * Check's if the given uri starts with content
	 * 
	 * @param threadUri
	 *            the thread uri
	 * @return true if the given uri starts with content, false otherwise
	 */
	public boolean startsWithContent(Uri threadUri);

	/**
	 * Check's if kitkat provides the given uri
	 * 
	 * @param uri
	 *            the threadUri
	 * @return true if kitkat provides the given uri, false otherwise
	 */
	public boolean isKitKatProvider(Uri uri);

	/**
	 * Gets the file transfer thumbnail size, depending on the device screen
	 * density.
	 * 
	 * @param context
	 *            the context.
	 * @return the file transfer thumbnail size.
	 */
	public int getFileTransferThumbnailSize(Context context);

	/**
	 * Gets the resize image path and his orientation
	 * 
	 * @param activity
	 *            the activity
	 * @param sourceFile
	 *            the source file
	 * @return the absolute path and his orientation
	 * 
	 */
	public ArrayList<ImageResize> getImageResize(Activity activity, File sourceFile);

}
