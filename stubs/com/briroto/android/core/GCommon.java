// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.core;

/** The root type of the SDK's objects and of the objects the app hands to it. */
public interface GCommon {
}
