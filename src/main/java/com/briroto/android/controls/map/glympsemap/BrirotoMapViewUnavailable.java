/*
 * Shows a reason string centred in a text view wherever a map would go, and acts as a map provider
 * that does nothing. It reports initialization as successful at once, so the fragment starts its
 * manager as usual. All drawing, camera, layer and feature calls are ignored. Queries return false
 * or fixed defaults. Annotations and paths are still created as inert objects, so callers always
 * get a non-null result.
 */
package com.briroto.android.controls.map.glympsemap;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.map.GMapAnnotation;
import com.briroto.android.map.GMapPath;
import com.briroto.android.map.GMapProvider;
import com.briroto.android.map.GMapProviderListener;
import com.briroto.android.map.GMapRegion;
import com.briroto.android.map.MapRegion;

public class BrirotoMapViewUnavailable
    extends TextView
    implements BrirotoMapView, GMapProvider
{
    /**
     * String resource id given to setText. The fragment passes the failure reason from
     * getUnavailableReasonStringId, never google_maps_ok.
     */
    private int reasonStringId;

    public BrirotoMapViewUnavailable(Context context, int reasonStringId)
    {
        super(context);
        this.reasonStringId = reasonStringId;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Text and gravity are applied on every layout pass, not in the constructor, so they are
        // set again whenever the view is laid out.
        setText(reasonStringId);
        setGravity(Gravity.CENTER);
    }

    private OnProviderInitializedListener initListener;

    @Override
    public void initialize(OnProviderInitializedListener listener)
    {
        initListener = listener;
        if (initListener != null)
        {
            // Runs synchronously with true. In attachBriroto this means start and mapManager.start
            // run inside initialize, before addMapView puts this view into the container. A null
            // listener skips the callback.
            initListener.onProviderInitialized(true);
        }
    }

    @Override
    public void start()
    {
    }

    @Override
    public void onLowMemory()
    {
    }

    @Override
    public void onDestroy()
    {
    }

    @Override
    public void onPause()
    {
    }

    @Override
    public void onResume()
    {
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    }

    @Override
    public void setMapProviderListener(GMapProviderListener listener)
    {
    }

    @Override
    public boolean isMapTypeSupported(int type)
    {
        return false;
    }

    @Override
    public void setMapType(int type)
    {
    }

    @Override
    public int getMapType()
    {
        // Fixed map type, whatever setMapType was given.
        return 1;
    }

    @Override
    public boolean isLayerTypeSupported(int type)
    {
        return false;
    }

    @Override
    public void setLayerTypeEnabled(int type, boolean isEnabled)
    {
    }

    @Override
    public boolean isLayerTypeEnabled(int type)
    {
        return false;
    }

    @Override
    public boolean isFeatureSupported(int type)
    {
        return false;
    }

    @Override
    public void setFeatureEnabled(int type, boolean isEnabled)
    {
    }

    @Override
    public boolean isFeatureEnabled(int type)
    {
        return false;
    }

    @Override
    public int getPreferredLogoPosition()
    {
        // 1 is the position that the fragment's configureLogo treats as bottom-right.
        return 1;
    }

    @Override
    public GMapAnnotation createAnnotation(int type)
    {
        MapAnnotationImpl annotation;
        // Only types 2 and 3 keep their value; any other type becomes 0. For example,
        // createAnnotation(5) yields type 0.
        switch (type)
        {
            case 2:
                annotation = new MapAnnotationImpl(2);
                break;

            case 3:
                annotation = new MapAnnotationImpl(3);
                break;

            default:
                annotation = new MapAnnotationImpl(0);
                break;
        }
        return annotation;
    }

    @Override
    public GMapPath createPath(int type)
    {
        // Unlike annotations, a path keeps whatever type was requested.
        return new MapPathImpl(type);
    }

    @Override
    public void addAnnotation(GMapAnnotation annotation)
    {
    }

    @Override
    public void removeAnnotation(GMapAnnotation annotation)
    {
    }

    @Override
    public void addPath(GMapPath path)
    {
    }

    @Override
    public void removePath(GMapPath path)
    {
    }

    @Override
    public void zoomIn()
    {
    }

    @Override
    public void zoomOut()
    {
    }

    @Override
    public void setPadding(GPrimitive padding)
    {
    }

    @Override
    public void setCameraCenter(GLatLng center)
    {
    }

    @Override
    public void setCameraCenter(GLatLng center, double zoom, double duration)
    {
    }

    @Override
    public void setCameraBounds(GMapRegion bounds)
    {
    }

    @Override
    public GMapRegion getVisibleMapRegion()
    {
        //  Default region.
        GMapRegion visibleViewPort = new MapRegion(30.0, -120.0, 45.0, -70.0);
        // Each call builds a new region with the same fixed values, whatever the view's size.
        return visibleViewPort;
    }

    @Override
    public GDrawable getStockDrawable(String key)
    {
        // Drawing helpers still work and use this view's context, so callers can load and recolour
        // icons even without a map.
        return BrirotoMapCommon.getStockDrawable(getContext(), key);
    }

    @Override
    public GDrawable recolorDrawable(GDrawable drawable, String color)
    {
        return BrirotoMapCommon.recolorDrawable(getContext(), drawable, color);
    }
}
