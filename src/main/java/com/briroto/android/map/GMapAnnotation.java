package com.briroto.android.map;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;

/**
 * A marker that a map layer places on the map provider: its type, position, validity and the
 * properties that style it.
 */
public interface GMapAnnotation extends GCommon {
    int getAnnotationType();

    void setPosition(GLatLng position);

    GLatLng getPosition();

    void setValid(boolean valid);

    boolean isValid();

    void setProperty(int key, long value);

    void setProperty(int key, float value);

    void setProperty(int key, double value);

    void setProperty(int key, boolean value);

    void setProperty(int key, String value);

    void setProperty(int key, GCommon value);
}
