package com.briroto.android.map;

import com.briroto.android.api.GUser;
import com.briroto.android.core.GCommon;

/**
 * User manipulation callbacks.
 */
public interface GMapLayerAppListener extends GCommon {

    /**
     * Indicates that a user annotation in this maps layer has been selected.
     *
     * @param layer The map layer where the user was selected.
     * @param user  The user that was selected.
     */
    void userWasSelected(GMapLayerApp layer, GUser user);

    /**
     * Indicates that a destination in this maps layer has been selected.
     *
     * @param layer The map layer where the destination was selected.
     * @param user  The user whose destination was selected.
     */
    void userDestinationWasSelected(GMapLayerApp layer, GUser user);

    /**
     * Indicated that the lock on this layer has been broken.  User has manually changed the locked region.
     *
     * @param layer The map layer whose lock was broken.
     */
    void appLayerLockWasBroken(GMapLayerApp layer);
    
}
