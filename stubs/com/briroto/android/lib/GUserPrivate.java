// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/** A user as the SDK's own code sees it. */
public interface GUserPrivate extends GCommon {
}
