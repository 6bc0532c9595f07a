/*
 * Minimal read-and-close contract that FileStoreInputStream delegates to.
 */
package com.dortatra.wcl.sdk.filestore;

import java.io.IOException;

public interface IFileStoreInputStream {
	void close() throws IOException;
	int read(byte[] buffer, int byteOffset, int byteCount) throws IOException;
}
