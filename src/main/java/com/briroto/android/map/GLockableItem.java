package com.briroto.android.map;

import com.briroto.android.core.GCommon;

/**
 * A user or ticket that the map can lock onto: the item and the region it covers.
 */
public interface GLockableItem extends GCommon {
    GMapRegion getMapRegion();

    GCommon getItem();
}
