/*
 * Shows caller-supplied annotations and paths as one map layer. start builds a CustomLayerListener
 * delegate and sets following mode 2; annotations and paths are then pushed to the map provider
 * and tracked in two vectors. Each add or remove tells the delegate's layer listener that the
 * active region changed, and getFollowRegion frames every tracked annotation position while in
 * mode 2. stop removes everything tracked from the provider, empties both vectors and stops the
 * delegate. Most methods dereference the delegate or provider, so start must have succeeded before
 * they are called.
 */
package com.briroto.android.map;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

public class MapLayerCustom implements GMapLayerCustom
{
    public void setLayerListener(GMapLayerListener listener)
    {
        _layerDelegate.setLayerListener(listener);
    }

    /**
     * Does nothing if already started or if either argument is null, so a second call keeps the
     * first delegate and provider.
     */
    public void start(GBriroto briroto, GMapProvider mapProvider)
    {
        // Initialize the layer
        if (!_started && (briroto != null) && (mapProvider != null)) {
            // Save state
            _briroto = briroto;
            _mapProvider = mapProvider;

            // Setup layer implementation
            _layerDelegate = new CustomLayerListener(this, briroto, mapProvider, this);

            // Start the layer
            _layerDelegate.start();

            // Custom mode is fixed to following custom items by default
            _layerDelegate.setFollowingMode(2);

            // Started
            _started = true;
        }
    }

    public void stop()
    {
        // Calling stop before start, or twice, is a no-op; this also keeps the delegate call below
        // from running on an unstarted layer.
        if (!_started) {
            return;
        }

        // Clear out annotations
        int annotationCount = _annotations.length();
        // Only items added through addAnnotation and addPath are removed here, and removal goes
        // straight to the provider rather than through the delegate.
        for (int i = 0; i < annotationCount; ++i) {
            GMapAnnotation annotation = _annotations.at(i);
            _mapProvider.removeAnnotation(annotation);
        }
        _annotations.removeAllElements();

        // Clear out paths
        int pathCount = _paths.length();
        for (int i = 0; i < pathCount; ++i) {
            GMapPath path = _paths.at(i);
            _mapProvider.removePath(path);
        }
        _paths.removeAllElements();

        // Stop the layer
        _layerDelegate.stop();

        // Stopped
        _started = false;
    }

    public void setConfiguration(GPrimitive config)
    {
        _layerDelegate.setConfiguration(config);
    }

    public GMapRegion getFollowRegion()
    {
        GMapRegion mapRegion = null;

        // Figure out correct region to show
        switch (_layerDelegate.getFollowingMode()) {
            // Only mode 2 yields a region; any other mode returns null. With no annotations, an
            // empty point list is passed on and the delegate's result decides what is returned.
            case 2: {
                // Create a list of points from all custom items
                GVector<GLatLng> location = new GVector<GLatLng>();

                // Gather locations from all annotations
                int annotationCount = _annotations.length();
                for (int i = 0; i < annotationCount; ++i) {
                    // Add to the region
                    GMapAnnotation annotation = _annotations.at(i);
                    location.addElement(annotation.getPosition());
                }

                // Get the best map region using the points provided
                mapRegion = _layerDelegate.followRegionForLatLngs(location);
                if (mapRegion != null) {
                    // The cap is applied only when the delegate produced a region, so a null
                    // result passes through unchanged.
                    mapRegion.capToMinimumSpan(_layerDelegate.getMinimumSpan());
                }
                break;
            }
        }

        return mapRegion;
    }

    public void setFollowingMode(int followingMode)
    {
        _layerDelegate.setFollowingMode(followingMode);
    }

    public int getFollowingMode()
    {
        return _layerDelegate.getFollowingMode();
    }

    public void annotationWasSelected(GMapAnnotation annotation)
    {
        if (_customListener != null) {
            // Custom selection
            int size = _annotations.length();
            // The selection is reported only for an annotation this layer tracks, compared by
            // identity, so annotations belonging to other layers are ignored; the break means a
            // match is reported once.
            for (int i = 0; i < size; ++i) {
                GMapAnnotation target = _annotations.at(i);
                if (annotation == target) {
                    _customListener.layerAnnotationWasSelected(Helpers.wrapThis(this), annotation);
                    break;
                }
            }
        }
    }

    /**
     * Taps on the map are ignored by this layer.
     */
    public void locationWasTapped(GLatLng location) {}

    public void mapRegionWasChanged(boolean programmaticChange)
    {
        _layerDelegate.mapRegionWasChanged(programmaticChange);
    }

    public void userMapMovement()
    {
        // Map is moving
        _layerDelegate.userMapMovement();
    }

    public void setMapLayerCustomListener(GMapLayerCustomListener listener)
    {
        _customListener = listener;
    }

    public GMapAnnotation createAnnotation(int type)
    {
        // A created annotation is neither shown nor tracked until it is passed to addAnnotation.
        return _mapProvider.createAnnotation(type);
    }

    public void addAnnotation(GMapAnnotation annotation)
    {
        _mapProvider.addAnnotation(annotation);
        _annotations.addElement(annotation);
        // The notification follows the vector update, so a listener asking for the follow region
        // already sees the new annotation.
        if (_layerDelegate.getLayerListener() != null) {
            _layerDelegate.getLayerListener().activeRegionChanged();
        }
    }

    public void removeAnnotation(GMapAnnotation annotation)
    {
        _mapProvider.removeAnnotation(annotation);
        _annotations.removeElement(annotation);
        if (_layerDelegate.getLayerListener() != null) {
            _layerDelegate.getLayerListener().activeRegionChanged();
        }
    }

    public GMapPath createPath(int type)
    {
        // As with annotations, a created path stays off the map until passed to addPath.
        return _mapProvider.createPath(type);
    }

    public void addPath(GMapPath path)
    {
        _mapProvider.addPath(path);
        // Paths are tracked only so stop can remove them; getFollowRegion ignores them, although
        // adding one still triggers the region notification.
        _paths.addElement(path);
        if (_layerDelegate.getLayerListener() != null) {
            _layerDelegate.getLayerListener().activeRegionChanged();
        }
    }

    public void removePath(GMapPath path)
    {
        _mapProvider.removePath(path);
        _paths.removeElement(path);
        if (_layerDelegate.getLayerListener() != null) {
            _layerDelegate.getLayerListener().activeRegionChanged();
        }
    }

    //! Layer implementation delegate
    private CustomLayerListener _layerDelegate;

    //! Custom layer listener
    private GMapLayerCustomListener _customListener;

    //! Attached Briroto
    private GBriroto _briroto;

    //! Attached map provider
    private GMapProvider _mapProvider;

    //! Started
    private boolean _started = false;

    //! Custom markers
    private GVector<GMapAnnotation> _annotations = new GVector<GMapAnnotation>();

    //! Custom paths
    private GVector<GMapPath> _paths = new GVector<GMapPath>();
}
