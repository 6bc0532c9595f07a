// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/** The SDK instance as partner features see it. */
public interface GBrirotoPartner extends GCommon {
    /** The host name of the service the instance was made for. */
    String getBaseUrl();
}
