// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.hal;

/** The SDK's clock. */
public final class Concurrent {
    private Concurrent() {
    }

    /** Milliseconds since the epoch, the unit of the SDK's location and ticket times. */
    public static long getTime() {
        return System.currentTimeMillis();
    }
}
