// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/** The SDK's settings. */
public class GConfig implements GCommon {
    private boolean speedSharing = true;
    private boolean debug;
    private long maximumTicketDuration = 4L * 60 * 60 * 1000;
    private long trackTrimLength = 10L * 60 * 1000;

    public boolean isSharingSpeed() {
        return speedSharing;
    }

    public void allowSpeedSharing(boolean allow) {
        speedSharing = allow;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /** The longest share the service accepts, in milliseconds. */
    public long getMaximumTicketDuration() {
        return maximumTicketDuration;
    }

    /** How much of a trail the map keeps, in milliseconds. */
    public long getTrackTrimLength() {
        return trackTrimLength;
    }
}
