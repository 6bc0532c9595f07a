// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.lib;

import android.content.Context;

import com.briroto.android.core.GCommon;

/** Holds the Android context the SDK runs in. */
public class GContextHolder implements GCommon {
    private final Context context;

    public GContextHolder(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
