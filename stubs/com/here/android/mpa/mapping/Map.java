// Stand-in for the HERE maps SDK (not served by any registry here): a plain stand-in with the called members, so the HERE map view compiles and runs; it draws no map.
package com.here.android.mpa.mapping;

import android.graphics.PointF;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.ViewRect;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/** The map's state: centre, zoom, scheme, layers and objects; it draws nothing. */
public class Map {
    public enum Animation { NONE, LINEAR, BOW }

    public enum Projection { MERCATOR, GLOBE }

    public enum Layer { TRAFFIC, TRANSIT, ALL }

    public interface OnTransformListener {
        void onMapTransformStart();

        void onMapTransformEnd(MapState state);
    }

    private final List<OnTransformListener> transformListeners = new ArrayList<>();
    private final List<MapObject> objects = new ArrayList<>();
    private GeoCoordinate center = new GeoCoordinate(0, 0);
    private double zoomLevel = 2;
    private String mapScheme = "normal.day";
    private Projection projection = Projection.MERCATOR;
    private EnumSet<Layer> layers = EnumSet.noneOf(Layer.class);
    private PointF transformCenter;
    private int width, height;

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void addTransformListener(OnTransformListener listener) {
        transformListeners.add(listener);
    }

    public void setProjectionMode(Projection projection) {
        this.projection = projection;
    }

    public void setMapScheme(String scheme) {
        if (scheme != null) {
            mapScheme = scheme;
        }
    }

    public String getMapScheme() {
        return mapScheme;
    }

    public void setDisplayLayers(EnumSet<Layer> layers) {
        this.layers = EnumSet.copyOf(layers);
    }

    public boolean addMapObject(MapObject object) {
        return objects.add(object);
    }

    public boolean removeMapObject(MapObject object) {
        return objects.remove(object);
    }

    public void setCenter(GeoCoordinate center, Animation animation) {
        this.center = center;
        transformed();
    }

    public void zoomTo(GeoBoundingBox box, ViewRect rect, Animation animation, float orientation) {
        center = box.getCenter();
        double lngSpan = Math.abs(box.getBottomRight().getLongitude() - box.getTopLeft().getLongitude());
        int w = rect != null ? rect.getWidth() : width;
        if (lngSpan > 0 && w > 0) {
            zoomLevel = Math.log(w * 360.0 / (256.0 * lngSpan)) / Math.log(2);
        }
        transformed();
    }

    public void setTransformCenter(PointF point) {
        transformCenter = point;
    }

    /** Web Mercator around the centre at the zoom level, 256 px tiles. */
    public GeoCoordinate pixelToGeo(PointF point) {
        double scale = 256.0 * Math.pow(2.0, zoomLevel);
        double cx = (center.getLongitude() + 180.0) / 360.0;
        double s = Math.sin(Math.toRadians(center.getLatitude()));
        double cy = 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
        double x = cx + (point.x - width / 2.0) / scale;
        double y = cy + (point.y - height / 2.0) / scale;
        return new GeoCoordinate(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360.0 - 180.0);
    }

    private void transformed() {
        for (OnTransformListener listener : new ArrayList<>(transformListeners)) {
            listener.onMapTransformStart();
            listener.onMapTransformEnd(new MapState());
        }
    }
}
