// Stand-in for the Google Maps SDK's Projection (see OnMapReadyCallback for why): Web Mercator
// around the camera's target, 256 px tiles, the view's size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final CameraPosition camera;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    private double scale() {
        return 256.0 * Math.pow(2.0, camera.zoom);
    }

    public LatLng fromScreenLocation(Point point) {
        double x = GoogleMap.worldX(camera.target.longitude) + (point.x - width / 2.0) / scale();
        double y = GoogleMap.worldY(camera.target.latitude) + (point.y - height / 2.0) / scale();
        double lng = x * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
        return new LatLng(lat, lng);
    }

    public Point toScreenLocation(LatLng location) {
        double x = (GoogleMap.worldX(location.longitude) - GoogleMap.worldX(camera.target.longitude)) * scale() + width / 2.0;
        double y = (GoogleMap.worldY(location.latitude) - GoogleMap.worldY(camera.target.latitude)) * scale() + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }
}
