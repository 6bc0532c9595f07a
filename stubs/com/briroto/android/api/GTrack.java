// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GList;
import com.briroto.android.core.GLocation;
import com.briroto.android.hal.GLinkedList;

/** A trail of locations; new ones are handed out once through getNewLocations. */
public class GTrack implements GCommon {
    private final GLinkedList<GLocation> locations = new GLinkedList<>();
    private GLinkedList<GLocation> fresh = new GLinkedList<>();

    public GList<GLocation> getLocations() {
        return locations;
    }

    /** The locations added since the last call. */
    public synchronized GList<GLocation> getNewLocations() {
        GLinkedList<GLocation> result = fresh;
        fresh = new GLinkedList<>();
        return result;
    }

    synchronized void add(GLocation location) {
        locations.add(location);
        fresh.add(location);
    }
}
