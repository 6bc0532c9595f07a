package com.briroto.android.map;

import com.briroto.android.api.GTrack;
import com.briroto.android.core.GCommon;

/**
 * A line that a map layer draws on the map provider, from a path segment or a user's track.
 */
public interface GMapPath extends GCommon {
    int getPathType();

    void setSegment(GPathSegment segment);

    void setTrack(GTrack track);

    void setProperty(int key, long value);

    void setProperty(int key, float value);

    void setProperty(int key, double value);

    void setProperty(int key, boolean value);

    void setProperty(int key, String value);

    void setProperty(int key, GCommon value);
}
