/*
 * Exposes HTTP resources through the IFileStore interface. Streams are created per path through
 * FileStoreInputStreamHTTP and FileStoreOutputStreamHTTP. exists, delete and size go through
 * convertToFS and are answered by FileStore on the path that FileStore.tempPath gives for the
 * resource. filename prefers a temporary name stored on the path; otherwise it takes the last
 * segment of the URL path and percent-encodes the characters in mInvalidFSChars so the result can
 * serve as a file name.
 */
package com.dortatra.wcl.sdk.filestore.http;

import android.text.TextUtils;

import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.filestore.IFileStore;
import com.dortatra.wcl.sdk.filestore.IFileStoreInputStream;
import com.dortatra.wcl.sdk.filestore.IFileStoreOutputStream;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public final class FileStoreHTTP implements IFileStore {
    public FileStoreHTTP() {
    }

    @Override
    public IFileStoreInputStream createInputStream(FileStorePath filePath) throws java.io.IOException {
        return new FileStoreInputStreamHTTP(filePath);
    }

    @Override
    public IFileStoreOutputStream createOutputStream(FileStorePath filePath) throws java.io.IOException {
        return new FileStoreOutputStreamHTTP(filePath);
    }

    @Override
   public boolean exists(final FileStorePath filePath) {
        return FileStore.exists(this.convertToFS(filePath));
   }

    @Override
    public String extension(FileStorePath filePath) {
        final String filename = this.filename(filePath);
        final int pos = filename.lastIndexOf('.');
        if( pos == -1 || pos == filename.length() )
            return new String();
        return filename.substring(pos + 1);
    }

    @Override
    public boolean delete(final FileStorePath filePath) {
        return FileStore.delete(this.convertToFS(filePath));
    }

    @Override
    public String filename(FileStorePath filePath) {
        String filename;
        // A temp filename already set on the path takes precedence over anything derived from the
        // URL.
        if( !TextUtils.isEmpty(filePath.getTempFilename()) )
            filename = filePath.getTempFilename();
        else {
            URL url;
            try {
                url = new URL(filePath.getPath());
            } catch (MalformedURLException e) {
                return new String();
            }

            String path = url.getPath();
            int pos = path.lastIndexOf('/');
            // A path with no '/' or ending in '/' gives an empty name.
            if (pos == -1 || pos == path.length() - 1)
                filename = new String();
            else
                filename = encodeURL(path.substring(pos + 1));
        }
        return filename;
    }

    @Override
    public String fullpath(FileStorePath filePath) {
        return FileStore.tempPath(filePath);
    }

    @Override
    public void makeUnique(final FileStorePath filePath) {
    }

    @Override
    public long size(final FileStorePath filePath) {
        return FileStore.size(this.convertToFS(filePath));
    }

    private FileStorePath convertToFS(FileStorePath filePath) {
        // Wraps the path from fullpath in the ORIGINAL view so that FileStore acts on that path
        // rather than on the URL.
        return new FileStorePath(this.fullpath(filePath), FileStorePath.View.ORIGINAL);
    }

    private String encodeURL(String filename) {
        StringBuilder encodedURL = new StringBuilder();
        for( int index = 0; index < filename.length(); ++index ) {
            final char c = filename.charAt(index);
            // Each listed character becomes '%' plus its upper-case hex code, so "f(1).txt"
            // becomes "f%281%29.txt". Every listed character is above 0x20, so the code always has
            // two digits.
            if( mInvalidFSChars.indexOf(c) != -1 ) {
                encodedURL.append('%');
                encodedURL.append(Integer.toHexString(c).toUpperCase());
            }
            else
                encodedURL.append(c);
        }
        return encodedURL.toString();
    }

    final private static String mInvalidFSChars = "~:?#[]@!$&'()*+,;=";
}
