/*
 * Turns a latitude/longitude pair into a GeocodeInfo through two cache levels and a network
 * fallback. The memory cache holds parsed objects weighted by byte size. The disk cache holds the
 * raw JSON reply under a hashed key, so a disk hit is parsed again and promoted to memory. On a
 * miss at both levels, a background task fetches the reply, fills both caches and hands the result
 * to the callback, while getGeocode itself returns null. The disk cache opens asynchronously from
 * the constructor, and disk reads wait on mDiskCacheLock until that task clears
 * mDiskCacheStarting.
 */
package com.calmetra.wmc.location.geocoder;

import android.content.Context;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.storage.cache.AsyncTask;
import com.calmetra.wmc.storage.cache.DiskLruCache;
import com.calmetra.wmc.storage.cache.ImageCache;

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

public class GeocoderManager {
    private static final String TAG = "GeocoderManager";

    /**
     * Field names and values read from the geocoding reply; comparisons of status and component
     * types against them ignore case.
     */
    public static final String RESULTS = "results";
    public static final String FORMATTED_ADDRESS = "formatted_address";
    public static final String ADDRESS_COMPONENTS = "address_components";
    public static final String STREET_NUMBER = "street_number";
    public static final String ROUTE = "route";
    public static final String LOCALITY = "locality";
    public static final String ADMINISTRATIVE_AREA_LEVEL_1 = "administrative_area_level_1";
    public static final String COUNTRY = "country";
    public static final String POSTAL_CODE = "postal_code";
    public static final String LONG_NAME = "long_name";
    public static final String TYPES = "types";
    public static final String STATUS = "status";
    public static final String STATUS_OK = "OK";

    private static GeocoderManager sInstance;
    /**
     * GeocodingTask replaces the [latlng] placeholder with "lat,lng" before sending the request.
     */
    private static final String GEOCODE_URL = "https://maps.google.com/maps/api/geocode/json?latlng=[latlng]&sensor=true";

    private static final String DISK_CACHE_SUB_DIR = "geocoder";
    /**
     * Each disk entry stores exactly one value, which is read and written at DISK_CACHE_INDEX.
     */
    private static final int VALUE_COUNT = 1;
    private static final int APP_VERSION = 1;
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB
    private static final int DISK_CACHE_INDEX = 0;

    private DiskLruCache mDiskCache;
    private LruCache<String, GeocodeInfo> mMemCache;
    private final Object mMemCacheLock = new Object();
    private final Object mDiskCacheLock = new Object();
    /**
     * Stays true until InitDiskCacheTask has finished, whether or not opening succeeded; disk
     * reads wait while it is set, guarded by mDiskCacheLock.
     */
    private boolean mDiskCacheStarting = true;

    /**
     * The memory cache budget is counted in bytes, because sizeOf returns GeocodeInfo.getSize.
     */
    private static final int cacheSize = 1024 * 1024; // 1MiB

    /**
     * Creates the manager on the first call and returns that same instance on later calls.
     */
    public static GeocoderManager getInstance() {
        if (sInstance == null) {
            sInstance = new GeocoderManager();
        }
        return sInstance;
    }

    public GeocoderManager() {
        // Memory cache initialization
        synchronized (mMemCacheLock) {
            mMemCache = new LruCache<String, GeocodeInfo>(cacheSize) {
               @Override
               protected int sizeOf(String key, GeocodeInfo geocodeInfo) {
                   // An entry's weight is the byte total of its strings, so the 1 MiB budget
                   // counts text bytes rather than entries.
                   return geocodeInfo.getSize();
               }
            };
        }

        // Disk cache initialization
        File cacheDir = getDiskCacheDir(WmcApplication.getContext(), DISK_CACHE_SUB_DIR);
        // Opens the disk cache off the calling thread; until it finishes, disk reads block and
        // disk writes are skipped.
        new InitDiskCacheTask().execute(cacheDir);
    }

    /**
     * Returns a cached result at once, or null when a network request was started, in which case
     * the callback receives the result later. The disk lookup runs while the memory lock is held
     * and waits for disk cache initialisation, so an early call can block.
     */
    public GeocodeInfo getGeocode(double latitude, double longitude, final IGeocodeCallback callback) {
        synchronized (mMemCacheLock) {
            // The key is the exact text of both doubles: 52.5 and 13.4 give "52.5_13.4".
            // Coordinates that differ in any digit never share an entry.
            final String keyMemCache = latitude + "_" + longitude;
            GeocodeInfo geocode = mMemCache.get(keyMemCache);

            if (geocode == null) {

                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Memory cache miss");
                final String geocodeRaw = getGeocodeFromDiskCache(keyMemCache);
                if (geocodeRaw == null) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Disk cache miss");
                    GeocodingTask task = new GeocodingTask(callback);
                    // Passes the key along so the task can store its result under the same entry
                    // that missed.
                    task.execute(keyMemCache, "" + latitude, "" + longitude);
                } else {

                    // Re-parses the raw JSON read from disk and promotes it to the memory cache,
                    // so the next call for this key is a memory hit.
                    geocode = getParsedGeocodeInfo(geocodeRaw);
                    mMemCache.put(keyMemCache, geocode);
                }
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Memory cache hit");
            }
            return geocode;
        }
    }

    /**
     * Parses a geocoding JSON reply into a GeocodeInfo. It returns null if the text is not JSON,
     * the status is not OK, there is no first result, or that result lacks a formatted address.
     * Only the first entry of results is used.
     */
    private GeocodeInfo getParsedGeocodeInfo(String result) {
        JSONObject jObj;
        GeocodeInfo geocodeInfo = new GeocodeInfo();
        try {
            jObj = new JSONObject(result);

        } catch (JSONException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, GeocoderManager.TAG,
                    "Error parsing data" + e);
            return null;
        }

        try {
            String status = jObj.getString(STATUS);
            if (!status.equalsIgnoreCase(STATUS_OK)) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, GeocoderManager.TAG,
                        "Status code: " + status);
                return null;
            }

        } catch (JSONException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, GeocoderManager.TAG,
                    "Error parsing status code " + e);
            return null;
        }

        JSONObject location;

        try {
            location = jObj.getJSONArray(RESULTS).getJSONObject(0);
        } catch (Exception e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, GeocoderManager.TAG,
                    "Error parsing location" + e);
            return null;
        }

        try {
            String formattedAddress = location.getString(FORMATTED_ADDRESS);
            geocodeInfo.setFormattedAddress(formattedAddress);
        } catch (JSONException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, GeocoderManager.TAG,
                    "Error parsing formattedAddress" + e);
            return null;
        }


        // A failure inside the address components keeps whatever fields were set before it and
        // still returns the object, unlike the earlier steps, which return null.
        try {
            JSONArray addressArray = location.getJSONArray(ADDRESS_COMPONENTS);
            for (int j = 0; j < addressArray.length(); j++) {
                JSONObject address = addressArray.getJSONObject(j);

                String longName = address.getString(LONG_NAME);
                JSONArray types = address.getJSONArray(TYPES);

                // Each component is assigned by its first matching type, and the break skips the
                // rest of that component's types. A later component of the same type overwrites an
                // earlier one.
                for (int k = 0; k < types.length(); k++) {
                    String type = types.getString(k);
                    if (type.equalsIgnoreCase(STREET_NUMBER)) {
                        geocodeInfo.setStreetNumber(longName);
                        break;
                    } else if (type.equalsIgnoreCase(ROUTE)) {
                        geocodeInfo.setRoute(longName);
                        break;
                    } else if (type.equalsIgnoreCase(LOCALITY)) {
                        geocodeInfo.setLocality(longName);
                        break;
                    } else if (type.equalsIgnoreCase(ADMINISTRATIVE_AREA_LEVEL_1)) {
                        geocodeInfo.setAdministrativeAreaLevel1(longName);
                        break;
                    } else if (type.equalsIgnoreCase(COUNTRY)) {
                        geocodeInfo.setCountry(longName);
                        break;
                    } else if (type.equalsIgnoreCase(POSTAL_CODE)) {
                        // A postal code is taken only from a component whose sole type is
                        // postal_code; otherwise the scan moves on to that component's next type.
                        if (types.length() == 1) {
                            geocodeInfo.setPostalCode(longName);
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, GeocoderManager.TAG,
                    "Error parsing geocode information " + e);
        }
        return geocodeInfo;
    }


    /**
     * Takes params key, latitude and longitude, fetches the reply in the background, caches it
     * when it parses, and passes the outcome to the callback.
     */
    private class GeocodingTask extends AsyncTask<String, Void, GeocodeInfo> {
        private IGeocodeCallback mCallback;

        private GeocodingTask(IGeocodeCallback callback) {
            mCallback = callback;
        }

        @Override
        protected GeocodeInfo doInBackground(String... params) {

            String key = params[0];
            String latitude = params[1];
            String longitude = params[2];

            String geocodeResponse;
            // For example, latitude "52.5" and longitude "13.4" give latlng=52.5,13.4 in the URL.
            String serverURL = GEOCODE_URL.replace("[latlng]", latitude + "," + longitude);
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(serverURL);

            String result = "";
            GeocodeInfo geocodeInfo = new GeocodeInfo();

            BufferedReader buffRead = null;
            try {
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream is = httpEntity.getContent();
                buffRead = new BufferedReader(new InputStreamReader(is));
                // Lines are joined without separators; the JSON still parses because line breaks
                // between its tokens are only whitespace.
                while ((geocodeResponse = buffRead.readLine()) != null) {
                    result += geocodeResponse;
                }

            } catch (Exception e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, GeocoderManager.TAG,
                        "HTTP request " + e);
                // Any failure during the request or the read makes the callback receive null.
                return null;
            } finally {
                if (buffRead != null) {
                    try {
                        buffRead.close();
                    } catch (IOException e) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, GeocoderManager.TAG,
                                "buffRead.close() " + e);
                    }
                }
                // Shuts down the client's connections whether the request succeeded or failed,
                // since each task creates its own client.
                httpClient.getConnectionManager().shutdown();
            }

            // An empty body skips parsing and returns the still-empty GeocodeInfo created above,
            // not null. A reply that fails to parse returns null and is cached nowhere.
            if (!TextUtils.isEmpty(result)) {
                geocodeInfo = getParsedGeocodeInfo(result);
                if (geocodeInfo != null) {
                    synchronized (mMemCacheLock) {
                        mMemCache.put(key, geocodeInfo);
                    }
                    // The raw text, not the parsed object, goes to disk, and only after it has
                    // parsed, so a reply with a non-OK status is never stored.
                    addGeocoderToDiskCache(key, result);
                }
            }
            return geocodeInfo;
        }

        @Override
        protected void onPostExecute(GeocodeInfo geocodeInfo) {
            mCallback.onResult(geocodeInfo);
        }
    }

    /**
     * Stores the raw reply under the hashed key. Null arguments are ignored. Nothing is written
     * while the disk cache is still opening or failed to open, because this method does not wait
     * for initialisation.
     */
    public void addGeocoderToDiskCache(String key, String geocodeData) {
        if (key == null || geocodeData == null)
            return;

        synchronized (mDiskCacheLock) {
            if (mDiskCache != null) {
                key = ImageCache.hashKeyForDisk(key);
                OutputStream out = null;
                DiskLruCache.Editor editor = null;
                try {

                    DiskLruCache.Snapshot snapshot = mDiskCache.get(key);
                    // An existing entry is left unchanged; only its stream is closed to release
                    // it.
                    if (snapshot == null) {
                        editor = mDiskCache.edit(key);
                        if (editor != null) {
                            out = editor.newOutputStream(DISK_CACHE_INDEX);
                            out.write(geocodeData.getBytes(Charset.forName("UTF-8")));
                            editor.commit();
                            // Clearing editor after the commit keeps the finally block from
                            // aborting a committed entry. If writing fails before this line,
                            // editor is still set and the edit gets aborted.
                            editor = null;
                            out.close();
                        }
                    } else {
                        snapshot.getInputStream(DISK_CACHE_INDEX).close();
                    }

                } catch (final IOException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "addBitmapToCache - " + e);
                } catch (Exception e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "addBitmapToCache - " + e);
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "out.close() - " + e);
                    }
                    if (editor != null) {
                        try {
                            editor.abort();
                        } catch (IOException e) {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "editor.abort() - " + e);
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns the raw reply text stored for the unhashed key, or null on a miss, a read error, or
     * a cache that failed to open. It blocks until disk cache initialisation has finished.
     */
    public String getGeocodeFromDiskCache(String key) {
        final String keyCache = ImageCache.hashKeyForDisk(key);
        synchronized (mDiskCacheLock) {
            while (mDiskCacheStarting) {
                try {
                    // An interruption is only logged and the loop waits again, so the method
                    // proceeds only after initialisation.
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "mDiskCacheLock.wait() " + e);
                }
            }

            if (mDiskCache != null) {
                InputStream inputStream = null;
                try {

                    final DiskLruCache.Snapshot snapshot = mDiskCache.get(keyCache);
                    if (snapshot != null) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Disk cache hit");
                        inputStream = snapshot.getInputStream(DISK_CACHE_INDEX);
                        if (inputStream != null) {
                            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                            StringBuilder result = new StringBuilder();

                            String line;
                            while ((line = br.readLine()) != null) {
                                result.append(line);
                            }

                            return result.toString();
                        }
                    }
                } catch (IOException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "getGeocodeFromDiskCache - " + e);
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "inputStream.close() " + e);
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Opens the disk cache while holding mDiskCacheLock. Whether or not opening succeeds, it
     * clears the starting flag and wakes waiting readers, so they never wait forever. After a
     * failure, those readers see a null cache.
     */
    class InitDiskCacheTask extends AsyncTask<File, Void, Void> {
        @Override
        protected Void doInBackground(File... params) {
            synchronized (mDiskCacheLock) {
                File cacheDir = params[0];
                try {
                    mDiskCache = DiskLruCache.open(cacheDir, APP_VERSION, VALUE_COUNT, DISK_CACHE_SIZE);
                } catch (IOException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error creating Disk cache " + e);
                }
                mDiskCacheStarting = false; // Finished initialization
                mDiskCacheLock.notifyAll(); // Wake any waiting threads
                return null;
            }
        }
    }

    private static File getDiskCacheDir(Context context, String uniqueName) {
        return ImageCache.getDiskCacheDir(context, uniqueName);
    }
}
