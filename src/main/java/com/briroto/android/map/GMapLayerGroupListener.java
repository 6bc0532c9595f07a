package com.briroto.android.map;

import com.briroto.android.api.GUser;
import com.briroto.android.core.GCommon;

/**
 * Told when a member's marker or destination is tapped on a group layer.
 */
public interface GMapLayerGroupListener extends GCommon {
    void userWasSelected(GMapLayerGroup layer, GUser user);

    void userDestinationWasSelected(GMapLayerGroup layer, GUser user);
}
