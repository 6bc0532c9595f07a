/*
 * A static gateway to native file handling that cannot be instantiated. It registers, releases and
 * unregisters a file-store path, and loads that path's settings for delivery to a callback. The
 * two non-native overloads only supply defaults: unregisterFile deletes settings, and
 * loadFileSettings passes a null media type.
 */
package com.dortatra.wcl.api.filemanager;

import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

public final class FileManagerAPI {
    public static interface LoadFileSettingsCallback {
        public void onFileSettingsLoaded(final FileStoreSettings settings);
    }

    public native static void registerFile(final FileStorePath path);

    public native static void releaseFile(final FileStorePath path);

    public static void unregisterFile(final FileStorePath path) {
        unregisterFile(path, true);
    }

    public native static void unregisterFile(final FileStorePath path, final boolean deleteSettings);

    public static void loadFileSettings(final LoadFileSettingsCallback callback, final FileStorePath path) {
        loadFileSettings(callback, path, null);
    }

    public native static void loadFileSettings(final LoadFileSettingsCallback callback, final FileStorePath path, final MediaType mediaType);

    private FileManagerAPI() {
    }
}
