package com.calmetra.wmc.storage.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import com.calmetra.wmc.utils.PreferencesHelper;
import com.ixvoza.common_library.messageplus.Logger;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Memory and disk cache of the processed images. One instance lives per screen: it is kept in a
 * retained fragment so it survives configuration changes.
 */
public class CacheUtils {

    private static final String TAG = "CacheUtils";

    private static final int DISK_CACHE_INDEX = 0;

    private DiskLruCache mDiskLruCache;
    private LruCache<String, Bitmap> mMemoryCache;
    private final DiskCacheConfig mCacheParams;
    private final Object mDiskCacheLock = new Object();
    private boolean mDiskCacheStarting = true;

    protected CacheUtils(DiskCacheConfig cacheParams) {
        mCacheParams = cacheParams;
        if (cacheParams.memoryCacheEnabled) {
            mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Measured in kilobytes
                    int size = bitmap.getByteCount() / 1024;
                    return size == 0 ? 1 : size;
                }
            };
        }
    }

    /**
     * The cache kept for this fragment manager, made from the parameters on first use.
     */
    public static CacheUtils findOrCreateCache(FragmentManager fragmentManager, DiskCacheConfig cacheParams) {
        RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(RetainFragment.TAG);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            fragmentManager.beginTransaction().add(retainFragment, RetainFragment.TAG).commitAllowingStateLoss();
        }
        CacheUtils cache = retainFragment.cache;
        if (cache == null) {
            cache = new CacheUtils(cacheParams);
            retainFragment.cache = cache;
        }
        return cache;
    }

    /**
     * Opens the disk cache; disk access, so not on the main thread.
     */
    public void initDiskCache() {
        synchronized (mDiskCacheLock) {
            if (mDiskLruCache == null || mDiskLruCache.isClosed()) {
                File diskCacheDir = mCacheParams.diskCacheDir;
                if (mCacheParams.diskCacheEnabled && diskCacheDir != null) {
                    if (!diskCacheDir.exists()) {
                        diskCacheDir.mkdirs();
                    }
                    if (getUsableSpace(diskCacheDir) > mCacheParams.diskCacheSize) {
                        try {
                            mDiskLruCache = DiskLruCache.open(diskCacheDir, 1, 1, mCacheParams.diskCacheSize);
                        } catch (IOException e) {
                            mCacheParams.diskCacheDir = null;
                            Logger.error(TAG, "initDiskCache - " + e);
                        }
                    }
                }
            }
            mDiskCacheStarting = false;
            mDiskCacheLock.notifyAll();
        }
    }

    public void addBitmapToCache(String data, Bitmap bitmap) {
        if (data == null || bitmap == null) {
            return;
        }
        if (mMemoryCache != null) {
            mMemoryCache.put(data, bitmap);
        }
        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null) {
                final String key = hashKeyForDisk(data);
                OutputStream out = null;
                DiskLruCache.Editor editor = null;
                try {
                    DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
                    if (snapshot == null) {
                        editor = mDiskLruCache.edit(key);
                        if (editor != null) {
                            out = editor.newOutputStream(DISK_CACHE_INDEX);
                            bitmap.compress(mCacheParams.compressFormat, mCacheParams.compressQuality, out);
                            editor.commit();
                            editor = null;
                            out.close();
                            out = null;
                        }
                    } else {
                        snapshot.getInputStream(DISK_CACHE_INDEX).close();
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "addBitmapToCache - " + e);
                    if (editor != null) {
                        try {
                            editor.abort();
                        } catch (IOException abortException) {
                            // ignored
                        }
                    }
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        // ignored
                    }
                }
            }
        }
    }

    public Bitmap getBitmapFromMemCache(String data) {
        return mMemoryCache != null && data != null ? mMemoryCache.get(data) : null;
    }

    /**
     * The cached bitmap, decoded in the configuration of the placeholder shown meanwhile.
     *
     * @param placeholder Bitmap shown while loading, or null
     */
    public Bitmap getBitmapFromDiskCache(String data, Bitmap placeholder) {
        final String key = hashKeyForDisk(data);
        Bitmap bitmap = null;
        synchronized (mDiskCacheLock) {
            while (mDiskCacheStarting) {
                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) {
                    // keep waiting
                }
            }
            if (mDiskLruCache != null) {
                InputStream inputStream = null;
                try {
                    final DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
                    if (snapshot != null) {
                        inputStream = snapshot.getInputStream(DISK_CACHE_INDEX);
                        if (inputStream != null) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            if (placeholder != null && placeholder.getConfig() != null) {
                                options.inPreferredConfig = placeholder.getConfig();
                            }
                            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                        }
                    }
                } catch (IOException e) {
                    Logger.error(TAG, "getBitmapFromDiskCache - " + e);
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        // ignored
                    }
                }
            }
            return bitmap;
        }
    }

    /**
     * Empties both caches; the disk cache opens again empty.
     */
    public void clearCache() {
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
        }
        synchronized (mDiskCacheLock) {
            mDiskCacheStarting = true;
            if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
                try {
                    mDiskLruCache.delete();
                } catch (IOException e) {
                    Logger.error(TAG, "clearCache - " + e);
                }
                mDiskLruCache = null;
            }
        }
        initDiskCache();
    }

    public void flush() {
        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null) {
                try {
                    mDiskLruCache.flush();
                } catch (IOException e) {
                    Logger.error(TAG, "flush - " + e);
                }
            }
        }
    }

    public void close() {
        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null) {
                try {
                    if (!mDiskLruCache.isClosed()) {
                        mDiskLruCache.close();
                    }
                } catch (IOException e) {
                    Logger.error(TAG, "close - " + e);
                }
                mDiskLruCache = null;
            }
        }
    }

    /**
     * Disk cache folder: the external cache when mounted, else the internal one.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        File external = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? context.getExternalCacheDir() : null;
        final String cachePath = external != null ? external.getPath() : context.getCacheDir().getPath();
        return new File(cachePath + File.separator + uniqueName);
    }

    public static long getUsableSpace(File path) {
        if (path.exists()) {
            return path.getUsableSpace();
        }
        try {
            StatFs stats = new StatFs(path.getParentFile() != null && path.getParentFile().exists()
                    ? path.getParentFile().getPath() : Environment.getDataDirectory().getPath());
            return stats.getAvailableBytes();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Disk cache key of the data: its MD5 in hex (or its hash code when MD5 is missing).
     */
    public static String hashKeyForDisk(String key) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(key.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        }
    }

    /**
     * Parameters of a cache.
     */
    public static class DiskCacheConfig {
        public int memCacheSize;
        public int diskCacheSize;
        public File diskCacheDir;
        public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
        public int compressQuality = 70;
        public boolean memoryCacheEnabled = true;
        public boolean diskCacheEnabled = true;

        /**
         * @param uniqueName Folder of the disk cache in the app's cache
         */
        public DiskCacheConfig(Context context, String uniqueName) {
            diskCacheDir = getDiskCacheDir(context, uniqueName);
            // An eighth of the app's memory, in kilobytes
            memCacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
            diskCacheSize = PreferencesHelper.getInt(context, "settings_disk_cache_size", getDiskCacheDefaultSize());
        }

        /**
         * Default disk cache size in bytes (10 MB), the one the cache settings start from.
         */
        public static int getDiskCacheDefaultSize() {
            return 1024 * 1024 * 10;
        }
    }

    /**
     * Headless fragment that keeps the cache across configuration changes.
     */
    public static class RetainFragment extends Fragment {
        static final String TAG = "CacheUtilsRetainFragment";
        CacheUtils cache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
