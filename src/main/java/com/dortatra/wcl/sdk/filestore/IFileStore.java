/*
 * Declares the operations a file-store backend supplies, each keyed by a FileStorePath: opening
 * byte streams, existence, deletion, size, name and path queries, and making a path unique.
 */
package com.dortatra.wcl.sdk.filestore;

import java.io.IOException;

public interface IFileStore {
	IFileStoreInputStream createInputStream(FileStorePath filePath) throws IOException;
	IFileStoreOutputStream createOutputStream(FileStorePath filePath) throws IOException;
	boolean exists(FileStorePath filePath);
	String extension(FileStorePath filePath);
	boolean delete(FileStorePath filePath);
	String filename(FileStorePath filePath);
	String fullpath(FileStorePath filePath);
	void makeUnique(FileStorePath filePath);
	long size(FileStorePath filePath);
}
