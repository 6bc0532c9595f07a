/*
 * Opens a write stream on the local file that FileStore.fullpath resolves for the path, creating
 * the file or truncating what it already holds.
 */
package com.dortatra.wcl.sdk.filestore.filesystem;

import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.filestore.IFileStoreOutputStream;

import java.io.FileOutputStream;
import java.io.IOException;

class FileStoreOutputStreamFS extends FileOutputStream implements IFileStoreOutputStream {
    public FileStoreOutputStreamFS(FileStorePath path) throws IOException {
        super(FileStore.fullpath(path));
    }
}
