package com.calmetra.wmc.storage.cache;

import android.content.Context;

/**
 * The image cache under the name some callers use; the members stand in {@link CacheUtils}.
 */
public class ImageCache extends CacheUtils {

    protected ImageCache(ImageCacheParams cacheParams) {
        super(cacheParams);
    }

    /**
     * The cache parameters under the name some callers use.
     */
    public static class ImageCacheParams extends DiskCacheConfig {

        public ImageCacheParams(Context context, String uniqueName) {
            super(context, uniqueName);
        }
    }
}
