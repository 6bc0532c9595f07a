package com.ixvoza.callplus.utils.incall;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

/**
 * Supplies one shared ContactPhotoManager that is created lazily on the first getInstance call.
 * DefaultImageRequest and loadDirectoryPhoto accept their arguments but do nothing, so the given
 * ImageView is left unchanged.
 */
public class ContactPhotoManager {

    private static ContactPhotoManager sInstance;

    public static ContactPhotoManager getInstance(Context context) {
        // The context argument is unused, and every later call returns the same instance.
        if (sInstance == null) {
            sInstance = new ContactPhotoManager();
        }
        return sInstance;
    }

    public static class DefaultImageRequest {
        public DefaultImageRequest(String displayName, String identifier, boolean isCircularPhoto) {
        }
    }

    public void loadDirectoryPhoto(ImageView photo, Uri photoUri,
            boolean fadeIn, boolean isCircular, DefaultImageRequest defaultImageRequest) {

    }

}
