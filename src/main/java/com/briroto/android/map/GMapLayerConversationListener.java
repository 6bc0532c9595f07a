package com.briroto.android.map;

import com.briroto.android.api.GUser;
import com.briroto.android.core.GCommon;

/**
 * Told when a user's marker or destination is tapped on a conversation layer.
 */
public interface GMapLayerConversationListener extends GCommon {
    void userWasSelected(GMapLayerConversation layer, GUser user);

    void userDestinationWasSelected(GMapLayerConversation layer, GUser user);
}
