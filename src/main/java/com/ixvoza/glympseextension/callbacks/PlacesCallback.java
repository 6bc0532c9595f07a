/*
 * Callback interface that delivers place search results as one ArrayList.
 */
package com.ixvoza.glympseextension.callbacks;

import com.briroto.android.api.GPlaceSearchResult;

import java.util.ArrayList;

public interface PlacesCallback {
    void onPlacesFound(ArrayList<GPlaceSearchResult> places);
}
