/*
 * Base map annotation that holds a position, type and validity flag and mirrors them onto one
 * Google Maps marker. Every setProperty overload and remove do nothing here, so subclasses
 * override them to apply styling and to take their markers off the map.
 */
package com.briroto.android.controls.map.google;

import android.content.Context;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;
import com.briroto.android.map.GMapAnnotation;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapAnnotation implements GMapAnnotation {
    protected Marker marker;
    protected GLatLng position;
    protected int annotationType;
    /**
     * Annotations start valid; onMarkerClick ignores invalid ones.
     */
    protected boolean valid = true;

    protected Context context;

    public MapAnnotation() {
        annotationType = 0;
    }

    public MapAnnotation(int type) {
        annotationType = type;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public GLatLng getPosition() {
        return position;
    }

    @Override
    public void setPosition(GLatLng position) {
        // The position is always stored but reaches the marker only when one is set; a later
        // setMarker does not apply it.
        this.position = position;
        if (marker != null) {
            marker.setPosition(new LatLng(position.getLatitude(), position.getLongitude()));
        }
    }

    @Override
    public void setValid(boolean valid) {
        // Visibility is toggled only on a real change, and the marker must be set by then.
        if (valid != this.valid) {
            this.valid = valid;
            marker.setVisible(valid);
        }
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public int getAnnotationType() {
        return annotationType;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public void remove() {
    }

    public boolean isMarkerOwner(Marker marker) {
        // Compares with equals on the argument, so it must not be null.
        return marker.equals(this.marker);
    }

    @Override
    public void setProperty(int id, long value) {
    }

    @Override
    public void setProperty(int id, float value) {
    }

    @Override
    public void setProperty(int id, double value) {
    }

    @Override
    public void setProperty(int id, boolean value) {
    }

    @Override
    public void setProperty(int id, String value) {
    }

    @Override
    public void setProperty(int id, GCommon value) {
    }
}
