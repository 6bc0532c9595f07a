// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.core;

/** An image that the SDK and the map code pass around. */
public interface GDrawable extends GCommon {
}
