/*
 * Keeps a set of places as marker annotations on a map provider, with at most one selected place
 * and at most one dropped pin placed by a tap. placeAnnotations maps each place to its annotation,
 * and placePrimitives maps that annotation to an optional style. applyPlaceStyle reads both, plus
 * the two state drawables, to choose each marker's image and visibility. start must run before any
 * call that reaches layerCommon or mapProvider, since both stay null until then; stop removes
 * every annotation again. Adding, removing or selecting a place tells the layer listener that the
 * active region changed, and getFollowRegion rebuilds that region from the stored places.
 */
package com.briroto.android.map;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

public class MapLayerPlaces implements GMapLayerPlaces
{
    ///////////////////////////////////////////////////////////////////////////
    // GMapLayer Interface Start
    ///////////////////////////////////////////////////////////////////////////
    public void setLayerListener(GMapLayerListener listener)
    {
        // Forwards to the shared helper, so it only works after start has created layerCommon.
        layerCommon.setLayerListener(listener);
    }

    /**
     * Starts only once. A call while already started, or with a null briroto or provider, is
     * ignored and leaves the layer unstarted.
     */
    public void start(GBriroto briroto, GMapProvider mapProvider)
    {
        if(!started)
        {
            if(briroto != null && mapProvider != null)
            {
                this.briroto = briroto;
                this.mapProvider = mapProvider;

                // A fresh helper is built on each start, so a start after stop begins again in
                // following mode 3 with no earlier configuration.
                layerCommon = new MapLayerCommon(this.briroto, this.mapProvider);
                layerCommon.start();
                layerCommon.setFollowingMode(3);
                started = true;
            }
        }
    }

    public void stop()
    {
        if(started)
        {
            //  Remove all destination annotations
            Enumeration<GPlace> e = placeAnnotations.keys();
            // Every annotation is taken off the provider before the tables are cleared; clearing
            // first would leave markers on the map with nothing left to find them by.
            while(e.hasMoreElements())
            {
                GPlace place = e.nextElement();
                GMapAnnotation annotation = placeAnnotations.get(place);
                mapProvider.removeAnnotation(annotation);
            }
            placeAnnotations.clear();
            placePrimitives.clear();
            selectedPlace = null;
            // The listener, the state drawables and droppedPinEnabled are kept, so they still
            // apply after a later start.
            droppedPinPlace = null;
            layerCommon.stop();
            started = false;
        }
    }

    public void setConfiguration(GPrimitive config)
    {
        layerCommon.setConfiguration(config);
    }

    public GMapRegion getFollowRegion()
    {
        GMapRegion activeRegion = null;
        switch(layerCommon.getFollowingMode())
        {
            // Modes 2 to 5 all frame every stored place, the dropped pin included, since it is
            // also held in placeAnnotations; other modes except 6 return null.
            case 2:
            case 3:
            case 4:
            case 5:
                //  Follow all places
                GVector<GLatLng> places = new GVector<GLatLng>();
                Enumeration<GPlace> e = placeAnnotations.keys();
                while(e.hasMoreElements()) {
                    // Each GPlace is added to a GVector of GLatLng, so places serve directly as
                    // coordinates for the region maths.
                    places.addElement(e.nextElement());
                }
                activeRegion = layerCommon.followRegionForLatLngs(places);
                break;
            case 6:
                //  Follow the selected place only
                if(selectedPlace != null) {
                    // The region's two corners are the same point, so the minimum-span cap applied
                    // below is the only thing that gives it size; with no selected place the
                    // result stays null.
                    activeRegion = new MapRegion(selectedPlace.getLatitude(), selectedPlace.getLongitude(), selectedPlace.getLatitude(), selectedPlace.getLongitude());
                }
                break;
        }

        if(activeRegion != null) {
            activeRegion.capToMinimumSpan(layerCommon.getMinimumSpan());
        }

        return(activeRegion);
    }

    public void setFollowingMode(int followingMode)
    {
        layerCommon.setFollowingMode(followingMode);
    }

    public int getFollowingMode()
    {
        return(layerCommon.getFollowingMode());
    }

    public void annotationWasSelected(GMapAnnotation selectedAnnotation)
    {
        GPlace place;

        // Finds the place by comparing annotation identity rather than equality, since the
        // provider hands back the same annotation object that addPlace registered.
        for(Enumeration<GPlace> e = placeAnnotations.keys(); e.hasMoreElements();)
        {
            place = e.nextElement();
            GMapAnnotation annotation = placeAnnotations.get(place);
            if(annotation == selectedAnnotation)
            {
                //  Callback that the destination was selected
                if(placesListener != null) {
                    // The listener hears of every match, the dropped pin included, before any
                    // change to the selection is made.
                    placesListener.placeWasSelected(Helpers.wrapThis(this), place);
                }
                //  Since this was just selected, notify it like it were
                if(place != droppedPinPlace) {
                    // clearDroppedPin calls removePlace, which changes placeAnnotations; the break
                    // right after it means the enumeration is not used again. When the dropped pin
                    // itself is tapped, nothing is changed and the search goes on.
                    clearDroppedPin();
                    setSelectedPlace(place);
                    //  Done searching, leave loop
                    break;
                }
            }
        }
    }

    public void locationWasTapped(GLatLng location)
    {
        //  If the UI allows dropped pins
        if(droppedPinEnabled)
        {
            // Each tap makes a new place named "Dropped Pin". setDroppedPin first removes the old
            // pin, so only one exists at a time.
            GPlace droppedPlace = BrirotoFactory.createPlace(location.getLatitude(), location.getLongitude(), CoreFactory.createString("Dropped Pin"));
            setDroppedPin(droppedPlace);
            //  Callback that we got the pin
            if(placesListener != null)
            {
               placesListener.pinWasDropped(Helpers.wrapThis(this), droppedPinPlace);
            }
        }
    }

    public void mapRegionWasChanged(boolean systemMapMovement)
    {
        layerCommon.mapRegionWasChanged(systemMapMovement);
    }

    public void userMapMovement()
    {
        layerCommon.userMapMovement();
    }
    ///////////////////////////////////////////////////////////////////////////
    // GMapLayer Interface End
    ///////////////////////////////////////////////////////////////////////////


    ///////////////////////////////////////////////////////////////////////////
    // GMapLayerPlaces Interface Start
    ///////////////////////////////////////////////////////////////////////////
    public void setMapLayerPlacesListener(GMapLayerPlacesListener listener)
    {
        placesListener = listener;
    }

    public void addPlace(GPlace place)
    {
        addPlace(place, null);
    }

    /**
     * Re-adding a place replaces its annotation. For example, a place added with style S and then
     * added again with a null config loses S, because the old annotation's style entry is removed
     * and no new one is stored.
     */
    public void addPlace(GPlace place, GPrimitive config)
    {
        if(place != null)
        {
            GMapAnnotation placeAnnotation = createPlaceAnnotation(place);
            // If the provider cannot make an annotation, the call ends here, and any earlier
            // annotation for the place stays as it was.
            if(placeAnnotation == null) {
                return;
            }
            GMapAnnotation previousAnnotation = placeAnnotations.get(place);
            if(previousAnnotation != null) {
                mapProvider.removeAnnotation(previousAnnotation);
                placePrimitives.remove(previousAnnotation);
            }
            if(config != null) {
                placePrimitives.put(placeAnnotation, config);
            }
            // Property 11 defaults to true here. A style holding the bubble-visibility key
            // overrides it in applyPlaceStyle.
            placeAnnotation.setValid(true);
            placeAnnotation.setProperty(11, true);
            //  Apply the style before adding the annotation
            applyPlaceStyle(placeAnnotation, false);
            mapProvider.addAnnotation(placeAnnotation);
            placeAnnotations.put(place, placeAnnotation);

            //  Update active region
            if(layerCommon.getLayerListener() != null) {
                layerCommon.getLayerListener().activeRegionChanged();
            }
        }
    }

    public void setPlaceStyle(GPlace place, GPrimitive config)
    {
        if(place != null && config != null)
        {
            GMapAnnotation annotation = placeAnnotations.get(place);
            if(annotation != null)
            {
                // Only places that already have an annotation accept a style. The new config
                // replaces the old one and is applied at once with the current selection state.
                placePrimitives.put(annotation, config);
                applyPlaceStyle(annotation, place == selectedPlace);
            }
        }
    }

    public void setPlacesStateDrawable(int state, GDrawable drawable)
    {
        // State 1 sets the normal drawable and state 2 sets the selected one; any other state
        // changes nothing but still restyles every marker. Passing null goes back to the
        // recoloured stock marker.
        if(1 == state)
        {
            normalStateDrawable = drawable;
        }
        else if(2 == state)
        {
            selectedStateDrawable = drawable;
        }

        // Nothing else in this class assigns stateDrawablesApplied, so after construction this
        // restyle always runs.
        if(stateDrawablesApplied)
        {
            //  We need to reapply all the state drawables
            Enumeration<GPlace> e = placeAnnotations.keys();
            while(e.hasMoreElements())
            {
                GPlace place = e.nextElement();
                GMapAnnotation annotation = placeAnnotations.get(place);
                if(selectedPlace == place) {
                    applyPlaceStyle(annotation, true);
                }
                else {
                    applyPlaceStyle(annotation, false);
                }
            }
        }
    }

    public void removePlace(GPlace place)
    {
        if(place != null)
        {
            //  Remove the annotation for the destination
            GMapAnnotation annotation = placeAnnotations.get(place);
            mapProvider.removeAnnotation(annotation);
            // The place leaves the table before setSelectedPlace(null) runs below, so that method
            // finds no annotation to restyle for a marker already off the map.
            placeAnnotations.remove(place);

            //  If this was the dropped pin clear it
            if(place == droppedPinPlace)
            {
                //  If this was the selected place
                if(droppedPinPlace == selectedPlace)
                {
                    //  Clear out dropped pin and set no place to be selected
                    droppedPinPlace = null;
                    // setSelectedPlace fires activeRegionChanged itself, so removing the selected
                    // place notifies the listener twice.
                    setSelectedPlace(null);
                }
                else
                {
                    droppedPinPlace = null;
                }
            }
            else if(place == selectedPlace)
            {
                //  Set no place to be selected
                setSelectedPlace(null);
            }

            //  Update active region
            if(layerCommon.getLayerListener() != null) {
                layerCommon.getLayerListener().activeRegionChanged();
            }
        }
    }

    public void highlightSelectedPlace(boolean highlight)
    {
        // This is currently not used
    }

    /**
     * Any place can be stored as selected, even one with no annotation. Only places present in
     * placeAnnotations are restyled, and the listener is notified every time, even when the
     * selection is unchanged.
     */
    public void setSelectedPlace(GPlace place)
    {
        if(selectedPlace != null)
        {
            //  Unselect the currently selected place
            GMapAnnotation previousPlace = placeAnnotations.get(selectedPlace);
            if(previousPlace != null) {
                applyPlaceStyle(previousPlace, false);
            }
        }

        if(place != null)
        {
            //  Select the new place if exists
            GMapAnnotation newPlace = placeAnnotations.get(place);
            if(newPlace != null) {
                applyPlaceStyle(newPlace, true);
            }
        }

        //  Set the new selected place
        selectedPlace = place;

        //  Update active region
        if(layerCommon.getLayerListener() != null) {
            layerCommon.getLayerListener().activeRegionChanged();
        }
    }

    public GPlace getSelectedPlace()
    {
        return(selectedPlace);
    }

    public void enableDroppedPin()
    {
        droppedPinEnabled = true;
    }

    public void disableDroppedPin()
    {
        // Disabling also removes a pin that already exists, so no stale pin stays after taps stop
        // making new ones.
        droppedPinEnabled = false;
        //  If dropped pin exists, remove it
        clearDroppedPin();
    }

    public void clearDroppedPin()
    {
        //  If dropped pin exists, remove it
        if(droppedPinPlace != null)
        {
            // removePlace resets droppedPinPlace to null, so this method needs no assignment of
            // its own.
            removePlace(droppedPinPlace);
        }
    }

    public GPlace getDroppedPinPlace()
    {
        return(droppedPinPlace);
    }
    ///////////////////////////////////////////////////////////////////////////
    // GMapLayerPlaces Interface End
    ///////////////////////////////////////////////////////////////////////////


    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////
    // Creates an empty <code>MapLayerPlaces</code>.
    public MapLayerPlaces()
    {
        // Keyed by place, so each place has at most one annotation; placePrimitives below is keyed
        // by that annotation, so a replaced annotation must have its style entry removed too.
        placeAnnotations = new GHashtable<GPlace, GMapAnnotation>();
        placePrimitives = new GHashtable<GMapAnnotation, GPrimitive>();

        droppedPinEnabled = false;

        selectedStateDrawable = null;
        normalStateDrawable = null;
        stateDrawablesApplied = true;

        started = false;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Helpers
    ///////////////////////////////////////////////////////////////////////////
    private GMapAnnotation createPlaceAnnotation(GPlace place)
    {
        // Asks the provider for annotation type 3 and may get null back; callers must check. The
        // place itself is the position, property 2 holds its name, and property 14 holds the stock
        // bubble drawable.
        GMapAnnotation placeAnnotation = mapProvider.createAnnotation(3);
        if(placeAnnotation != null)
        {
            placeAnnotation.setPosition(place);
            placeAnnotation.setProperty(2, place.getName());
            placeAnnotation.setProperty(14, mapProvider.getStockDrawable(MapConstants.DRAWABLE_DEFAULT_BUBBLE()));
        }
        return(placeAnnotation);
    }

    private void setDroppedPin(GPlace droppedPin)
    {
        //  If we already have a dropped pin
        if(droppedPinPlace != null)
        {
            //  Remove it
            removePlace(droppedPinPlace);
        }
        //  Set the new dropped pin
        droppedPinPlace = droppedPin;
        //  Add it and select it
        if(droppedPinPlace != null)
        {
            addPlace(droppedPinPlace);
            // droppedPinPlace is assigned before addPlace and setSelectedPlace run, so the new pin
            // is already the recorded pin when those calls notify the listener.
            setSelectedPlace(droppedPinPlace);
        }
    }

    private void applyPlaceStyle(GMapAnnotation placeAnnotation, boolean isSelected)
    {
        GPrimitive placeStyle = placePrimitives.get(placeAnnotation);

        //  Set the drawable depending on the state of it
        if(isSelected)
        {
            //  If a custom drawable was set, use it
            if(selectedStateDrawable != null) {
                placeAnnotation.setProperty(7, selectedStateDrawable);
            }
            else
            {
                //  Use the default drawable filled from the orangish color
                GDrawable orangePlainDrawable = mapProvider.getStockDrawable(CoreFactory.createString("marker_destination_plain"));
                String recolorDrawable = MCP.COLOR_BRIROTO_ORANGE();
                //  Check if a custom selected color should be used
                if(placeStyle != null)
                {
                    String selectedColor = placeStyle.getString(CoreFactory.createString("destination_color_selected"));
                    if(selectedColor != null)
                    {
                        recolorDrawable = selectedColor;
                    }
                }
                placeAnnotation.setProperty(7, mapProvider.recolorDrawable(orangePlainDrawable, recolorDrawable));
            }
        }
        else
        {
            //  If a custom drawable was set, use it
            if(normalStateDrawable != null) {
                placeAnnotation.setProperty(7, normalStateDrawable);
            }
            else
            {
                //  Use the default drawable filled from the black color
                GDrawable blackPlainDrawable = mapProvider.getStockDrawable(CoreFactory.createString("marker_destination_plain"));
                String recolorDrawable = MCP.COLOR_BRIROTO_BLACK();
                //  Check if a custom color should be used
                if(placeStyle != null)
                {
                    String defaultColor = placeStyle.getString(CoreFactory.createString("destination_color"));
                    if(defaultColor != null)
                    {
                        recolorDrawable = defaultColor;
                    }
                }
                placeAnnotation.setProperty(7, mapProvider.recolorDrawable(blackPlainDrawable, recolorDrawable));
            }
        }

        //  If a config was provided
        if(placeStyle != null)
        {
            //  Check for the destination visibility
            if(placeStyle.hasKey(MapConstants.STYLE_DESTINATION_VISIBLE_KEY()))
            {
                placeAnnotation.setProperty(3, placeStyle.getBool(MapConstants.STYLE_DESTINATION_VISIBLE_KEY()));
            }
            //  Check for the destination bubble visibility
            if(placeStyle.hasKey(MapConstants.STYLE_DESTINATION_BUBBLE_VISIBLE_KEY()))
            {
                placeAnnotation.setProperty(11, placeStyle.getBool(MapConstants.STYLE_DESTINATION_BUBBLE_VISIBLE_KEY()));
            }
        }
    }

    // Variables
    private MapLayerCommon layerCommon;
    private GMapLayerPlacesListener placesListener;

    private GBriroto briroto;
    private GMapProvider mapProvider;

    //  Used to map place -> annotation
    private GHashtable<GPlace, GMapAnnotation> placeAnnotations;
    /**
     * Holds a style only for annotations given a config; applyPlaceStyle treats a missing entry as
     * no style and falls back to the default colours.
     */
    private GHashtable<GMapAnnotation, GPrimitive> placePrimitives;
    private boolean droppedPinEnabled;

    private GDrawable selectedStateDrawable;
    private GDrawable normalStateDrawable;
    private boolean stateDrawablesApplied;

    /**
     * May refer to a place with no annotation, since setSelectedPlace does not check membership.
     */
    private GPlace selectedPlace;
    private GPlace droppedPinPlace;

    private boolean started;
}
