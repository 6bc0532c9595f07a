/*
 * Java face of a native file transfer bundle. Every getter is a native method, so the peer,
 * transfer list, state, sizes and timestamps all come from native code rather than from Java
 * fields.
 */
package com.dortatra.wcl;

import com.dortatra.wcl.jni.Native;

import java.util.ArrayList;
import java.util.Date;

public class FileTransferBundle extends Native {

	public FileTransferBundle() {
		super();
	}

	/**
	 * Hands an existing native pointer to Native instead of creating a new native object.
	 */
	protected FileTransferBundle(long ptr) {
		super(ptr);
	}

	public native URI getPeer();
	public native ArrayList<FileTransferInfo> getFileTransferInfos();
	public native boolean isIncoming();
	public native int getId();
	public native int getAccId();
	public native Date getHistoryTimestamp();
	public native long getHistoryOrder();
	public native boolean isSpam();
	public native Date getTimestamp();
	public native int getCount();
	public native FileTransferInfo.State getState();
	public native boolean isDisplayed();
	public native FileTransferInfo.DispositionState getDispositionState();
	public native long getTransferredSize();
	public native long getTotalSize();
	public native String getNetworkId();

	/**
	 * jniCtor and jniDtor override hooks declared in Native.
	 */
	@Override
	protected native long jniCtor();

	@Override
	protected native void jniDtor(long ptr);
}
