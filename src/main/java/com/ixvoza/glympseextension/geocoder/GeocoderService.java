package com.ixvoza.glympseextension.geocoder;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;
import android.text.TextUtils;

import com.briroto.android.api.GPlace;
import com.google.android.gms.maps.model.LatLng;
import com.ixvoza.glympseextension.util.AppLog;

import java.io.IOException;
import java.util.List;

/**
 * Asynchronous geocoding functionality.
 */
public class GeocoderService extends IntentService
{
    private static final String TAG = GeocoderService.class.getSimpleName();

    private static final String WORKER_THREAD_NAME = TAG + "_thread";

    public GeocoderService()
    {
        this(WORKER_THREAD_NAME);
    }

    public GeocoderService(String name)
    {
        super(name);
        // With redelivery off, an intent is dropped rather than restarted if the process dies
        // before onHandleIntent returns.
        setIntentRedelivery(false);
    }

    /**
     * Retrieve a geocoded address from our cache.
     *
     * @param location used as search key into cached addresses.
     * @return the address or null if not cached.
     */
    public static String cachedAddress(LatLng location)
    {
        return AddressCache.lookup(location);
    }

    /**
     * This method constructs an Intent to start the GeocoderService, passing in an optional ResultReceiver used to
     * notify the result of the invocation of the service.
     *
     * @param context  the context in which geocoding is requested. This is used in the construction of the Intent for the service.
     * @param receiver to be notified when geocoding is complete, or null if no result is wanted.
     * @param place    to geocode.
     */
    public static void startGeocode(Context context, ResultReceiver receiver, GPlace place)
    {
        Intent intent = new Intent(context, GeocoderService.class);
        if (null != receiver)
        {
            intent.putExtra("EXTRA_RECEIVER", receiver);
        }
        // Only the coordinates travel in the intent, copied from the place at call time.
        intent.putExtra("EXTRA_LOCATION_DATA", new LatLng(place.getLatitude(), place.getLongitude()));
        context.startService(intent);
    }

    /**
     * Starts the service when the cached address is missing, or always when is24Hour is true. No
     * receiver is passed, so any result only reaches the cache.
     */
    public static void startGeocodeIfMissing(Context context, GPlace gPlace, boolean is24Hour){

        LatLng latLng = new LatLng(gPlace.getLatitude(), gPlace.getLongitude());
        // The cache key is the exact LatLng value, so coordinates that differ in any digit miss.
        String address = AddressCache.lookup(latLng);

        if (address == null || is24Hour) {
            GeocoderService.startGeocode(context, null, gPlace);
        }
    }

    /**
     * Tells the receiver the results of a geocoding request.
     *
     * @param receiver orig request receiver.
     * @param address  geocoded
     * @param success  true if a real address was found.
     */
    private void sendResult(ResultReceiver      receiver,
                            String              address,
                            boolean             success)
    {
        if (receiver != null)
        {
            Bundle bundle = new Bundle();
            bundle.putString("RESULT_DATA_KEY", address);
            bundle.putBoolean("RESULT_GEOCODE_SUCCESS", success);
            // The result code is always 0; success or failure is carried in the bundle.
            receiver.send(0, bundle);
        }
    }

    /**
     * Geocodes the location carried by the intent, using the cache first, and reports the result to the
     * receiver if one was given.
     *
     * @param intent contains the location and the optional receiver.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        ResultReceiver  receiver = intent.getParcelableExtra("EXTRA_RECEIVER");
        LatLng          location = intent.getParcelableExtra("EXTRA_LOCATION_DATA");
        List<Address>   addresses = null;
        String          address = null;
        // Starts true so a cache hit reports success. A missing geocoder leaves the address empty,
        // and the fallback below sets it false.
        boolean         success  = true;

        if (location != null)
        {
            //  Look for cached address first
            address = AddressCache.lookup(location);

            // Treats both a cache miss (null) and an empty cached string as needing a lookup.
            if (TextUtils.isEmpty(address))
            {
                if (Geocoder.isPresent())
                {
                    Geocoder geocoder = new Geocoder(this);

                    try
                    {
                        // Blocking network call, run on the service's worker thread. Only the
                        // first match is requested.
                        addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);
                    }
                    catch (IOException ioException)
                    {
                        //  Catch network or other I/O problems.
                        AppLog.logWarning(TAG, "Exception with geocoder", ioException, false);
                    }

                    if (addresses != null && (!addresses.isEmpty()))
                    {
                        Address temp = addresses.get(0);
                        address = temp.getAddressLine(0);
                        //  Store the address in the cache
                        if (address != null)
                        {
                            AddressCache.store(location, address);
                        }
                    }
                    else
                    {
                        //  No address found; nothing is cached.
                        success = false;
                    }
                }
            }
        }

        //  Results are only sent when a receiver was given
        if (receiver != null)
        {
            // Falls back to the raw coordinates with six decimals, e.g. 51.5, -0.12 gives
            // "51.500000, -0.120000". The default locale applies, so some locales use a comma as
            // the decimal separator.
            if (TextUtils.isEmpty(address))
            {
                address = String.format("%.6f, %.6f", location.latitude, location.longitude);
                success = false;
            }

            sendResult(receiver, address, success);
        }
    }
}
