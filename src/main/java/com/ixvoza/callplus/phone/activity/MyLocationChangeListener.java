package com.ixvoza.callplus.phone.activity;

import android.location.Location;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Follows the user's location on the confirm-location map: keeps the location and its marker up
 * to date, centres the map on it and looks up its address.
 */
public class MyLocationChangeListener implements GoogleMap.OnMyLocationChangeListener {

    private static final float ZOOM = 16f;

    private final ConfirmLocationActivity mActivity;

    public MyLocationChangeListener(ConfirmLocationActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onMyLocationChange(Location location) {
        if (location == null || mActivity.map == null) {
            return;
        }
        mActivity.latitude = location.getLatitude();
        mActivity.longitude = location.getLongitude();
        LatLng position = new LatLng(mActivity.latitude, mActivity.longitude);
        if (mActivity.locationMarker == null) {
            mActivity.locationMarker = mActivity.map.addMarker(new MarkerOptions().position(position));
            mActivity.map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, ZOOM));
        } else {
            mActivity.locationMarker.setPosition(position);
        }
        mActivity.fetchAddress(mActivity.latitude, mActivity.longitude);
    }
}
