package com.briroto.android.map;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GList;
import com.briroto.android.core.GLocation;

/**
 * Splits a user's trail of locations into path segments.
 */
public interface GPathSegmentListBuilder extends GCommon {
    GList<GPathSegment> getSegments();

    GList<GPathSegment> appendLocations(GList<GLocation> locations);

    void removeAllLocations();

    GList<GPathSegment> cullSegments(long duration);
}
