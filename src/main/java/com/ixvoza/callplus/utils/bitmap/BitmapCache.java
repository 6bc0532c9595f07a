/*
 * Keeps a single process-wide LRU memory cache of bitmaps for Volley's ImageLoader, budgeted at an
 * eighth of the maximum heap and measured in kilobytes. The string-keyed Volley methods and
 * get/set reduce each key to its String.hashCode and delegate to int-keyed overloads, which
 * synchronize on the LruCache. getBitmapKey builds composite string keys from an id and the
 * requested dimensions and flags.
 */
package com.ixvoza.callplus.utils.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapCache implements ImageLoader.ImageCache {

	private static final String WIDTH_PAR = "&&&w=";
	private static final String HEIGHT_PAR = "&&&h=";
	private static final String ROUNDED_PAR = "&&&r=";

	private static BitmapCache mInstance;
	final LruCache<Integer, Bitmap> mBitmapCache;

	private BitmapCache(Context context){

		// Measured in KB. For example, a 256 MiB heap gives 262144 KB, so the cache budget is
		// 32768 KB.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// Use 1/8th of the available memory for this memory cache.
		int cacheSize = maxMemory / 8;

		mBitmapCache = new LruCache<Integer, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(Integer key, final Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					// Shifting right by 10 divides by 1024 to match the KB budget, so a bitmap
					// under 1 KB counts as 0. From KitKat on, the allocation size, which can
					// exceed the current pixel size for reused bitmaps, is charged instead.
					return bitmap.getByteCount() >> 10;
				} else {
					return bitmap.getAllocationByteCount() >> 10;
				}
			}


		};
	}

	/**
	 * Created lazily and synchronized on the class, so concurrent first calls still get one
	 * instance.
	 */
	public static synchronized BitmapCache getBitmapCache(Context context) {
		if (mInstance == null){
			mInstance = new BitmapCache(context);
		}
		return mInstance;
	}

	/**
	 * For example, ("a", 10, 20, true, false) yields "a&&&w=10&&&h=20&&&r=truefalse", with the two
	 * flags appended back to back.
	 */
	public static String getBitmapKey(String divId, int width, int height, boolean rounded, boolean rotate) {
		return new StringBuffer(divId).append(WIDTH_PAR).append(width)
											.append(HEIGHT_PAR).append(height)
											.append(ROUNDED_PAR).append(rounded).append(rotate)
											.toString();
	}

	@Override
	public Bitmap getBitmap(String url){
		// Distinct strings with equal hash codes map to the same cache entry.
		return getBitmap(url.hashCode());
	}

	public Bitmap getBitmap(int id){
		synchronized (mBitmapCache) {
			return mBitmapCache.get(id);
		}
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		putBitmap(url.hashCode(), bitmap);
	}

	public void putBitmap(int id, Bitmap bitmap) {
		synchronized (mBitmapCache) {
			// A recycled bitmap is rejected before insertion, so the cache never holds one added
			// through this path.
			if (bitmap.isRecycled()){
				throw new IllegalStateException("Bitmap is recycled!");
			}
			mBitmapCache.put(id, bitmap);
		}

	}

	public Bitmap get(String key) {
		return getBitmap(key);
	}

	public void set(String key, Bitmap bitmap) {
		putBitmap(key, bitmap);
	}

	public int size() {
		return mBitmapCache.size();
	}

	/**
	 * Locks both this instance and the LruCache while evicting everything.
	 */
	public synchronized void clear() {
		synchronized (mBitmapCache) {
			mBitmapCache.evictAll();
		}
	}

}
