/*
 * Feeds Android location updates into a Google Maps My Location layer and also posts each fix to a
 * Handler. activate stores the map's listener and subscribes this object to whichever of the GPS
 * and network providers are enabled. deactivate unsubscribes and drops the listener.
 * onLocationChanged forwards each fix to both receivers when they are set.
 */
package com.calmetra.wmc.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.LocationSource;

/**
 * Provides location updates to the My Location layer
 */
public class FollowMeLocationSource implements LocationSource, LocationListener {

    /**
     * Passed to requestLocationUpdates as the minimum interval in milliseconds (10 * 1000 = 10 s);
     * minDistance is in metres.
     */
    private static final int minTime = 10 * 1000;
    private static final int minDistance = 10;
    private OnLocationChangedListener mListener;
    private android.location.LocationManager locationManager;
    private FragmentActivity mActivity;
    private Handler mHandler;

    public FollowMeLocationSource(FragmentActivity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
        locationManager = (android.location.LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        mListener = listener;
        // Request location updates
        if (locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, minTime, minDistance, this);
        }

        if (locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER, minTime, minDistance, this);
        }
    }

    @Override
    public void deactivate() {
        locationManager.removeUpdates(this);
        mListener = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (mListener != null) {
            mListener.onLocationChanged(location);
        }

        if (mHandler != null) {
            // The message has what = 2, arg1 = 1, arg2 = 0 and the Location as obj; the receiving
            // handler gives these values their meaning.
            Message message = Message.obtain(mHandler, 2, 1, 0, location);
            if (message != null) {
                message.sendToTarget();
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public boolean hasLocationActive() {
        return locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
    }

}
