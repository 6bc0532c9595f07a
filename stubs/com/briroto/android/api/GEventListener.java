// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/** Receives the events of the SDK objects it is added to. */
public interface GEventListener extends GCommon {
    void eventsOccurred(GBriroto briroto, int type, int flags, Object object);
}
