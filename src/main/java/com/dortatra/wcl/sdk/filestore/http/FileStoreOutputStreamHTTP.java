/*
 * Writes to the local file that FileStore.fullpath resolves for the path, creating or truncating
 * it the same way the file-system output stream does.
 */
package com.dortatra.wcl.sdk.filestore.http;

import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.filestore.IFileStoreOutputStream;

import java.io.FileOutputStream;
import java.io.IOException;

public class FileStoreOutputStreamHTTP extends FileOutputStream
        implements IFileStoreOutputStream {
    public FileStoreOutputStreamHTTP(FileStorePath path) throws IOException {
        super(FileStore.fullpath(path));
    }
}
