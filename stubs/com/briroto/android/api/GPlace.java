// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.api;

import com.briroto.android.core.GLatLng;

/** A named point: a ticket's destination or a search result. */
public class GPlace implements GLatLng {
    private final double latitude, longitude;
    private final String name;

    GPlace(double latitude, double longitude, String name) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public boolean isEqual(GPlace other) {
        return other != null && other.latitude == latitude && other.longitude == longitude
                && (name == null ? other.name == null : name.equals(other.name));
    }
}
