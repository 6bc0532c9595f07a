package com.briroto.android.map;

import com.briroto.android.api.GUser;
import com.briroto.android.core.GCommon;

/**
 * Told when a user's marker or destination is tapped on a world layer.
 */
public interface GMapLayerWorldListener extends GCommon {
    void userWasSelected(GMapLayerWorld layer, GUser user);

    void userDestinationWasSelected(GMapLayerWorld layer, GUser user);
}
