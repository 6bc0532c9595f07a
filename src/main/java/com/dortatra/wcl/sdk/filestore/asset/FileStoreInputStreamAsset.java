/*
 * Implements IFileStoreInputStream over an asset stream: the constructor opens
 * FileStoreAsset.getAssetPath(filePath) through FileStoreAsset.getAssetManager(), and read and
 * close pass straight to that stream.
 */
package com.dortatra.wcl.sdk.filestore.asset;

import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.filestore.IFileStoreInputStream;

import java.io.IOException;
import java.io.InputStream;

public class FileStoreInputStreamAsset implements IFileStoreInputStream {
	final InputStream mAsset;
	
	public FileStoreInputStreamAsset(FileStorePath filePath) throws IOException {
		mAsset = FileStoreAsset.getAssetManager().open(FileStoreAsset.getAssetPath(filePath));
	}
	
	@Override
	public void close() throws IOException {
		mAsset.close();
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		// Returns the inner stream's count, which is -1 at the end of the stream.
		return mAsset.read(buffer, byteOffset, byteCount);
	}
}
