/*
 * Adapts a Google Maps MapView to the GMapProvider interface. Integer map types, layers and
 * features are translated to GoogleMap settings, and annotations and paths are backed by markers
 * and polylines that start hidden at (0,0) and are shown only when added. The GoogleMap arrives
 * asynchronously, so initialize must run first. Most other methods dereference getMap, so they
 * need the map to have arrived. Camera, marker, map-click and touch callbacks are forwarded to the
 * GMapProviderListener, and the programmaticMove flag separates camera moves made by code from
 * moves made by the user. Padding given in dp is converted to pixels and shared by the map
 * padding, visible-region queries and bounds fitting.
 */
package com.briroto.android.controls.map.google;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.controls.map.glympsemap.BrirotoMapCommon;
import com.briroto.android.controls.map.glympsemap.BrirotoMapView;
import com.briroto.android.controls.map.glympsemap.OnProviderInitializedListener;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.map.GMapAnnotation;
import com.briroto.android.map.GMapPath;
import com.briroto.android.map.GMapProvider;
import com.briroto.android.map.GMapProviderListener;
import com.briroto.android.map.GMapRegion;
import com.briroto.android.map.MapConstants;
import com.briroto.android.map.MapRegion;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BrirotoMapViewGoogle extends MapView
        implements BrirotoMapView, GMapProvider, GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapClickListener {
    /**
     * Receives region changes, marker selections, map taps and the start of user drags; every
     * forwarding call is skipped while it is null.
     */
    private GMapProviderListener mapProviderListener;

    /**
     * Annotations currently added to the map; onMarkerClick searches this set to map a clicked
     * Marker back to its annotation.
     */
    private Set<MapAnnotation> annotations = new HashSet<MapAnnotation>();
    /**
     * Paths currently added to the map.
     */
    private Set<MapPath> paths = new HashSet<MapPath>();
    /**
     * Set before each camera move this class makes and cleared by onCameraChange, so the next
     * camera change is reported as not user-driven; starting true makes the first change after
     * setup count as programmatic too.
     */
    private boolean programmaticMove = true;
    /**
     * True from the first ACTION_MOVE until ACTION_UP, so userMapMovement fires once per drag
     * rather than on every move event.
     */
    private boolean userDragging = false;
    // gestures configured via feature state
    private boolean gesturesEnabled = true;
    // scale
    private DisplayMetrics displayMetrics;

    // padding properties
    private int paddingTop = 0;
    private int paddingRight = 0;
    private int paddingBottom = 0;
    private int paddingLeft = 0;
    /**
     * Extra margin in pixels used only by setCameraBounds when fitting bounds; it is never passed
     * to the map's own padding.
     */
    private int basePadding = 0;

    /**
     * Told when the GoogleMap becomes available, either directly from initialize or later from the
     * async callback in getMap.
     */
    private OnProviderInitializedListener providerListener;
    private View.OnLayoutChangeListener layoutChangeListener;

    /**
     * Null until the OnMapReadyCallback delivers it.
     */
    GoogleMap map;

    public BrirotoMapViewGoogle(Context context, AttributeSet attrs) {
        super(context, attrs);
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    /**
     * Returns the cached map, or null while it is still loading; in that case it requests the map
     * asynchronously, and the callback caches it and reports success to providerListener.
     */
    private GoogleMap getMap() {
        if (null == map) {
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    if (providerListener != null) {
                        providerListener.onProviderInitialized(true);
                    }
                }
            });
        }
        return map;
    }

    @SuppressLint("NewApi")
    @Override
    public void initialize(OnProviderInitializedListener listener) {

        providerListener = listener;
        // Forwards onCreate to the MapView with no saved state; the map cannot be obtained before
        // this.
        super.onCreate(null);
        // If the map is already cached, readiness is reported at once and the camera gets an
        // initial view at zoom 3; otherwise the getMapAsync callback reports readiness later and
        // no initial camera move is made.
        if (null != getMap()) {
            if (providerListener != null) {
                providerListener.onProviderInitialized(true);
            }
            getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(36.5d, -95d), 3));
        }
    }

    @Override
    public void start() {
        // Registers this view as camera, marker and map-click listener and reapplies the stored
        // gesture setting, which setFeatureEnabled may have changed earlier.
        getMap().getUiSettings().setZoomControlsEnabled(false);
        getMap().setOnCameraChangeListener(this);
        getMap().setOnMarkerClickListener(this);
        getMap().setOnMapClickListener(this);
        getMap().getUiSettings().setAllGesturesEnabled(this.gesturesEnabled);
    }

    @Override
    public void setMapProviderListener(GMapProviderListener listener) {
        mapProviderListener = listener;
    }

    @Override
    public boolean isMapTypeSupported(int mapType) {
        // Ids 1 to 4 are the four GoogleMap types that setMapType and getMapType translate.
        if (1 == mapType ||
                2 == mapType ||
                3 == mapType ||
                4 == mapType) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setMapType(int mapType) {
        // An unsupported id leaves the current map type unchanged.
        if (1 == mapType) {
            getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
        } else if (2 == mapType) {
            getMap().setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else if (3 == mapType) {
            getMap().setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else if (4 == mapType) {
            getMap().setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        }
    }

    @Override
    public int getMapType() {
        // Any GoogleMap type outside the four mapped ones, such as none, is reported as 1.
        int mapType = 1;

        if (GoogleMap.MAP_TYPE_NORMAL != getMap().getMapType()) {
            if (GoogleMap.MAP_TYPE_SATELLITE == getMap().getMapType()) {
                mapType = 2;
            } else if (GoogleMap.MAP_TYPE_HYBRID == getMap().getMapType()) {
                mapType = 3;
            } else if (GoogleMap.MAP_TYPE_TERRAIN == getMap().getMapType()) {
                mapType = 4;
            }
        }
        return mapType;
    }

    @Override
    public boolean isLayerTypeSupported(int layerId) {
        if (1 == layerId) {
            return true;
        }
        return false;
    }

    @Override
    public void setLayerTypeEnabled(int layerId, boolean enable) {
        // Only layer id 1, backed by the traffic layer, is acted on; other ids are ignored.
        if (1 == layerId) {
            getMap().setTrafficEnabled(enable);
        }
    }

    @Override
    public boolean isLayerTypeEnabled(int layerId) {
        if (1 == layerId) {
            return getMap().isTrafficEnabled();
        }

        return false;
    }

    @Override
    public boolean isFeatureSupported(int featureId) {
        switch (featureId) {
            case 1:
                return true;
            case 2:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void setFeatureEnabled(int featureId, boolean enable) {
        // Feature 2 toggles all gestures and is cached so the touch, marker and click handlers can
        // check it; feature 1 toggles zoom controls, whose state is read back from the map. Other
        // ids are ignored.
        switch (featureId) {
            case 2:
                gesturesEnabled = enable;
                getMap().getUiSettings().setAllGesturesEnabled(gesturesEnabled);
                break;
            case 1:
                getMap().getUiSettings().setZoomControlsEnabled(enable);
                break;
        }
    }

    @Override
    public boolean isFeatureEnabled(int featureId) {
        boolean enabled = false;
        switch (featureId) {
            case 2:
                enabled = gesturesEnabled;
                break;
            case 1:
                enabled = getMap().getUiSettings().isZoomControlsEnabled();
                break;
        }

        return enabled;
    }

    @Override
    public int getPreferredLogoPosition() {
        // Returns 4 when zoom controls are shown and 1 otherwise.
        return isFeatureEnabled(1)
                ? 4
                : 1;
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        if (mapProviderListener != null) {

            // Example: after setCameraCenter, programmaticMove is true, so the listener gets
            // false; the flag is then cleared, so a following gesture-driven change reports true.
            mapProviderListener.mapRegionWasChanged(!programmaticMove);
        }
        programmaticMove = false;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // With gestures off, marker taps are not reported. Only a valid annotation that owns the
        // marker is selected, and the first match ends the search.
        if (mapProviderListener != null && gesturesEnabled) {
            Iterator<MapAnnotation> iterator = annotations.iterator();
            while (iterator.hasNext()) {
                MapAnnotation annotation = iterator.next();
                if (annotation.isValid() && annotation.isMarkerOwner(marker)) {
                    mapProviderListener.annotationWasSelected(annotation);
                    break;
                }
            }
        }
        // Returning true consumes the click, so Google Maps skips its default of centering on the
        // marker and opening an info window.
        return true;
    }

    @Override
    public void onMapClick(LatLng position) {
        if (mapProviderListener != null && gesturesEnabled) {
            // The tapped coordinate is wrapped in a place with an empty name.
            mapProviderListener.locationWasTapped(BrirotoFactory.createPlace(position.latitude, position.longitude, ""));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (gesturesEnabled) {
            // don't eat the event - this is just populating our local users dragging flag
            if (MotionEvent.ACTION_MOVE == ev.getActionMasked()) {
                if (mapProviderListener != null && !userDragging) {
                    mapProviderListener.userMapMovement();
                }
                userDragging = true;
            } else if (MotionEvent.ACTION_UP == ev.getActionMasked()) {
                userDragging = false;
            }
        }
        // Returning false lets every touch continue to the map, so panning and zooming still work
        // while the drag flag is tracked.
        return false;
    }

    @Override
    public GMapAnnotation createAnnotation(int annotationType) {
        MapAnnotation annotation = null;
        // Unknown types fall back to a plain MapAnnotation with no bubble marker.
        switch (annotationType) {
            case 1:
                annotation = new MapAnnotationImage();
                break;
            case 2:
                annotation = new MapAnnotationUser();
                // Add bubble marker
                ((MapAnnotationUser) annotation).setBubbleMarker(
                        getMap().addMarker(new MarkerOptions().visible(false).position(new LatLng(0d, 0d))));
                break;
            case 3:
                // The bubble marker must be attached before setMarker below, because
                // MapAnnotationDestination.setMarker calls renderBubble, which dereferences
                // bubbleMarker.
                annotation = new MapAnnotationDestination();
                // Add bubble marker
                ((MapAnnotationDestination) annotation).setBubbleMarker(
                        getMap().addMarker(new MarkerOptions().visible(false).position(new LatLng(0d, 0d))));
                break;
            default:
                annotation = new MapAnnotation();
                break;
        }

        // Set drawing context
        annotation.setContext(getContext());

        // Add main map marker
        annotation.setMarker(getMap().addMarker(new MarkerOptions().visible(false).position(new LatLng(0d, 0d))));

        // All markers stay hidden at (0,0) until addAnnotation shows the main marker.
        return annotation;
    }

    @Override
    public GMapPath createPath(int pathType) {
        MapPath path = new MapPath(pathType);
        path.setContext(getContext());
        PolylineOptions options;
        options = new PolylineOptions().visible(false);
        // Path type 2 is drawn as a thinner, semi-transparent grey line (alpha 100 of 255, width
        // 10); every other type uses the path's own color at width 18. The polyline stays hidden
        // until addPath.
        if (path.getPathType() == 2) {
            options.color(Color.argb(100, 99, 99, 99)).width(10);
        } else {
            options.color(path.getPathColor()).width(18);
        }

        path.setPolyline(getMap().addPolyline(options));
        return path;
    }

    @Override
    public void addAnnotation(GMapAnnotation annotation) {
        // The cast requires an annotation made by createAnnotation; any other GMapAnnotation
        // throws ClassCastException.
        MapAnnotation mapAnnotation = (MapAnnotation) annotation;
        mapAnnotation.getMarker().setVisible(true);
        annotations.add(mapAnnotation);
    }

    @Override
    public void removeAnnotation(GMapAnnotation annotation) {
        MapAnnotation mapAnnotation = (MapAnnotation) annotation;
        // The annotation removes its own markers from the map before it is dropped from the set.
        mapAnnotation.remove();
        annotations.remove(mapAnnotation);
    }

    @Override
    public void addPath(GMapPath path) {
        // Make path visible
        MapPath mapPath = (MapPath) path;
        mapPath.getPolyline().setVisible(true);
        paths.add(mapPath);
    }

    @Override
    public void removePath(GMapPath path) {
        // Remove path from map
        MapPath mapPath = (MapPath) path;
        mapPath.getPolyline().remove();
        // The polyline is removed from the map before the path leaves the set, so a removed path
        // cannot be shown again by addPath.
        paths.remove(mapPath);
    }

    @Override
    public void zoomIn() {
        // Flagged before the move so that onCameraChange reports it as programmatic.
        programmaticMove = true;
        getMap().moveCamera(CameraUpdateFactory.zoomIn());
    }

    @Override
    public void zoomOut() {
        programmaticMove = true;
        getMap().moveCamera(CameraUpdateFactory.zoomOut());
    }

    @Override
    public void setCameraCenter(GLatLng center) {
        programmaticMove = true;
        try {
            // If moveCamera throws IllegalStateException, the move is dropped and the camera stays
            // where it was.
            getMap().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(center.getLatitude(), center.getLongitude())));
        } catch (IllegalStateException e) {

        }
    }

    @Override
    public void setCameraCenter(GLatLng center, double latitudeDelta, double longitudeDelta) {
        programmaticMove = true;
        // Turns center and span into corners, then widens each side by 20% of the span; for
        // example, center latitude 40 with delta 2 gives 39 to 41, widened to 38.6 to 41.4.
        double maxLat = center.getLatitude() + latitudeDelta / 2.0;
        double minLat = center.getLatitude() - latitudeDelta / 2.0;
        double maxLng = center.getLongitude() + longitudeDelta / 2.0;
        double minLng = center.getLongitude() - longitudeDelta / 2.0;

        // Increase region by 20%
        double latAddition = 0.2 * (maxLat - minLat);
        double lngAddition = 0.2 * (maxLng - minLng);
        minLat -= latAddition;
        maxLat += latAddition;
        minLng -= lngAddition;
        maxLng += lngAddition;

        LatLng southwest = new LatLng(minLat, minLng);
        LatLng northeast = new LatLng(maxLat, maxLng);
        LatLngBounds bounds = new LatLngBounds(southwest, northeast);

        try {
            // moveCamera with bounds throws IllegalStateException if the map has not been laid out
            // yet; the move is then dropped. No extra margin is applied here.
            getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
        } catch (IllegalStateException e) {

        }
    }

    @Override
    public void setCameraBounds(GMapRegion mapRegion) {
        programmaticMove = true;

        // Bottom left and top right corners of map region
        double minLat = mapRegion.getBottomLeft().getLatitude();
        double maxLat = mapRegion.getTopRight().getLatitude();
        double minLng = mapRegion.getBottomLeft().getLongitude();
        double maxLng = mapRegion.getTopRight().getLongitude();

        // Increase region by 20%
        double latAddition = 0.2 * (maxLat - minLat);
        double lngAddition = 0.2 * (maxLng - minLng);
        minLat -= latAddition;
        maxLat += latAddition;
        minLng -= lngAddition;
        maxLng += lngAddition;

        LatLng southwest = new LatLng(minLat, minLng);
        LatLng northeast = new LatLng(maxLat, maxLng);
        LatLngBounds bounds = new LatLngBounds(southwest, northeast);

        try {
            // Unlike setCameraCenter, basePadding pixels are kept clear around the fitted bounds.
            getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, basePadding));
        } catch (IllegalStateException e) {

        }

    }

    @Override
    public GMapRegion getVisibleMapRegion() {
        // Uses the view rectangle inset by the padding; screen y grows downward, so the
        // bottom-left corner takes the largest y and the top-right corner the smallest.
        float left = paddingLeft;
        float top = paddingTop;
        float right = getWidth() - paddingRight;
        float bottom = getHeight() - paddingBottom;

        // Converts screen points through the map projection, so the map must already be ready.
        LatLng bottomLeft = getMap().getProjection().fromScreenLocation(new Point((int) left, (int) bottom));
        LatLng topRight = getMap().getProjection().fromScreenLocation(new Point((int) right, (int) top));
        GMapRegion region = new MapRegion(bottomLeft.latitude, bottomLeft.longitude, topRight.latitude, topRight.longitude);

        return region;
    }

    @Override
    public GDrawable getStockDrawable(String id) {
        return BrirotoMapCommon.getStockDrawable(getContext(), id);
    }

    @Override
    public GDrawable recolorDrawable(GDrawable drawable, String colorHexString) {
        return BrirotoMapCommon.recolorDrawable(getContext(), drawable, colorHexString);
    }

    @Override
    public void setPadding(GPrimitive padding) {
        // Top
        if (padding.hasKey(MapConstants.PADDING_TOP_KEY())) {
            paddingTop = (int) dipToPixels(padding.getLong(MapConstants.PADDING_TOP_KEY()));
        }

        // Right
        if (padding.hasKey(MapConstants.PADDING_RIGHT_KEY())) {
            paddingRight = (int) dipToPixels(padding.getLong(MapConstants.PADDING_RIGHT_KEY()));
        }

        // Bottom
        if (padding.hasKey(MapConstants.PADDING_BOTTOM_KEY())) {
            paddingBottom = (int) dipToPixels(padding.getLong(MapConstants.PADDING_BOTTOM_KEY()));
        }

        // Left
        if (padding.hasKey(MapConstants.PADDING_LEFT_KEY())) {
            paddingLeft = (int) dipToPixels(padding.getLong(MapConstants.PADDING_LEFT_KEY()));
        }

        // Base
        if (padding.hasKey("padding_base")) {
            basePadding = (int) dipToPixels(padding.getLong("padding_base"));
        }

        // Set padding on map
        getMap().setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Converts dp to pixels using the display metrics captured in the constructor; the result is
     * an unrounded float.
     */
    public float dipToPixels(float dipValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dipValue, displayMetrics);
    }
}
