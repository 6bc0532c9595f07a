package com.dortatra.wcl.sdk.filestore.asset;

import android.content.res.AssetManager;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.filestore.IFileStore;
import com.dortatra.wcl.sdk.filestore.IFileStoreInputStream;
import com.dortatra.wcl.sdk.filestore.IFileStoreOutputStream;

import java.io.IOException;
import java.io.InputStream;

public class FileStoreAsset implements IFileStore
{
    final private static String SCHEMA_PREFIX = "asset://";
    /**
     * Taken once when the class is first loaded, so COMLibApp must already hold a context by then;
     * every instance shares this manager.
     */
    private static AssetManager sAssetManager = COMLibApp.getContext().getAssets();

    public static FileStorePath create(String path) {
        return new FileStorePath(SCHEMA_PREFIX + path);
    }

    static AssetManager getAssetManager() {
        return sAssetManager;
    }

    @Override
    public IFileStoreInputStream createInputStream(FileStorePath filePath) throws java.io.IOException
    {
        return new FileStoreInputStreamAsset(filePath);
    }

    @Override
    public IFileStoreOutputStream createOutputStream(FileStorePath filePath) throws java.io.IOException
    {
        throw new IOException("Not implemented");
    }

    @Override
    public boolean exists(FileStorePath filePath) {
        boolean res = false;
        try {
            // Opening the asset is the existence test: any IOException, such as a missing asset,
            // leaves res false.
            InputStream input = sAssetManager.open(getAssetPath(filePath));
            input.close();
            res = true;
        } catch (IOException e) {}
        return res;
    }

    @Override
    public String extension(FileStorePath filePath)
    {
        final String filename = this.filename(filePath);
        // Takes the text after the last '.', so "a.tar.gz" gives "gz" and a name without a dot
        // gives an empty string.
        final int pos = filename.lastIndexOf('.');
        if( pos == -1 || pos == filename.length() )
            return new String();
        return filename.substring(pos + 1);
    }

    @Override
    public boolean delete(FileStorePath filePath)
    {
        return false;
    }

    @Override
    public String filename(FileStorePath filePath) {
        final String path = filePath.getPath();
        final int pos = path.lastIndexOf('/');
        if( pos == -1 || pos == path.length() )
            return path;
        return path.substring(pos + 1);
    }

    @Override
    public String fullpath(FileStorePath filePath) {
        return null;
    }

    @Override
    public void makeUnique(FileStorePath filePath) {}

    @Override
    public long size(FileStorePath filePath) {
        long res;
        try {
           InputStream input = sAssetManager.open(getAssetPath(filePath));
           // Uses the byte count that available() reports right after opening; -1 marks an asset
           // that could not be opened.
           res = input.available();
           input.close();
        } catch (IOException e) {
           res = -1;
        }
        return res;
    }

    static String getAssetPath(FileStorePath filePath) {
        final String path = filePath.getPath();
        return !path.startsWith(SCHEMA_PREFIX) ? new String() :
                path.substring(SCHEMA_PREFIX.length());
    }
}
