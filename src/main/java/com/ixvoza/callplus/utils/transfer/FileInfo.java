/*
 * Holds the data of one transferred file. For sending, that is the local path, type and size. For
 * receiving, it is the URL, validity and id. It also holds the resized copy's details and the
 * resizing and upload flags. sameInfo decides whether two records describe the same file, clone
 * gives a field-by-field copy, and toString is for logging.
 */
package com.ixvoza.callplus.utils.transfer;

import android.text.TextUtils;

import com.ixvoza.callplus.utils.Logger;

public class FileInfo implements Cloneable {
	public String path;
	public String mimetype;
	public long fileSize;
	public String fileUrl;
	public String fileValidity;
	public String resizedFilePath;
	public String resizedFileType;
	public long resizedFileSize;
	public Integer fileId;
	public boolean isResizing;
	
	public boolean uploadStarted;
	
	public FileInfo() {
		
	}
	
	public FileInfo(String path, String mimetype) {
		this.path = path;
		this.mimetype = mimetype;
	}
	
	public FileInfo(String fileUrl, String mimetype, long fileSize, String fileValidity, Integer fileId) {
		this.fileUrl = fileUrl;
		this.mimetype = mimetype;
		this.fileSize = fileSize;
		this.fileValidity = fileValidity;
		this.fileId = fileId;
	}
	
	/**
	 * Incoming files match by fileId alone, and two null ids count as equal. Outgoing files with a
	 * path match on path, mimetype and size. Outgoing files without a path match on fileUrl,
	 * ignoring case, and two null URLs count as equal. A null argument gives false.
	 */
	public boolean sameInfo(FileInfo fileInfo, boolean isIncoming) {
		boolean sameInfo = false;
		if(fileInfo != null) {
			if(isIncoming) {
				 sameInfo = fileId == null ? fileInfo.fileId == null : fileId.equals(fileInfo.fileId);
			} else {
				if(path == null) {
					if(fileUrl == null) {
						sameInfo = fileInfo.fileUrl == null ? true : false;
					} else {
						sameInfo = fileUrl.equalsIgnoreCase(fileInfo.fileUrl) ? true : false;
					}
				} else {
					sameInfo = TextUtils.equals(path, fileInfo.path) && TextUtils.equals(mimetype, fileInfo.mimetype) && fileSize == fileInfo.fileSize ? true : false;
				}
			}
		}
		return sameInfo;
	}
	
	@Override
	public Object clone() {
		Object clone = null;
		try {
			clone = super.clone();
		} catch (CloneNotSupportedException cnse) {
			Logger.w(FileInfo.class.getName(), "Cannot clone image info ", cnse);
		}
		return clone;
	}
	
	@Override
	public String toString() {
		StringBuilder infoStr = new StringBuilder(getClass().getSimpleName());
		infoStr.append(": [");
		infoStr.append("path:").append(path).append(", ");
		infoStr.append("mimetype:").append(mimetype).append(", ");
		infoStr.append("fileId:").append(fileId).append(", ");
		infoStr.append("fileUrl:").append(fileUrl).append(", ");
		infoStr.append("fileSize:").append(fileSize).append(", ");
		infoStr.append("fileValidity:").append(fileValidity).append(", ");
		infoStr.append("uploadStarted:").append(uploadStarted);
		infoStr.append("]");
		
		return infoStr.toString();
	}
}
