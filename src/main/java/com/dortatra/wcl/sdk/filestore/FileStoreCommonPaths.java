/*
 * Mutable holder for two directory paths, received files and temporary files; FileStore keeps one
 * instance and builds temp file paths from the latter.
 */
package com.dortatra.wcl.sdk.filestore;

public class FileStoreCommonPaths {
	private String mReceivedFilesPath;
	private String mTempFilesPath;

	public String getReceivedFilesPath() {
		return mReceivedFilesPath;
	}

	public String getTempFilesPath() {
		return mTempFilesPath;
	}

	public void setReceivedFilesPath(String path) {
		this.mReceivedFilesPath = path;
	}

	public void setTempFilesPath(String path) {
		this.mTempFilesPath = path;
	}
}
