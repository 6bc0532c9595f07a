/*
 * Reads the local file that FileStore.fullpath resolves for the path, the same way the file-system
 * input stream does; no network access happens here.
 */
package com.dortatra.wcl.sdk.filestore.http;

import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.filestore.IFileStoreInputStream;

import java.io.FileInputStream;
import java.io.IOException;

public class FileStoreInputStreamHTTP extends FileInputStream implements IFileStoreInputStream {
    public FileStoreInputStreamHTTP(FileStorePath path) throws IOException {
        super(FileStore.fullpath(path));
    }
}
