/*
 * Opens a read stream on the local file that FileStore.fullpath resolves for the path; if the file
 * is missing, the constructor throws FileNotFoundException, an IOException.
 */
package com.dortatra.wcl.sdk.filestore.filesystem;

import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.filestore.IFileStoreInputStream;

import java.io.FileInputStream;
import java.io.IOException;

class FileStoreInputStreamFS extends FileInputStream implements IFileStoreInputStream {
    public FileStoreInputStreamFS(FileStorePath path) throws IOException {
        super(FileStore.fullpath(path));
    }
}
