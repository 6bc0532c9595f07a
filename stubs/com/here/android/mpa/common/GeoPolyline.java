// Stand-in for the HERE maps SDK (not served by any registry here): a plain stand-in with the called members, so the HERE map view compiles and runs; it draws no map.
package com.here.android.mpa.common;

import java.util.ArrayList;
import java.util.List;

public class GeoPolyline {
    private final List<GeoCoordinate> points;

    public GeoPolyline(List<GeoCoordinate> points) {
        this.points = new ArrayList<>(points);
    }
}
