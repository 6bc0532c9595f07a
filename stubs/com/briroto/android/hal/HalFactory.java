// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.hal;

import android.content.Context;

import com.briroto.android.core.GHandler;

/** Makes the SDK's platform objects. */
public final class HalFactory {
    private HalFactory() {
    }

    public static GHandler createHandler() {
        return new GHandler();
    }

    /** The SDK's data folder under the app's files, or a sub-folder of it. */
    public static GDirectory openDirectory(Context context, String subdirectory, boolean create) {
        java.io.File dir = new java.io.File(context.getFilesDir(), subdirectory == null ? "briroto" : "briroto/" + subdirectory);
        if (create) {
            dir.mkdirs();
        }
        return new GDirectory(dir);
    }
}
