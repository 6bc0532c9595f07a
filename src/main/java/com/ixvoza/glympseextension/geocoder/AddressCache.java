package com.ixvoza.glympseextension.geocoder;

import android.content.ComponentCallbacks2;
import android.support.v4.util.LruCache;

import com.google.android.gms.maps.model.LatLng;

public class AddressCache
{
    /**
     * Holds at most 100 entries, each counting as one. Adding more evicts the least recently used.
     */
    private final static LruCache<LatLng, String>   cache = new LruCache<>(100);

    /**
     * Lookup a value in the cache.
     *
     * @param location to lookup.
     * @return the corresponding string in the cache.
     */
    static String lookup(LatLng location)
    {
        // Returns null on a miss. A hit also marks the entry as most recently used.
        return cache.get(location);
    }

    /**
     * Release cached entries in response to a memory trim request.
     *
     * @param level the trim level reported by the system.
     */
    public static void trimMemory(int level)
    {
        switch (level) {

            // Only the most severe trim level clears the cache; all other levels keep every entry.
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                cache.evictAll();
                break;

            default:
                break;
        }
    }

    /**
     * Add an entry to the cache.
     *
     * @param location to place into the cache.
     * @param address matching {@code location}.
     */
    public static void store(LatLng location, String address)
    {
        // Replaces any earlier address for the same location.
        cache.put(location, address);
    }
}
