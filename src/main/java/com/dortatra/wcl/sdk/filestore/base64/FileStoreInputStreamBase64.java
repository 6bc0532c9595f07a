/*
 * Serves the bytes decoded from a base64: path as an in-memory stream; the path must carry the
 * prefix, since extract returns null otherwise.
 */
package com.dortatra.wcl.sdk.filestore.base64;

import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.filestore.IFileStoreInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class FileStoreInputStreamBase64 extends ByteArrayInputStream
        implements IFileStoreInputStream {
    public FileStoreInputStreamBase64(FileStorePath path) throws IOException {
        super(FileStoreBase64.extract(path));
    }
}
