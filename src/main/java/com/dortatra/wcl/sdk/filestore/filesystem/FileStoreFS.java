/*
 * Maps FileStorePath values onto local files. A path resolves to its raw string in the ORIGINAL
 * view, or otherwise to a temp location from FileStore.tempPath. The exists, delete and size
 * methods and both streams act on the file at FileStore.fullpath. makeUnique renames an ORIGINAL
 * path so that it points at no existing file.
 */
package com.dortatra.wcl.sdk.filestore.filesystem;

import android.text.TextUtils;

import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.filestore.IFileStore;
import com.dortatra.wcl.sdk.filestore.IFileStoreInputStream;
import com.dortatra.wcl.sdk.filestore.IFileStoreOutputStream;

import java.io.File;
import java.io.IOException;

public final class FileStoreFS implements IFileStore {
    public FileStoreFS() {
    }

    @Override
    public IFileStoreInputStream createInputStream(FileStorePath path) throws IOException {
        return new FileStoreInputStreamFS(path);
    }

    @Override
    public IFileStoreOutputStream createOutputStream(FileStorePath path) throws IOException {
        return new FileStoreOutputStreamFS(path);
    }

    @Override
    public boolean exists(FileStorePath path) {
        File file = new File(FileStore.fullpath(path));
        return file.exists();
    }

    @Override
    public String extension(FileStorePath path) {
        // Takes the text after the last dot, so archive.tar.gz gives gz and README, with no dot,
        // gives an empty string.
        String filename = filename(path);
        int dotLocation = filename.lastIndexOf('.');
        return ((dotLocation == -1) || (dotLocation == filename.length())) ?
                new String() : filename.substring(dotLocation + 1);

    }

    @Override
    public boolean delete(FileStorePath path) {
        File file = new File(FileStore.fullpath(path));
        return file.delete();
    }

    @Override
    public long size(FileStorePath path) {
        File file = new File(FileStore.fullpath(path));
        // File.length returns 0 for a missing file, so a missing file and an empty file both
        // report 0 here.
        return file.length();
    }

    @Override
    public String filename(FileStorePath path) {
        // Other views use the stored temp filename, and fall back to the name part of the original
        // path when that is empty.
        if (path.getView() == FileStorePath.View.ORIGINAL || TextUtils.isEmpty(path.getTempFilename())) {
            File file = new File(path.getPath());
            return file.getName();
        } else {
            return path.getTempFilename();
        }
    }

    @Override
    public String fullpath(FileStorePath path) {
        if (path.getView() == FileStorePath.View.ORIGINAL) {
            return path.getPath();
        } else {
            return FileStore.tempPath(path);
        }
    }

    @Override
    public void makeUnique(FileStorePath path) {
        // Other views are left unchanged; only an ORIGINAL path names a real file whose name could
        // clash.
        if (path.getView() == FileStorePath.View.ORIGINAL) {
            File file = new File(path.getPath());

            if (file.exists()) {
                String name = file.getName();
                int dotLocation = name.lastIndexOf('.');
                String prefix = name;
                String suffix = "";

                if (dotLocation != -1 && dotLocation != name.length()) {
                    prefix = name.substring(0, dotLocation);
                    suffix = name.substring(dotLocation);
                }

                // Built from the absolute parent directory so that each numbered candidate sits
                // beside the existing file.
                prefix = file.getParentFile().getAbsolutePath() + File.separator + prefix;

                int count = 0;
                // Counts up from 1 until a name is free: with /a/photo.jpg taken, it tries
                // /a/photo_1.jpg, then /a/photo_2.jpg, and so on.
                do {
                    ++count;
                    file = new File(prefix + "_" + count + suffix);
                } while (file.exists());
            }

            // Runs even when no rename was needed, so an ORIGINAL path always ends up absolute.
            path.setPath(file.getAbsolutePath());
        }
    }
}
