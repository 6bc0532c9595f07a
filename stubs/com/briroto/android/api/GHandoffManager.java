// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.api;

/**
 * Hands location sharing over to a partner provider. None is available on this device, so the
 * provider is null. Events (type 12): 1 provider changed, 2 handoff state changed.
 */
public class GHandoffManager extends GEventSink {
    private GHandoffProvider provider;

    public GHandoffProvider getHandoffProvider() {
        return provider;
    }
}
