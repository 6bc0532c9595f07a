package com.briroto.android.map;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * What a map layer tells its manager: the region it shows changed, or another view is wanted.
 */
public interface GMapLayerListener extends GCommon {
    void activeRegionChanged();

    void showView(int viewId, GPrimitive params);
}
