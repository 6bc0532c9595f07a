// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.lib;

import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GLocationManager;
import com.briroto.android.api.GUserManager;
import com.briroto.android.core.GCommon;

/** The SDK instance as its own tools (such as the remote debugger) see it. */
public interface GBrirotoPrivate extends GCommon {
    GContextHolder getContextHolder();

    GHistoryManager getHistoryManager();

    GLocationManager getLocationManager();

    GUserManager getUserManager();
}
