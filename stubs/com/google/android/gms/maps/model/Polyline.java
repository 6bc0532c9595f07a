// Stand-in for the Google Maps SDK's Polyline (see LatLng for why): keeps what the code sets; the
// map it belongs to forgets it on remove().
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private List<LatLng> points;
    private int color;
    private float width;
    private boolean visible;
    private boolean geodesic;
    private float zIndex;

    /** Made by GoogleMap.addPolyline; owner is the map's polyline list. */
    public Polyline(List<Polyline> owner, PolylineOptions options) {
        this.owner = owner;
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
        visible = options.visible;
        geodesic = options.geodesic;
        zIndex = options.zIndex;
    }

    public void remove() {
        owner.remove(this);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
