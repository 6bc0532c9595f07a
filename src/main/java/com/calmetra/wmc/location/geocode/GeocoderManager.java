/*
 * Reverse-geocodes latitude/longitude pairs through three tiers: an in-memory LRU cache weighed in
 * bytes, a disk LRU cache of raw JSON replies, and an HTTP request run as a background task.
 * getGeocode answers directly from memory or disk; on a full miss it returns null, and the HTTP
 * task later parses the reply, stores it in both caches and passes the result to the callback. The
 * disk cache is opened by a background task started in the constructor, and disk reads wait on
 * mDiskCacheLock until that task clears mDiskCacheStarting. One lazily created instance is shared
 * by all callers.
 */
package com.calmetra.wmc.location.geocode;

import android.content.Context;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.storage.cache.CacheUtils;
import com.calmetra.wmc.storage.cache.CompatAsyncTask;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible to process geocode requests and save/retrieve 
 * already processed geocode data from cache. 
 *
 */
public class GeocoderManager {
    private static final String TAG = "GeocoderManager";
    private static final String GEOCODER_CACHE_DIR = "geocoder";

    /**
     * Null until DiskCacheOpenTask runs, and stays null if opening fails; each disk read and write
     * checks it under mDiskCacheLock.
     */
    private DiskLruCache diskCache;
    private final Object mMemoryCacheLock = new Object();
    private final Object mDiskCacheLock = new Object();
    /**
     * Stays true until the open task finishes, whether or not the open succeeded;
     * loadFromDiskCache blocks while it is true.
     */
    private boolean mDiskCacheStarting = true;
    /**
     * Keyed by "latitude_longitude" strings and bounded at 1024 * 1024 units, each entry weighing
     * its text bytes, so roughly 1 MiB of address text.
     */
    private LruCache<String, GeocodeAddress> memoryCache;

    /**
     * Declared volatile so the unsynchronized first read in getInstance sees a fully constructed
     * object.
     */
    private static volatile GeocoderManager instance = null;

    private GeocoderManager() {
        synchronized (mMemoryCacheLock) {
            // Memory cache sized in bytes of the stored address fields
            memoryCache = new LruCache<String, GeocodeAddress>(1024 * 1024) {
                @Override
                protected int sizeOf(String key, GeocodeAddress value) {
                    // The weight is the byte length of the address fields, matching the byte-based
                    // capacity above.
                    return value.getSize();
                }
            };
        }

        // Initialize disk cache on background thread
        File cacheDir = getDiskCacheFile(WmcApplication.getContext(),
                GEOCODER_CACHE_DIR);
        // Opening happens off the calling thread; until it finishes, any disk lookup blocks.
        new DiskCacheOpenTask().execute(cacheDir);
    }

    /**
     * Method that allows get the manager instance.
     * 
     * @return The geocoder manager instance
     */
    public static GeocoderManager getInstance() {
        // Double check locking pattern.
        if (instance == null) {
            synchronized (GeocoderManager.class) {
                if (instance == null) {
                    instance = new GeocoderManager();
                }
            }
        }
        return instance;
    }

    /**
     * Method that allows get geocode information.
     * 
     * @param latitude
     *            Latitude information of geocode.
     * @param logitude
     *            Longitude information of geocode.
     * @param callback
     *            GeocodeCallback.
     * @return  Return geocode address, or null if it is not cached yet.
     */
    public GeocodeAddress getGeocode(double latitude, double logitude,
            GeocodeCallback callback) {
        synchronized (mMemoryCacheLock) {
            // Each coordinate is converted with Double.toString, so 40.5 and -3.7 give the key
            // "40.5_-3.7", and coordinates differing in any digit are separate entries.
            String key = latitude + "_" + logitude;
            // Check memory cache
            GeocodeAddress address = memoryCache.get(key);
            if (address == null) {
                Logger.debug(TAG, "Memory cache miss");

                // Check disk cache
                String json = loadFromDiskCache(key);
                if (json == null) {
                    Logger.debug(TAG, "Disk cache miss");

                    // Run geocode HTTP request
                    new HttpGeocodeTask(callback).execute(key,
                            Double.toString(latitude), Double.toString(logitude));
                    address = null;
                } else { // Parse geocode json object and save to memory cache
                    // The disk tier stores raw JSON, so a disk hit is parsed again and promoted
                    // into memory.
                    address = parseGeocode(json);
                    memoryCache.put(key, address);
                }
            } else {
                Logger.debug(TAG, "Memory cache hit");
            }

            return address;
        }
    }

    /**
     * Returns null if the JSON is malformed, status is not "OK" (case-insensitive), results is
     * missing or empty, or the first result has no formatted_address. Only the first result is
     * read, and an error inside address_components keeps the fields already set and still returns
     * the object.
     */
    private GeocodeAddress parseGeocode(String json) {
        GeocodeAddress result = new GeocodeAddress();
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(json);
        } catch (JSONException e) {
            Logger.error(TAG, "Error parsing data" + e);
            return null;
        }

        String status;
        try {
            status = jsonObj.getString("status");
            if (!status.equalsIgnoreCase("OK")) {
                Logger.debug(TAG, "Status code: " + status);
                return null;
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Error parsing status code " + e);
            return null;
        }

        JSONObject location;
        try {
            JSONArray results = jsonObj.getJSONArray("results");
            // The broad catch also covers an empty results array, where index 0 does not exist.
            location = results.getJSONObject(0);
        } catch (Exception e) {
            Logger.error(TAG, "Error parsing location" + e);
            return null;
        }

        try {
            String formattedAddress = location.getString("formatted_address");
            result.setFormattedAddress(formattedAddress);
        } catch (JSONException e) {
            Logger.error(TAG, "Error parsing formattedAddress" + e);
            return null;
        }

        try {
            JSONArray addressArray = location.getJSONArray("address_components");
            for (int i = 0; i < addressArray.length(); i++) {
                JSONObject addressObj = addressArray.getJSONObject(i);
                String longName = addressObj.getString("long_name");
                JSONArray types = addressObj.getJSONArray("types");
                // The break stops at the first recognised type of a component, so a component
                // listed under several types fills only one field, picked by the order of these
                // checks.
                for (int j = 0; j < types.length(); j++) {
                    String type = types.getString(j);

                    if (type.equalsIgnoreCase("street_number")) {
                        result.setStreetNumber(longName);
                        break;
                    }
                    if (type.equalsIgnoreCase("route")) {
                        result.setRoute(longName);
                        break;
                    }
                    if (type.equalsIgnoreCase("locality")) {
                        result.setLocality(longName);
                        break;
                    }
                    if (type.equalsIgnoreCase("administrative_area_level_1")) {
                        result.setAdministrativeAreaLevel1(longName);
                        break;
                    }
                    if (type.equalsIgnoreCase("country")) {
                        result.setCountry(longName);
                        break;
                    }
                    // A postal code is taken only from a component whose single type is
                    // postal_code; components carrying extra types are skipped.
                    if (type.equalsIgnoreCase("postal_code")
                            && types.length() == 1) {
                        result.setPostalCode(longName);
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Error parsing geocode information " + e);
        }

        return result;
    }

    /**
     * data is the plain cache key, hashed by CacheUtils.hashKeyForDisk, and json is written as
     * UTF-8 into value index 0. An existing entry is left unchanged, and nothing is written while
     * diskCache is null or either argument is null. On any failure the editor is aborted so no
     * partial entry remains.
     */
    private void saveToDiskCache(String data, String json) {
        if (data != null && json != null) {
            synchronized (mDiskCacheLock) {
                if (diskCache != null) {
                    String key = CacheUtils.hashKeyForDisk(data);

                    OutputStream out = null;
                    DiskLruCache.Snapshot snapshot;
                    DiskLruCache.Editor editor = null;
                    try {
                        snapshot = diskCache.get(key);
                        if (snapshot != null) {
                            // On a hit the snapshot stream is only closed, so the first stored
                            // reply for a key is kept.
                            snapshot.getInputStream(0).close();
                        } else {
                            // DiskLruCache returns null here while another edit of the same key is
                            // open, and the write is then skipped.
                            editor = diskCache.edit(key);
                            if (editor != null) {
                                out = editor.newOutputStream(0);
                                out.write(json.getBytes(Charset.forName("UTF-8")));
                                editor.commit();
                                out.close();
                            }
                        }
                    } catch (final Exception e) {
                        Logger.error(TAG, "addBitmapToCache - " + e);
                        if (editor != null) {
                            try {
                                editor.abort();
                            } catch (Exception abortException) {
                                Logger.error(TAG, "editor.abort() - " + abortException);
                            }
                        }
                    } finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            Logger.error(TAG, "out.close() - " + e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the stored JSON with line terminators dropped, or null on a miss, on an I/O error,
     * or when the cache failed to open.
     */
    private String loadFromDiskCache(String data) {
        String key = CacheUtils.hashKeyForDisk(data);
        InputStream inputStream = null;
        String response = null;

        synchronized (mDiskCacheLock) {
            // Wait while disk cache is started from background thread
            while (mDiskCacheStarting) {
                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) {
                    Logger.error(TAG, "mDiskCacheLock.wait() " + e);
                }
            }
            if (diskCache != null) {
                try {
                    DiskLruCache.Snapshot snapshot = diskCache.get(key);
                    if (snapshot != null) {
                        Logger.debug(TAG, "Disk cache hit");
                        inputStream = snapshot.getInputStream(0);
                        if (inputStream != null) {
                            BufferedReader reader = new BufferedReader(
                                    new InputStreamReader(inputStream));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line);
                            }
                            response = sb.toString();
                        }
                    }
                } catch (final IOException e) {
                    Logger.error(TAG, "getGeocodeFromDiskCache - " + e);
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (final IOException e) {
                        Logger.error(TAG, "inputStream.close() " + e);
                    }
                }
            }
        }

        return response;
    }

    private static File getDiskCacheFile(Context context, String uniqueName) {
        return CacheUtils.getDiskCacheDir(context, uniqueName);
    }

    /**
     * Class responsible to make an HTTP request to get geocode information.
     * 
     */
    private class HttpGeocodeTask extends
            CompatAsyncTask<String, Void, GeocodeAddress> {
        private GeocodeCallback listener;
        private static final String GEOCODE_URL = "https://maps.google.com/maps/api/geocode/json?latlng=[latlng]&sensor=true";

        private HttpGeocodeTask(GeocodeCallback callback) {
            this.listener = callback;
        }

        @Override
        protected GeocodeAddress doInBackground(String... params) {
            // Parameters arrive in the order key, latitude, longitude, as passed by getGeocode.
            String key = params[0];
            // The setting points the lookup at another geocoding service (a local one in tests and
            // runs).
            String url = PreferencesHelper.getString(WmcApplication.getContext(), "geocode_server_url", GEOCODE_URL).replace("[latlng]",
                    params[1] + "," + params[2]);

            // A new client is created for every request and shut down in the finally block below.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpRequest = new HttpGet(url);

            // An empty reply leaves this empty, which skips parsing, so the blank address from the
            // next line is returned instead of null.
            String response = "";
            GeocodeAddress address = new GeocodeAddress();
            BufferedReader reader = null;
            try {
                HttpResponse httpResponse = httpClient.execute(httpRequest);
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream input = httpEntity.getContent();
                reader = new BufferedReader(
                        new InputStreamReader(input));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without their terminators.
                    response = response + line;
                }
            } catch (Exception e) {
                Logger.error(TAG, "HTTP request " + e);
                // Any network or read failure hands null to the callback, and nothing is cached.
                return null;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Logger.error(TAG, "reader.close() " + e);
                    }
                }
                httpClient.getConnectionManager().shutdown();
            }

            // If response json is valid then save to cache
            if (!TextUtils.isEmpty(response)) {
                // When parsing yields null, for example on a non-OK status, nothing is cached and
                // the callback receives null.
                address = parseGeocode(response);
                if (address != null) {
                    // Save data to memory cache
                    synchronized (mMemoryCacheLock) {
                        // The memory write takes the same lock that getGeocode holds for its whole
                        // lookup.
                        memoryCache.put(key, address);
                    }

                    // Save data to disk cache
                    saveToDiskCache(key, response);
                }
            }
            return address;
        }

        @Override
        protected void onPostExecute(GeocodeAddress result) {
            // The listener receives a parsed address, a blank one for an empty reply, or null on
            // failure or unusable JSON.
            listener.onResult(result);
        }
    }

    /**
     * Class responsible to open disk cache.
     * 
     */
    class DiskCacheOpenTask extends CompatAsyncTask<File, Void, Void> {
        @Override
        protected Void doInBackground(File... params) {
            synchronized (mDiskCacheLock) {
                File cacheDir = params[0];
                try {
                    // One value per entry matches index 0 used by the save and load methods, and
                    // disk usage is capped at 10 MiB.
                    diskCache = DiskLruCache.open(cacheDir, 1, 1, 10 * 1024
                            * 1024);
                } catch (IOException e) {
                    Logger.error(TAG, "Error creating Disk cache " + e);
                }
                // Cleared even when opening failed, so waiting readers go on and find diskCache
                // null instead of blocking forever.
                mDiskCacheStarting = false;
                // Wakes every thread waiting in loadFromDiskCache.
                mDiskCacheLock.notifyAll();
            }
            return null;
        }

    }

}
