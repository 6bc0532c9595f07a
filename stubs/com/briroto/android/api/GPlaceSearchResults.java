// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GVector;

/** The places one search found. */
public class GPlaceSearchResults implements GCommon {
    private final String query;
    private final GVector<GPlaceSearchResult> results;

    GPlaceSearchResults(String query, GVector<GPlaceSearchResult> results) {
        this.query = query;
        this.results = results;
    }

    public GArray<GPlaceSearchResult> getResults() {
        return results;
    }
}
