// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.core;

/** Builds a location profile. */
public class GLocationProfileBuilder implements GCommon {
    private final int profileId;
    private int source, distance, frequency;

    GLocationProfileBuilder(int profileId) {
        this.profileId = profileId;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public GLocationProfile getLocationProfile() {
        return new GLocationProfile(profileId, source, distance, frequency);
    }
}
