package com.calmetra.wmc.storage.cache;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The image cache keeps processed images on disk and finds them again by their key.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheUtilsTest {

    @Test
    public void bitmapIsReadBackFromDiskAfterClearingMemory() {
        Application app = RuntimeEnvironment.getApplication();
        CacheUtils.DiskCacheConfig config = new CacheUtils.DiskCacheConfig(app, "test_images");
        config.memoryCacheEnabled = false;
        CacheUtils cache = new CacheUtils(config);
        cache.initDiskCache();

        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        assertNull(cache.getBitmapFromDiskCache("/sdcard/photo.jpg", null));

        cache.addBitmapToCache("/sdcard/photo.jpg", bitmap);
        Bitmap read = cache.getBitmapFromDiskCache("/sdcard/photo.jpg", null);

        assertNotNull(read);
        assertEquals(4, read.getWidth());
        assertEquals(3, read.getHeight());

        cache.clearCache();
        assertNull(cache.getBitmapFromDiskCache("/sdcard/photo.jpg", null));
        cache.close();
    }
}
