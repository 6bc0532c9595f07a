package com.briroto.android.map;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLocation;
import com.briroto.android.hal.GVector;

/**
 * One run of a user's trail that is drawn with a single segment type.
 */
public interface GPathSegment extends GCommon {
    GVector<GLocation> getLocations();

    long getTime();

    int getSegmentType();
}
