package com.briroto.android.map;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Keeps one map annotation per place. Every method that uses commonLayer or mapProvider needs
 * start() to have run first, since both are assigned only there.
 */
public class MapLayerMarkers implements GMapLayerMarkers {

    /**
     * Constructor for the MapLayer
     */
    public MapLayerMarkers() { }

    /**
     * Sets an event listener for this layer.
     *
     * @param  listener  The layer event listener.
     */
    public void setLayerListener(GMapLayerListener listener) {
        commonLayer.setLayerListener(listener);
    }

    /**
     * Starts the layer.
     *
     * @param  briroto  The instance of the Briroto SDK API
     * @param  provider  The instance of the map provider
     */
    public void start(final GBriroto briroto, final GMapProvider provider) {
        // Ensure we are not already started and we have the proper params
        if((started == false) && (briroto != null) && (provider != null)) {
            // Set the private members
            this.briroto = briroto;
            this.mapProvider = provider;

            // Create a new common layer
            commonLayer = new MapLayerCommon(this.briroto, this.mapProvider);

            // Start the layer
            commonLayer.start();

            // Default following mode
            commonLayer.setFollowingMode(1);

            // Now we're started
            started = true;
        }
    }

    /**
     * Stops and terminates the layer.
     *
     */
    public void stop() {
        // If we've started, then stop
        if(started == true) {
            // Destroy all annotations
            Enumeration<GPlace> keys = annotationsByPlace.keys();
            while (keys.hasMoreElements()) {
                // Get the map annotation.
                GPlace place = keys.nextElement();
                GMapAnnotation annotation = annotationsByPlace.get(place);

                // Remove the annotation from the map
                mapProvider.removeAnnotation(annotation);
            }

            // Clear the hashtable now
            annotationsByPlace.clear();

            // Stop the layer
            commonLayer.stop();

            // Now stopped
            started = false;
        }
    }

    /**
     * Sets the configuration for the layer.  This configuration is layer
     * specific and can configure various aspects of the layer.
     *
     * @param  config  A GPrimitive list of the various configurations.
     */
    public void setConfiguration(GPrimitive config) {
        commonLayer.setConfiguration(config);
    }

    /**
     * Returns the region that can be followed.
     *
     * @return The MapRegion for the following area
     */
    public GMapRegion getFollowRegion() {
        // Assume no region
        GMapRegion region = null;

        // Based on mode...
        switch(commonLayer.getFollowingMode()) {
            // The selected place gives a region with zero size at that point. The minimum-span cap
            // below gives it a usable size.
            case 6:
                if(selectedPlace != null) {
                    // Create a region from the location
                    region = new MapRegion(selectedPlace.getLatitude(),
                                           selectedPlace.getLongitude(),
                                           selectedPlace.getLatitude(),
                                           selectedPlace.getLongitude());
                }
                break;

            // Modes 2 to 5 all behave the same here: every marker place is followed. With no
            // markers, an empty vector is passed on.
            case 2:
            case 3:
            case 4:
            case 5:
                // Collect the places of all markers
                GVector<GLatLng> latlngs = new GVector<GLatLng>();
                Enumeration<GPlace> keys = annotationsByPlace.keys();
                while (keys.hasMoreElements()) {
                    // Add a key
                    latlngs.addElement(keys.nextElement());
                }

                // Find a region for the latlngs
                region = commonLayer.followRegionForLatLngs(latlngs);
                break;

            default:
            case 1:
                // Can't follow anything if there is no following mode
                // Leave the region set as null
                break;
        }

        // Cap the region if we have one
        if(region != null) {
            region.capToMinimumSpan(commonLayer.getMinimumSpan());
        }

        return region;
    }

    /**
     * Sets the new following mode.  Depending on the mode, the behavior of the
     * layer is slightly different.
     *
     * @param  followingMode  The new following mode
     */
    public void setFollowingMode(int followingMode) {
        commonLayer.setFollowingMode(followingMode);
    }

    /**
     * Returns the active following mode of the layer.
     *
     * @return The following mode
     */
    public int getFollowingMode() {
        return commonLayer.getFollowingMode();
    }

    /**
     * A annotation was tapped.  This is the callback mechanism that the layer
     * holds to determine which annotation was tapped.
     *
     * @param  annotation  The tapped annotation.
     */
    public void annotationWasSelected(GMapAnnotation annotation) {
        // Since we have no way to get back from an annotation directly, we will simply
        // brute force check through all of the places and notify for the ones that
        // point to this annotation
        Enumeration<GPlace> keys = annotationsByPlace.keys();
        // This scans every marker because there is no reverse map from annotation to place. Every
        // place whose annotation matches is reported.
        while (keys.hasMoreElements()) {
            // Get the place and map annotation
            GPlace place = keys.nextElement();
            GMapAnnotation tempAnnotation = annotationsByPlace.get(place);

            // Do they point to the same annotation?
            if(tempAnnotation == annotation) {
                // Yes, notify the listener
                if(markersListener != null) {
                    markersListener.markerWasTapped(Helpers.wrapThis(this), place);
                }
            }
        }
    }

    /**
     * A location on the map was tapped.  This is the callback mechanism that the layer
     * holds to know where a map location was tapped.
     *
     * @param  location  The tapped location.
     */
    public void locationWasTapped(GLatLng location) {
        // Do nothing
    }

    /**
     * The map region was changed by a user.
     *
     * @param  hasZoomChanged  True if the MapRegion span has changed.
     */
    public void mapRegionWasChanged(boolean hasZoomChanged) {
        commonLayer.mapRegionWasChanged(hasZoomChanged);
    }

    /**
     * The map is being moved physically by the user.
     */
    public void userMapMovement() {
        commonLayer.userMapMovement();
    }


    /**
     * Sets MapLayerMarkers event listener for this layer.
     *
     * @param  markersListener  The MapLayerMarkers event listener.
     */
    public void setMapLayerMarkersListener(GMapLayerMarkersListener markersListener) {
        this.markersListener = markersListener;
    }

    /**
     * Adds a marker for the layer.
     *
     * @param  place  The place that corresponds to the marker location
     * @param  drawable  The drawable that is rendered for the marker
     */
    public void addMarker(GPlace place, GDrawable drawable) {
        // Ensure the place is good
        if(place != null) {
            // Create a new annotation
            GMapAnnotation annotation = mapProvider.createAnnotation(3);
            // When the provider returns no annotation, nothing is stored, but the listener is
            // still told that the region changed.
            if(annotation != null) {
                // Manage the annotation
                annotation.setPosition(place);
                annotation.setValid(true);
                annotation.setProperty(11, false);
                mapProvider.addAnnotation(annotation);

                // Remove any earlier annotation for this place from the map
                GMapAnnotation previous = annotationsByPlace.get(place);
                if(previous != null) {
                    mapProvider.removeAnnotation(previous);
                }

                // Store the annotation
                annotationsByPlace.put(place, annotation);

                // Set the drawable
                annotation.setProperty(7, drawable);
            }

            // Notify listeners that the active region has changed.
            if( commonLayer.getLayerListener() != null ) {
                commonLayer.getLayerListener().activeRegionChanged();
            }
        }
    }

    /**
     * Changes the drawable for the place.
     *
     * @param  place  The place that corresponds to the marker location
     * @param  drawable  The drawable that is rendered for the marker
     */
    public void setMarkerDrawable(GPlace place, GDrawable drawable) {
        // Ensure we have a place
        if(place != null) {
            // Get the annotation
            GMapAnnotation annotation = annotationsByPlace.get(place);

            // Check for the annotation
            if(annotation != null) {
                // Set the drawable
                annotation.setProperty(7, drawable);
            }
        }
    }

    /**
     * Removes the marker associated with the place.
     *
     * @param  place  The place that corresponds to the marker location
     */
    public void removeMarker(GPlace place) {
        // Ensure the place is good
        if(place != null) {
            GMapAnnotation annotation = annotationsByPlace.get(place);
            mapProvider.removeAnnotation(annotation);
            annotationsByPlace.remove(place);

            // Notify listeners that the active region has changed.
            if( commonLayer.getLayerListener() != null ) {
                // The listener is notified even if the place had no marker.
                commonLayer.getLayerListener().activeRegionChanged();
            }
        }
    }

    /**
     * Sets the place which is selected.
     *
     * @param  place  The place that corresponds to the selected marker location
     */
    public void setSelectedMarker(GPlace place) {
        // Set the selected place and then let the listener know that it's
        // time to find a new following region
        selectedPlace = place;

        // Notify listeners that the active region has changed.
        if( commonLayer.getLayerListener() != null ) {
            commonLayer.getLayerListener().activeRegionChanged();
        }
    }

    /**
     * Returns the place corresponding to the selected marker.
     *
     * @return The place corresponding to the selected marker
     */
    public GPlace getSelectedMarker() {
        // Return the selected place
        return selectedPlace;
    }


    private GMapLayerMarkersListener markersListener;
    private GHashtable<GPlace, GMapAnnotation> annotationsByPlace = new GHashtable<GPlace, GMapAnnotation>();
    private GPlace selectedPlace;  // May be null

    /* Common */
    private MapLayerCommon commonLayer;

    /* Briroto state */
    private GBriroto briroto;

    /* Map state */
    private GMapProvider mapProvider;

    /* Internal state */
    private boolean started = false;
}
