// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.core;

/** How often and from which source locations are taken while a profile is in force. */
public class GLocationProfile implements GCommon {
    final int profileId;
    final int source, distance, frequency;

    GLocationProfile(int profileId, int source, int distance, int frequency) {
        this.profileId = profileId;
        this.source = source;
        this.distance = distance;
        this.frequency = frequency;
    }

    public int getProfileId() {
        return profileId;
    }

    /** Metres between locations. */
    public int getDistance() {
        return distance;
    }

    /** Seconds between locations. */
    public int getFrequency() {
        return frequency;
    }
}
