package com.ixvoza.callplus.utils;

import android.util.LruCache;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A cache of at most maxSize values whose values can all be marked expired at once: an expired
 * value is still returned (getCachedValue) until it is replaced, so a list can show it while a
 * fresh one is fetched.
 */
public class ExpirableCache<K, V> {

    /** A cached value and whether it has expired. */
    public interface CachedValue<V> {
        V getValue();

        boolean isExpired();
    }

    private static class GenerationalCachedValue<V> implements CachedValue<V> {
        private final V mValue;
        private final int mGeneration;
        private final AtomicInteger mCacheGeneration;

        GenerationalCachedValue(V value, AtomicInteger cacheGeneration) {
            mValue = value;
            mCacheGeneration = cacheGeneration;
            mGeneration = cacheGeneration.get();
        }

        @Override
        public V getValue() {
            return mValue;
        }

        @Override
        public boolean isExpired() {
            return mGeneration != mCacheGeneration.get();
        }
    }

    private final LruCache<K, CachedValue<V>> mCache;
    /** Bumped by expireAll: values stored under an older generation are expired. */
    private final AtomicInteger mGeneration = new AtomicInteger(0);

    private ExpirableCache(LruCache<K, CachedValue<V>> cache) {
        mCache = cache;
    }

    public static <K, V> ExpirableCache<K, V> create(int maxSize) {
        return new ExpirableCache<K, V>(new LruCache<K, CachedValue<V>>(maxSize));
    }

    /** The cached value (maybe expired), or null. */
    public CachedValue<V> getCachedValue(K key) {
        return mCache.get(key);
    }

    /** The cached value, expired or not, or null. */
    public V getPossiblyExpired(K key) {
        CachedValue<V> cached = mCache.get(key);
        return cached == null ? null : cached.getValue();
    }

    public void put(K key, V value) {
        mCache.put(key, new GenerationalCachedValue<V>(value, mGeneration));
    }

    /** Marks every value cached so far expired. */
    public void expireAll() {
        mGeneration.incrementAndGet();
    }
}
