package com.briroto.android.map;

import com.briroto.android.core.GLatLng;

/**
 * A fixed latitude/longitude pair made by the map code.
 */
public class MapLatLng implements GLatLng {
    private final double latitude;
    private final double longitude;

    public MapLatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }
}
