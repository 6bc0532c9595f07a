/*
 * Wraps FileStore.createOutputStream's stream as a java.io.OutputStream after creating the file
 * and its parent directories at FileStore.fullpath, and writes and close delegate to it.
 */
package com.dortatra.wcl.sdk.filestore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class FileStoreOutputStream extends OutputStream {
	private final IFileStoreOutputStream mImpl;

	public FileStoreOutputStream(FileStorePath filePath) throws IOException {
		File file = new File(FileStore.fullpath(filePath));
		// Creates the parent directories and then the file before the store opens it.
		file.getParentFile().mkdirs();
		file.createNewFile();
		mImpl = FileStore.createOutputStream(filePath);
	}
	
	@Override
	public void close() throws IOException {
		mImpl.close();
	}
	
	@Override
	public void write(int oneByte) throws IOException {
		final byte[] b = new byte[1];
		// The cast keeps the low eight bits, so 300 writes 44.
		b[0] = (byte)oneByte;
		mImpl.write(b, 0, 1);
	}
	
	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		mImpl.write(buffer, offset, count);
	}
}
