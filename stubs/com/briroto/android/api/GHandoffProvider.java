// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/** A partner that can take over location sharing (such as an in-flight service). */
public class GHandoffProvider implements GCommon {
    private final String providerId;

    GHandoffProvider(String providerId) {
        this.providerId = providerId;
    }

    public String getProviderId() {
        return providerId;
    }
}
