// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLocation;

/** One place found by a search. */
public class GPlaceSearchResult implements GCommon {
    private final String name;
    private final String address;
    private final GLocation location;
    private final GImage icon = new GImage(null);

    GPlaceSearchResult(String name, String address, GLocation location) {
        this.name = name;
        this.address = address;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public GLocation getLocation() {
        return location;
    }

    /** The place's category icon; this search has none, so its url is null. */
    public GImage getIcon() {
        return icon;
    }
}
