/*
 * Volley ImageLoader that drops the caller's maximum width and height and always passes 0, 0, so
 * no downscaling limit is requested.
 */
package com.ixvoza.callplus.utils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

public class CustomImageLoader extends ImageLoader {
    public CustomImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }

    @Override
    public ImageContainer get(String requestUrl, ImageListener imageListener, int maxWidth, int maxHeight) {
        return super.get(requestUrl, imageListener, 0, 0);
    }
}
