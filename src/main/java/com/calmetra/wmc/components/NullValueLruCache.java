package com.calmetra.wmc.components;

import android.annotation.TargetApi;
import android.util.LruCache;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This is a thin wrapper class over LruCache that allows null values to be cached as well. This class uses LruCache
 * for caching and a simple set for caching null values.
 */
public class NullValueLruCache<K, V> {

    private LruCache<K, V> mCache;
    /**
     * LruCache rejects null values, so null-cached keys live here. This set has no size bound,
     * does not count toward maxSize and is never evicted.
     */
    private Set<K> mNullKeys = new HashSet<>();
    private int mHitCount;
    private int mMissCount;
    private int mPutCount;

    /**
     * @param maxSize for caches that do not override {@link #sizeOfValue}, this is the maximum number of entries in
     *                the cache. For all other caches, this is the maximum sum of the sizes of the entries in this
     *                cache.
     */
    public NullValueLruCache(int maxSize) {
        mCache = new LruCache<K, V>(maxSize) {
            @Override
            protected int sizeOf(K key, V value) {
                // Subclasses size entries through sizeOfValue; values here are never null.
                return NullValueLruCache.this.sizeOfValue(value);
            }
        };
    }

    /**
     * Override this method if the values should have a size > 1
     * This is needed so that the sum of the values corresponds to the MaxSize
     */
    protected int sizeOfValue(V value) {
        return 1;
    }

    /**
     * Caches {@code value} for {@code key}. A null value is remembered in the set of null keys.
     */
    public void put(K key, V value) {
        // Null keys are rejected, matching LruCache.
        if (key == null) {
            throw new NullPointerException();
        }

        mPutCount++;
        // A key is never in both the set and the cache at once.
        if (value == null) {
            mNullKeys.add(key);
            mCache.remove(key);
        } else {
            mNullKeys.remove(key);
            mCache.put(key, value);
        }
    }

    /**
     * Returns true if the cache contains {@code key}.
     */
    public boolean contains(K key) {
        // mCache.get reorders the LRU and bumps the inner cache's counters, but not this class's
        // hit and miss counts.
        return key != null && (mNullKeys.contains(key) || mCache.get(key) != null);
    }

    /**
     * Returns the value for {@code key} if it exists in the cache. If a value was returned, it is moved to the head
     * of the queue. This returns null if a value is not cached or was cached as null.
     */
    public V get(K key) {
        V result = null;
        // A null key is not found here and then reaches mCache.get, which throws
        // NullPointerException.
        if (mNullKeys.contains(key)) {
            mHitCount++;
        } else {
            V val = mCache.get(key);
            if (val != null) {
                mHitCount++;
                result = val;
            } else {
                mMissCount++;
            }
        }
        return result;
    }

    /**
     * Removes the entry for {@code key} if it exists.
     *
     * @return the previous value mapped by {@code key}.
     */
    public V remove(K key) {
        // Returns null both for a null-cached key and for an absent one.
        mNullKeys.remove(key);
        return mCache.remove(key);
    }

    /**
     * Returns the number of times the underlying cache created a value
     */
    public int createCount() {
        // create() is not overridden here, so this stays 0.
        return mCache.createCount();
    }

    /**
     * Returns the number of times an entry was evicted from the cache
     */
    public int evictionCount() {
        // Only non-null entries can be evicted.
        return mCache.evictionCount();
    }

    /**
     * Returns the number of values that hit this cache
     */
    public int hitCount() {
        return mHitCount;
    }

    /**
     * Returns the maximum size of the cache
     */
    public int maxSize() {
        return mCache.maxSize();
    }

    /**
     * Returns the number of values that missed the cache
     */
    public int missCount() {
        return mMissCount;
    }

    /**
     * Returns the number of values put into the cache
     */
    public int putCount() {
        return mPutCount;
    }

    /**
     * Clears all values from the cache
     */
    public void evictAll() {
        mNullKeys.clear();
        mCache.evictAll();
    }

    /**
     * Changes the maximum size of the cache
     */
    @TargetApi(21)
    public void resize(int maxSize) {
        // LruCache.resize exists from API 21; the annotation only silences lint.
        mCache.resize(maxSize);
    }

    /**
     * For caches that do not override {@link #sizeOfValue}, this returns the number of entries in the cache. For all
     * other caches, this returns the sum of the sizes of the entries in this cache.
     */
    public int size() {
        // Null-cached keys are not included.
        return mCache.size();
    }

    /**
     * Returns a copy of the current contents of the cache, ordered from least recently accessed to most recently
     * accessed.
     */
    public Map<K, V> snapshot() {
        // Null-cached keys are omitted.
        return mCache.snapshot();
    }

    @Override
    public String toString() {
        final int accesses = mHitCount + mMissCount;
        // Integer division truncates; for example, 2 hits in 3 accesses gives 66.
        final int hitPercent = accesses != 0 ? 100 * mHitCount / accesses : 0;
        return String.format("NullValueLruCache[maxSize=%d,hits=%d,misses=%d,hitRate=%d%%]",
                mCache.maxSize(),
                mHitCount,
                mMissCount,
                hitPercent);
    }
}
