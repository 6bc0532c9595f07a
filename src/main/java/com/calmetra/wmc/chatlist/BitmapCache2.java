package com.calmetra.wmc.chatlist;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Process-wide in-memory bitmap cache, sized in kilobytes.
 */
public class BitmapCache2 {
    private LruCache<String, Bitmap> cache;

    //Singleton
    private static volatile BitmapCache2 instance = null;

    /**
     * Returns the BitmapCache's instance
     *
     * @return BitmapCache's instance
     */
    public static BitmapCache2 getInstance() {
        // Double-checked creation; the field is volatile so other threads see the assigned
        // instance.
        if (instance == null) {
            synchronized (BitmapCache2.class) {
                // Create a new instance in case it wasn't created before
                if (instance == null) {
                    BitmapCache2 created = new BitmapCache2();
                    created.initCache();
                    instance = created;
                }
            }
        }

        return instance;
    }

    /**
     * Builds the LRU cache only once; a second call returns the existing cache.
     */
    private LruCache<String, Bitmap> initCache() {

        if (cache == null) {
            // maxMemory is in bytes, so this is the heap limit in KB: a 64 MB heap gives 65536,
            // and a cache limit of 6553 KB.
            int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // Use 1/10th of the available memory for this memory cache.
            int cacheSize = memClass / 10;
            // sizeOf must use the same unit as cacheSize. A 100x100 ARGB_8888 bitmap is 400 * 100
            // / 1024 = 39 KB. A bitmap under 1 KB counts as 0.
            cache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than number of items.
                    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                }
            };
        }
        return cache;
    }

    // Constructor is always private
    private BitmapCache2() {
    }

    /**
     * A null bitmap, or a cache that does not exist yet, makes this a no-op.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (cache != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }

    /**
     * Returns null both for a missing key and when the cache does not exist yet.
     */
    public Bitmap getBitmapFromMemCache(String key) {
        if (cache == null)
            return null;
        return cache.get(key);
    }

    public void removeBitmapFromMemCache(String key) {
        if (cache != null)
            cache.remove(key);
    }

    public void clearMemCache() {
        if (cache != null) {
            cache.evictAll();
        }
    }
}
