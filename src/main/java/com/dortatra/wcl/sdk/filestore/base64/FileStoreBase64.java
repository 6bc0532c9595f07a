/*
 * Stores a file's content inside its own path: create turns bytes into the base64: prefix followed
 * by their Base64 text, and extract reverses this. Reading goes through
 * FileStoreInputStreamBase64, which decodes the path. Writing throws, and the other queries return
 * fixed answers because no backing file exists.
 */
package com.dortatra.wcl.sdk.filestore.base64;

import android.util.Base64;

import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.filestore.IFileStore;
import com.dortatra.wcl.sdk.filestore.IFileStoreInputStream;
import com.dortatra.wcl.sdk.filestore.IFileStoreOutputStream;

import java.io.IOException;

public class FileStoreBase64 implements IFileStore {
    private final static String SCHEMA_PREFIX = "base64:";

    public static FileStorePath create(byte[] data) {
        // NO_WRAP keeps the text on one line, so the result fits a single path string; 3 bytes
        // give 4 characters, making the path 11 characters long.
        String path = Base64.encodeToString(data, Base64.NO_WRAP);
        return new FileStorePath(SCHEMA_PREFIX + path);
    }

    public static byte[] extract(FileStorePath path) {
        String pathString = path.getPath();
        // A path without the prefix does not belong to this store, and the null return tells
        // callers such as size, which then reports -1.
        if (!pathString.startsWith(SCHEMA_PREFIX)) {
            return null;
        }
        return Base64.decode(pathString.substring(SCHEMA_PREFIX.length()), Base64.DEFAULT);
    }

    @Override
    public IFileStoreInputStream createInputStream(FileStorePath path) throws IOException {
        return new FileStoreInputStreamBase64(path);
    }

    @Override
    public IFileStoreOutputStream createOutputStream(FileStorePath path) throws IOException {
        throw new IOException("Not implemented");
    }

    @Override
    public boolean exists(FileStorePath path) {
        return true;
    }

    @Override
    public String extension(FileStorePath path) {
        return null;
    }

    @Override
    public boolean delete(FileStorePath path) {
        return false;
    }

    @Override
    public long size(FileStorePath path) {
        byte[] data = extract(path);
        return data == null ? -1 : data.length;
    }

    @Override
    public String filename(FileStorePath path) {
        return null;
    }

    @Override
    public String fullpath(FileStorePath path) {
        return null;
    }

    @Override
    public void makeUnique(FileStorePath path) {
    }
}
