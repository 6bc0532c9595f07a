package com.briroto.android.map;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;

/**
 * A latitude/longitude box on the map, given by its bottom-left and top-right corners.
 */
public interface GMapRegion extends GCommon {
    GLatLng getBottomLeft();

    GLatLng getTopRight();

    boolean containsLatLng(GLatLng location);

    boolean intersectsRegion(GMapRegion region);

    void capToMinimumSpan(double minSpan);
}
