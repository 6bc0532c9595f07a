// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/** How a ticket's user travels: 1 driving, 2 walking, 3 cycling, 4 flying. */
public class GTravelMode implements GCommon {
    private final int mode;

    GTravelMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
