package com.briroto.android.map;

import com.briroto.android.api.GPlace;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;

/**
 * A map layer that shows places to pick from, and a pin the user may drop.
 */
public interface GMapLayerPlaces extends GMapLayer {
    void setMapLayerPlacesListener(GMapLayerPlacesListener listener);

    void addPlace(GPlace place);

    void addPlace(GPlace place, GPrimitive config);

    void setPlaceStyle(GPlace place, GPrimitive config);

    void setPlacesStateDrawable(int state, GDrawable drawable);

    void removePlace(GPlace place);

    void highlightSelectedPlace(boolean highlight);

    void setSelectedPlace(GPlace place);

    GPlace getSelectedPlace();

    void enableDroppedPin();

    void disableDroppedPin();

    void clearDroppedPin();

    GPlace getDroppedPinPlace();
}
