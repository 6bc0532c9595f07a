/*
 * Minimal write-and-close contract that FileStoreOutputStream delegates to.
 */
package com.dortatra.wcl.sdk.filestore;

import java.io.IOException;

public interface IFileStoreOutputStream {
	void close() throws IOException;
	void write(byte[] buffer, int offset, int count) throws IOException;
}
