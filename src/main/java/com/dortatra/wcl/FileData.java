/*
 * Mutable holder describing a file and its thumbnail: a media type, store path and size for each,
 * plus an opaque tag string. It only stores and returns what callers set.
 */
package com.dortatra.wcl;

import com.dortatra.wcl.sdk.filestore.FileStorePath;

public class FileData {

	private MediaType mFileMediaType;
	private FileStorePath mFilePath;
	/**
	 * Sizes are int, so a value above Integer.MAX_VALUE bytes, about 2 GiB, cannot be held.
	 */
	private int mFileSize;
	private MediaType mThumbMediaType;
	private FileStorePath mThumbPath;
	private int mThumbSize;
	private String mOpaqueTag;

	public FileData(){
		// Both sizes start at -1 rather than 0, while the media types, paths and tag start as
		// null.
		mFileSize = -1;
		mThumbSize = -1;
	}

	public MediaType getFileMediaType(){
		return mFileMediaType;
	}

	public FileStorePath getFilePath(){
		return mFilePath;
	}

	public int getFileSize(){
		return mFileSize;
	}

	public MediaType getThumbMediaType(){
		return mThumbMediaType;
	}

	public FileStorePath getThumbPath(){
		return mThumbPath;
	}

	public int getThumbSize(){
		return mThumbSize;
	}

	public String getOpaqueTag(){
		return mOpaqueTag;
	}

	public void setFileMediaType(MediaType value){
		mFileMediaType = value;
	}

	public void setFilePath(FileStorePath value){
		mFilePath = value;
	}

	public void setFileSize(int value){
		mFileSize = value;
	}

	public void setThumbMediaType(MediaType value){
		mThumbMediaType= value;
	}

	public void setThumbPath(FileStorePath value){
		mThumbPath = value;
	}

	public void setThumbSize(int value){
		mThumbSize = value;
	}

	public void setOpaqueTag(String opaqueTag) {
		mOpaqueTag = opaqueTag;
	}
}
