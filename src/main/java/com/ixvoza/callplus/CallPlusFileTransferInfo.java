/*
 * Wraps a FileTransferInfo so callers get null instead of a NullPointerException when the wrapped
 * object or one of its fields is missing. The path getters pass the stored path through
 * FileStore.fullpath, and the type getters turn the type into a string. The path and type getters
 * log their result.
 */
package com.ixvoza.callplus;

import com.ixvoza.callplus.utils.Logger;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.sdk.filestore.FileStore;

public class CallPlusFileTransferInfo {
	private static final String LOGTAG = CallPlusFileTransferInfo.class.getSimpleName();

	private FileTransferInfo ftInfo;

	/**
	 * ftInfo may be null; every getter checks it before use.
	 */
	public CallPlusFileTransferInfo(FileTransferInfo ftInfo) {
		super();

		this.ftInfo = ftInfo;
	}

	public String getFilePath() {
		String resultFile = null;

		if (ftInfo != null && ftInfo.getFilePath() != null) {
			// fullpath is applied only to a non-null path, so a missing path comes back as null.
			resultFile = FileStore.fullpath(ftInfo.getFilePath());
		}

		Logger.d(LOGTAG, "getFilePath for ftInfo: " + resultFile);
		return resultFile;
	}

	public String getThumbnailPath() {
		String resultFile = null;

		if (ftInfo != null && ftInfo.getThumbnailPath() != null) {
			resultFile = FileStore.fullpath(ftInfo.getThumbnailPath());
		}

		Logger.d(LOGTAG, "getThumbnailPath for ftInfo: " + resultFile);

		return resultFile;
	}

	public String getFileType() {
		String fileType = null;

		if (ftInfo != null && ftInfo.getFileType() != null) {
			fileType = ftInfo.getFileType().toString();
		}

		Logger.d(LOGTAG, "getFileType for ftInfo: " + fileType);
		return fileType;
	}

	public String getThumbnailType() {
		String fileType = null;

		if (ftInfo != null && ftInfo.getThumbnailType() != null) {
			fileType = ftInfo.getThumbnailType().toString();
		}

		Logger.d(LOGTAG, "getThumbnailType for ftInfo: " + fileType);
		return fileType;
	}

	/**
	 * Returns null both when no FileTransferInfo was given and when its state is null.
	 */
	public FileTransferInfo.State getState() {
		return (ftInfo != null) ? ftInfo.getState() : null;
	}

}
