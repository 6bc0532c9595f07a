// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.lib;

/** Names of the handoff partners. */
public final class HandoffConstants {
    private HandoffConstants() {
    }

    /** The in-flight partner. */
    public static String GOGO_PROVIDER_ID() {
        return "gogo";
    }
}
