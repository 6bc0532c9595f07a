/*
 * Process-wide singleton cache of CustomMovie objects keyed by message ID, with
 * least-recently-used eviction. The size function counts every entry as 1, so the limit of 25 is a
 * number of movies, not bytes.
 */
package com.calmetra.wmc.components.gif;

import android.support.v4.util.LruCache;

import com.calmetra.wmc.components.CustomMovie;

/**
 * Cache manager for movies
 */
public class MovieCacheManager {
    // ############################################### DEFINITIONS ###############################################

    /**
     * Max amount of movies to store in cache
     */
    private static final int MOVIE_CACHE_SIZE = 25;

    // ############################################### MEMBERS ###############################################

    private static final MovieCacheManager sInstance = new MovieCacheManager();

    private LruCache<String, CustomMovie> mCachedMovies;

    // ############################################### HELPERS ###############################################

    public static MovieCacheManager getInstance() {
        return sInstance;
    }

    // ############################################### CONSTRUCTORS ###############################################

    private MovieCacheManager() {
        // The field is always null when the private constructor runs, so the cache is created
        // exactly once, with the singleton.
        if (mCachedMovies == null) {
            mCachedMovies = new LruCache<String, CustomMovie>(MOVIE_CACHE_SIZE) {

                @Override
                protected int sizeOf(String key, CustomMovie value) {
                    // With every entry counted as 1, adding a 26th movie evicts the one used least
                    // recently.
                    return 1;
                }
            };
        }
    }

    // ############################################### PUBLIC METHODS ###############################################

    public void put(String messageId, CustomMovie frame) {
        mCachedMovies.put(messageId, frame);
    }

    /**
     * Returns null when the ID is absent or was evicted; a hit marks the entry as recently used.
     */
    public CustomMovie get(String messageId) {
        return mCachedMovies.get(messageId);
    }
}
