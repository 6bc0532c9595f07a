// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.core;

public interface GLatLng extends GCommon {
    double getLatitude();

    double getLongitude();
}
