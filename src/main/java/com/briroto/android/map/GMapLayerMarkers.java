package com.briroto.android.map;

import com.briroto.android.api.GPlace;
import com.briroto.android.core.GDrawable;

/**
 * A map layer that shows places as markers, one of them selected.
 */
public interface GMapLayerMarkers extends GMapLayer {
    void setMapLayerMarkersListener(GMapLayerMarkersListener listener);

    void addMarker(GPlace place, GDrawable drawable);

    void setMarkerDrawable(GPlace place, GDrawable drawable);

    void removeMarker(GPlace place);

    void setSelectedMarker(GPlace place);

    GPlace getSelectedMarker();
}
