package com.briroto.android.map;

/**
 * A map layer that shows the annotations and paths its user adds.
 */
public interface GMapLayerCustom extends GMapLayer {
    void setMapLayerCustomListener(GMapLayerCustomListener listener);

    GMapAnnotation createAnnotation(int type);

    void addAnnotation(GMapAnnotation annotation);

    void removeAnnotation(GMapAnnotation annotation);

    GMapPath createPath(int type);

    void addPath(GMapPath path);

    void removePath(GMapPath path);
}
