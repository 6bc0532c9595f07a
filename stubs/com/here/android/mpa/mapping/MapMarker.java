// Stand-in for the HERE maps SDK (not served by any registry here): a plain stand-in with the called members, so the HERE map view compiles and runs; it draws no map.
package com.here.android.mpa.mapping;

import android.graphics.PointF;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;

public class MapMarker extends MapObject {
    private GeoCoordinate coordinate;
    private Image icon;
    private PointF anchor;
    private float transparency = 1f;
    private boolean infoBubble;

    public MapMarker setCoordinate(GeoCoordinate coordinate) {
        this.coordinate = coordinate;
        return this;
    }

    public MapMarker setIcon(Image icon) {
        this.icon = icon;
        return this;
    }

    public MapMarker setAnchorPoint(PointF anchor) {
        this.anchor = anchor;
        return this;
    }

    public MapMarker setTransparency(float transparency) {
        this.transparency = transparency;
        return this;
    }

    public void showInfoBubble() {
        infoBubble = true;
    }

    public void hideInfoBubble() {
        infoBubble = false;
    }
}
