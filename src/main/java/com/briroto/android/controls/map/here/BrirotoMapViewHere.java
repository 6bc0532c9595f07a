/*
 * Acts as a map provider on the HERE SDK's MapView. It initializes the map engine, creates and
 * sets up the Map, and turns the host's generic calls for map type, traffic layer, camera,
 * padding, annotations and paths into HERE calls. The result of initialization goes to the
 * listener given to initialize, and start must run before the methods that use hereMap.
 * Annotations are kept in a set so that marker selections can be matched back to them. Gesture
 * callbacks and transform-end events share two flags, so the listener hears one user-movement
 * event per gesture and learns whether a region change followed a gesture.
 */
package com.briroto.android.controls.map.here;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;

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
import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.common.ViewRect;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapGesture;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapState;
import com.here.android.mpa.mapping.MapView;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** @hide **/ @SuppressWarnings({"unused", "SameParameterValue", "WeakerAccess"})
public class BrirotoMapViewHere
    extends
        MapView
    implements
        BrirotoMapView,
        GMapProvider,
        Map.OnTransformListener,
        MapGesture.OnGestureListener
{
    public BrirotoMapViewHere(Context context)
    {
        super(context);
        // Kept for createPath, while createAnnotation uses getContext instead.
        this.context = context;
    }

    public BrirotoMapViewHere(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public void initialize(OnProviderInitializedListener listener)
    {
        // Stored in a field so the engine callback, which may run later, can report through it.
        initListener = listener;
        try {
            MapEngine engine = MapEngine.getInstance();
            if (null != engine) {
                engine.init(new OnEngineInitListener()
                {
                    @Override
                    public void onEngineInitializationCompleted(OnEngineInitListener.Error error) {
                        // Only Error.NONE counts as success, and any other error reports false.
                        if (error == OnEngineInitListener.Error.NONE) {
                            if (null != initListener) {
                                initListener.onProviderInitialized(true);
                            }
                        } else {
                            if (null != initListener) {
                                initListener.onProviderInitialized(false);
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any exception while getting or initializing the engine is reported as a failed
            // initialization.
            if (null != initListener) {
                initListener.onProviderInitialized(false);
            }
        }
    }

    @Override
    public void start()
    {
        // The Map is built only here, so hereMap stays null until start runs. createPath, addPath
        // and onTapEvent read that field.
        hereMap = new Map();
        setMap(hereMap);
        hereMap.addTransformListener(this);

        // Users cannot rotate or tilt the map, and this class still gets the other gestures
        // through its OnGestureListener methods.
        getMapGesture().setRotateEnabled(false);
        getMapGesture().setTiltEnabled(false);
        getMapGesture().addOnGestureListener(this);

        getMap().setProjectionMode(Map.Projection.MERCATOR);
    }

    @Override
    public void setMapProviderListener(GMapProviderListener listener)
    {
        providerListener = listener;
    }

    @Override
    public boolean isMapTypeSupported(int nMapType)
    {
        return (1 == nMapType ||
                2 == nMapType ||
                3 == nMapType);
    } // isMapTypeSupported

    @Override
    public void setMapType(int nMapType)
    {
        String mapScheme = null;

        if (1 == nMapType) {
            mapScheme = "normal.day";
        } else if (2 == nMapType) {
            mapScheme = "satellite.day";
        } else if (3 == nMapType) {
            mapScheme = "hybrid.day";
        }

        getMap().setMapScheme(mapScheme);
    } // setMapType

    @Override
    public int getMapType()
    {
        int mapType = 1;   // also used for unknown map schemes
        String mapScheme = getMap().getMapScheme();

        if (null != mapScheme) {
            // Any scheme with the normal., satellite. or hybrid. prefix maps to 1, 2 or 3. For
            // example, "normal.night.transit" gives 1 and "satellite.night" gives 2. A null scheme
            // or any other scheme falls back to 1.
            if (mapScheme.equals("normal.day") ||
                mapScheme.equals("normal.night") ||
                mapScheme.equals("normal.day.transit") ||
                mapScheme.equals("normal.night.transit") ||
                mapScheme.startsWith("normal.")) {
                mapType = 1;
            } else if (mapScheme.equals("satellite.day") ||
                       mapScheme.equals("satellite.night") ||
                       mapScheme.startsWith("satellite.")) {
                mapType = 2;
            } else if (mapScheme.equals("hybrid.day") ||
                       mapScheme.equals("hybrid.day.transit") ||
                       mapScheme.startsWith("hybrid.")) {
                mapType = 3;
            }
        }

        return mapType;
    } // getMapType

    @Override
    public boolean isLayerTypeEnabled(int type)
    {
        boolean isLayerTypeEnabled = false;

        if (1 == type) {
            // Read from the flag that setLayerTypeEnabled keeps, not from the map's current
            // layers.
            isLayerTypeEnabled = layerEnabled;
        }

        return isLayerTypeEnabled;
    }

    @Override
    public boolean isLayerTypeSupported(int type)
    {
        return (type == 1);
    } // isLayerTypeSupported

    @Override
    public void setLayerTypeEnabled(int type, boolean on)
    {
        if (1 == type) {
            if (on) {
                // setDisplayLayers replaces the whole layer set, so turning traffic on shows only
                // traffic and turning it off clears every layer.
                getMap().setDisplayLayers(EnumSet.of(Map.Layer.TRAFFIC));
            } else {
                getMap().setDisplayLayers(EnumSet.noneOf(Map.Layer.class));
            }
            layerEnabled = on;
        }
    } // setLayerTypeEnabled

    @Override
    public GMapAnnotation createAnnotation(int type)
    {
        MapAnnotation annotation;

        // Types 3 and 2 get their own annotation classes, and every other type, unknown ones
        // included, gets the plain MapAnnotation.
        switch(type) {
        case 3:
            annotation = new MapAnnotationDestination();
            break;
        case 2:
            annotation = new MapAnnotationUser();
            break;
        default:
            annotation = new MapAnnotation();
            break;
        }
        annotation.setContext(getContext());

        return annotation;
    } // createAnnotation

    @Override
    public GMapPath createPath(int type)
    {
        MapPath path = new MapPath(type);
        path.setContext(context);
        // hereMap is null if start has not run yet, and addPath sets the map again before building
        // the polyline.
        path.setMap(hereMap);

        return path;
    } // createPath

    @Override
    public void addAnnotation(GMapAnnotation annotation) {
        MapAnnotation hereAnnotation = (MapAnnotation)annotation;
        // Annotations are remembered so onMapObjectsSelected can match a selected marker back to
        // its owner.
        hereAnnotation.addToMap(getMap());
        annotations.add(hereAnnotation);
    } // addAnnotation

    @Override
    public void removeAnnotation(GMapAnnotation annotation) {
        MapAnnotation hereAnnotation = (MapAnnotation) annotation;
        hereAnnotation.removeFromMap(getMap());
        annotations.remove(hereAnnotation);
    } // removeAnnotation

    @Override
    public void addPath(GMapPath path)
    {
        MapPath hereSegment = (MapPath)path;
        hereSegment.setMap(hereMap);
        // The polyline is built from the path's data when the path is added, and it goes on the
        // map only if one was produced. The path is tracked either way.
        hereSegment.buildPolylineFromSegment();
        if (null != hereSegment.getPolyline()) {
            getMap().addMapObject(hereSegment.getPolyline());
        }
        paths.add(hereSegment);
    } // addPath

    @Override
    public void removePath(GMapPath path)
    {
        MapPath hereSegment = (MapPath)path;
        getMap().removeMapObject(hereSegment.getPolyline());
        paths.remove(hereSegment);
    } // removePath

    @Override
    public void zoomIn()
    {
    } // zoomIn

    @Override
    public void zoomOut()
    {
    } // zoomOut

    @Override
    public void setCameraCenter(GLatLng pos)
    {
        Map hereMap = getMap();
        if (null != hereMap) {
            hereMap.setCenter(new GeoCoordinate(pos.getLatitude(), pos.getLongitude()), Map.Animation.NONE);
        }
    } // setCameraCenter

    @Override
    public void setCameraCenter(GLatLng pos, double latSpan, double lngSpan)
    {
        // Each span is added on both sides, so the box is twice the span across. For example, pos
        // (10, 20) with spans 1 and 2 gives corners (11, 18) and (9, 22).
        double latMin = pos.getLatitude() - latSpan;
        double lngMin = pos.getLongitude() - lngSpan;
        double latMax = pos.getLatitude() + latSpan;
        double lngMax = pos.getLongitude() + lngSpan;

        Map hereMap = getMap();
        // Fitting needs a laid-out map, so with zero width or height the call does nothing.
        if (null != hereMap && hereMap.getWidth() > 0 && hereMap.getHeight() > 0) {
            hereMap.zoomTo(new GeoBoundingBox(
                            new GeoCoordinate(latMax, lngMin), new GeoCoordinate(latMin, lngMax)),
                    getPaddedViewRect(), Map.Animation.NONE, -1);
        }
    } // setCameraCenter

    @Override
    public void setCameraBounds(GMapRegion region)
    {
        Map hereMap = getMap();

        // Builds the box as top-left (top latitude, left longitude) and bottom-right (bottom
        // latitude, right longitude), the same corner order setCameraCenter uses.
        GeoBoundingBox boundingBox = new GeoBoundingBox(
                new GeoCoordinate(region.getTopRight().getLatitude(), region.getBottomLeft().getLongitude()),
                new GeoCoordinate(region.getBottomLeft().getLatitude(), region.getTopRight().getLongitude()));

        if (null != hereMap && hereMap.getWidth() > 0 && hereMap.getHeight() > 0) {
            hereMap.zoomTo(boundingBox, getPaddedViewRect(), Map.Animation.NONE, -1);
        }
    } // setCameraBounds

    private ViewRect getPaddedViewRect()
    {
        // Shrinks the view by the padding plus VIEW_MARGIN on each side. On a 1080 by 1920 view
        // with top padding 200 and no other padding, the rect starts at (120, 320) and is 840 by
        // 1480.
        int paddedViewOffsetX = paddingLeft+VIEW_MARGIN;
        int paddedViewOffsetY = paddingTop+VIEW_MARGIN;
        int paddedViewWidth = getWidth()-VIEW_MARGIN-paddingRight-paddedViewOffsetX;
        int paddedViewHeight = getHeight()-VIEW_MARGIN-paddingBottom-paddedViewOffsetY;

        return new ViewRect(paddedViewOffsetX, paddedViewOffsetY, paddedViewWidth, paddedViewHeight);
    } // getPaddedViewRect

    @Override
    public GMapRegion getVisibleMapRegion()
    {
        // Samples the padded corners without VIEW_MARGIN, so the region matches what the padding
        // leaves visible rather than the camera-fit rect.
        GeoCoordinate bottomLeftGeo = getMap().pixelToGeo(new PointF(paddingLeft, getHeight()-paddingBottom));
        GeoCoordinate topRightGeo = getMap().pixelToGeo(new PointF(getWidth()-paddingRight, paddingTop));

        return new MapRegion(bottomLeftGeo.getLatitude(),
                bottomLeftGeo.getLongitude(), topRightGeo.getLatitude(), topRightGeo.getLongitude());
    } // getVisibleMapRegion

    @Override
    public GDrawable getStockDrawable(String drawableName)
    {
        return BrirotoMapCommon.getStockDrawable(getContext(), drawableName);
    } // getStockDrawable

    @Override
    public GDrawable recolorDrawable(GDrawable drawable, String colorHex)
    {
        return BrirotoMapCommon.recolorDrawable(getContext(), drawable, colorHex);
    } // recolorDrawable

    @Override
    public void onMapTransformStart()
    {
    }

    @Override
    public void onMapTransformEnd(MapState mapState)
    {
        if (null != providerListener) {
            // regionChangePending is false only when a pan or multi-finger gesture started since
            // the last transform end. The listener therefore gets true after a gesture and false
            // otherwise, including the first change after start.
            providerListener.mapRegionWasChanged(!regionChangePending);
        }

        // Reset here, so the next transform counts as not gesture-driven unless another gesture
        // starts first.
        regionChangePending = true;
    }

    @Override
    public boolean onDoubleTapEvent(PointF pointF)
    {
        return false;
    }

    @Override
    public boolean onLongPressEvent(PointF pointF)
    {
        return false;
    }

    @Override
    public void onLongPressRelease()
    {
    }

    @Override
    public boolean onMapObjectsSelected(List<ViewObject> viewObjects)
    {
        if (null != providerListener) {
            for (ViewObject viewObject : viewObjects) {
                // Only objects whose class is exactly MapMarker are matched. Every valid
                // annotation that owns one is reported, so one selection can notify more than one
                // annotation.
                if (viewObject.getClass() == MapMarker.class) {
                    for (MapAnnotation annotation : annotations) {
                        if (annotation.isValid() && annotation.isMarkerOwner((MapMarker) viewObject)) {
                            providerListener.annotationWasSelected(annotation);
                        }
                    }
                }
            }
        }

        return true;
    }

    @Override
    public void onMultiFingerManipulationEnd()
    {
        // Either end clears manipulating, so the next pan or multi-finger start fires
        // userMapMovement again.
        manipulating = false;
    }

    @Override
    public void onMultiFingerManipulationStart()
    {
        // A gesture start marks the coming transform as gesture-driven. userMapMovement fires only
        // once while a pan and a multi-finger manipulation overlap.
        regionChangePending = false;
        if (!manipulating) {
            manipulating = true;
            if (null != providerListener) {
                providerListener.userMapMovement();
            }
        }
    }

    @Override
    public void onPanEnd()
    {
        manipulating = false;
    }

    @Override
    public void onPanStart()
    {
        regionChangePending = false;
        if (!manipulating) {
            manipulating = true;
            if (null != providerListener) {
                providerListener.userMapMovement();
            }
        }
    }

    @Override
    public void onPinchLocked()
    {
    }

    @Override
    public boolean onPinchZoomEvent(float v, PointF pointF)
    {
        return false;
    }

    @Override
    public boolean onRotateEvent(float v)
    {
        return false;
    }

    @Override
    public void onRotateLocked()
    {
    }

    @Override
    public boolean onTapEvent(PointF pointF)
    {
        // Taps reach here only after start has registered this listener, so hereMap is set. The
        // tap is reported as a place with an empty name.
        GeoCoordinate geoCoordinate = hereMap.pixelToGeo(pointF);

        if (null != providerListener) {
            providerListener.locationWasTapped(BrirotoFactory.createPlace(
                    geoCoordinate.getLatitude(), geoCoordinate.getLongitude(), ""));
        }

        return true;
    }

    @Override
    public boolean onTiltEvent(float v)
    {
        return false;
    }

    @Override
    public boolean onTwoFingerTapEvent(PointF pointF)
    {
        return false;
    }

    @Override
    public boolean isFeatureSupported(int nFeature)
    {
        return false;
    }

    @Override
    public void setFeatureEnabled(int nFeature, boolean bEnabled)
    {
    }

    @Override
    public boolean isFeatureEnabled(int nFeature)
    {
        return false;
    }

    @Override
    public int getPreferredLogoPosition()
    {
        return 1;
    }

    @Override
    public void setPadding(GPrimitive obj)
    {
        // Only the sides present in obj change, and absent keys keep their earlier padding.
        if (obj.hasKey(MapConstants.PADDING_TOP_KEY())) {
            paddingTop = (int)obj.getLong(MapConstants.PADDING_TOP_KEY());
        }

        if (obj.hasKey(MapConstants.PADDING_RIGHT_KEY())) {
            paddingRight = (int)obj.getLong(MapConstants.PADDING_RIGHT_KEY());
        }

        if (obj.hasKey(MapConstants.PADDING_BOTTOM_KEY())) {
            paddingBottom = (int)obj.getLong(MapConstants.PADDING_BOTTOM_KEY());
        }

        if (obj.hasKey(MapConstants.PADDING_LEFT_KEY())) {
            paddingLeft = (int)obj.getLong(MapConstants.PADDING_LEFT_KEY());
        }

        int w = getWidth();
        int h = getHeight();

        int paddedW = w-paddingLeft-paddingRight;
        int paddedH = h-paddingTop-paddingBottom;

        // Moves the transform center to the middle of the padded area, using integer division. A
        // 1080 by 1920 view with top padding 200 and none elsewhere gives (540, 1060).
        getMap().setTransformCenter(new PointF(paddedW/2+paddingLeft, paddedH/2+paddingTop));
    }

    @Override
    public void onLowMemory()
    {
        // Nothing
    }

    @Override
    public void onDestroy()
    {
        // Nothing
    }

    @Override
    public void onPause()
    {
        try {
            // Forwards to the shared engine, and any exception is ignored so the host's lifecycle
            // call does not fail.
            MapEngine.getInstance().onPause();
        } catch (Exception e) {
            // Nothing
        }
    }

    @Override
    public void onResume()
    {
        try {
            MapEngine.getInstance().onResume();
        } catch (Exception e) {
            // Nothing
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // Nothing
    }

    // Read by the engine callback built in initialize.
    OnProviderInitializedListener   initListener;

    // Sets hold each annotation and path once, so adding the same object twice keeps one entry.
    private Set<MapAnnotation>      annotations = new HashSet<>();
    private Set<MapPath>            paths = new HashSet<>();

    private Map                     hereMap;
    private GMapProviderListener    providerListener;

    private Context                 context;
    private boolean                 regionChangePending = true;
    // True from the first gesture start until any pan or multi-finger end.
    private boolean                 manipulating = false;
    private boolean                 layerEnabled = false;

    private int                     paddingTop = 0;
    private int                     paddingRight = 0;
    private int                     paddingBottom = 0;
    private int                     paddingLeft = 0;
    // Extra pixels kept clear on each side when fitting the camera, on top of the padding.
    private final static int        VIEW_MARGIN = 120;
}
