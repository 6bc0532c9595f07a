// Stand-in for the Google Maps SDK's CameraUpdateFactory (see OnMapReadyCallback for why).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate((from, w, h) -> new CameraPosition(target, from.zoom, from.tilt, from.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate((from, w, h) -> new CameraPosition(target, GoogleMap.clampZoom(zoom), from.tilt, from.bearing));
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1f);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1f);
    }

    public static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate((from, w, h) -> new CameraPosition(from.target, GoogleMap.clampZoom(from.zoom + amount), from.tilt, from.bearing));
    }

    /** Like the SDK, this needs the map's size: it throws IllegalStateException before layout. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((from, w, h) -> {
            if (w <= 0 || h <= 0) {
                throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
            }
            return fit(bounds, w - 2 * padding, h - 2 * padding, from);
        });
    }

    /** The largest zoom at which the bounds fit into w x h pixels (Web Mercator, 256 px tiles). */
    static CameraPosition fit(LatLngBounds bounds, int w, int h, CameraPosition from) {
        double x1 = GoogleMap.worldX(bounds.southwest.longitude), x2 = GoogleMap.worldX(bounds.northeast.longitude);
        if (x2 < x1) x2 += 1.0;
        double y1 = GoogleMap.worldY(bounds.northeast.latitude), y2 = GoogleMap.worldY(bounds.southwest.latitude);
        double dx = Math.max(x2 - x1, 1e-12), dy = Math.max(y2 - y1, 1e-12);
        double zoom = Math.min(Math.log(Math.max(w, 1) / (256.0 * dx)), Math.log(Math.max(h, 1) / (256.0 * dy))) / Math.log(2);
        return new CameraPosition(bounds.getCenter(), GoogleMap.clampZoom((float) zoom), from.tilt, from.bearing);
    }
}
