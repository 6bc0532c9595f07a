package com.briroto.android.map;

import com.briroto.android.api.GPlace;
import com.briroto.android.core.GCommon;

/**
 * Told when a place is tapped on a places layer, or a pin is dropped on the map.
 */
public interface GMapLayerPlacesListener extends GCommon {
    void placeWasSelected(GMapLayerPlaces layer, GPlace place);

    void pinWasDropped(GMapLayerPlaces layer, GPlace place);
}
