/*
 * Wraps the stream FileStore.createInputStream returns as a java.io.InputStream, and close and
 * both read forms delegate to it.
 */
package com.dortatra.wcl.sdk.filestore;

import java.io.IOException;
import java.io.InputStream;

public class FileStoreInputStream extends InputStream {
	private final IFileStoreInputStream mImpl;
	
	public FileStoreInputStream(FileStorePath filePath) throws IOException {
		mImpl = FileStore.createInputStream(filePath);
	}
	
	@Override
	public void close() throws IOException {
		mImpl.close();
	}
	
	@Override
	public int read() throws IOException  {
		final byte[] b = new byte[1];
		final int n = mImpl.read(b, 0, 1);
		// Masking keeps byte 0xFF as 255 rather than -1, which callers would read as end of
		// stream.
		return n >= 1 ? (b[0] & 0xFF) : n;
	}
	
	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		return mImpl.read(buffer, byteOffset, byteCount);
	}
}
