// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.api;

import com.briroto.android.core.GDrawable;

/**
 * An image that the SDK fetches: states 1 loading, 2 loaded, 3 failed; event type 7, flag 1 when
 * the state changes.
 */
public class GImage extends GEventSink {
    public static final int STATE_LOADING = 1, STATE_LOADED = 2, STATE_FAILED = 3;

    private final String url;
    private int state = STATE_LOADING;
    private GDrawable drawable;

    GImage(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getState() {
        return state;
    }

    public GDrawable getDrawable() {
        return drawable;
    }

    void loaded(GBriroto briroto, GDrawable drawable) {
        this.drawable = drawable;
        state = drawable != null ? STATE_LOADED : STATE_FAILED;
        post(briroto, 7, 1, this);
    }
}
