package com.briroto.android.map;

import com.briroto.android.api.GUser;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;

/**
 * A map layer that shows every user with a ticket the SDK knows of.
 */
public interface GMapLayerWorld extends GMapLayer {
    void setMapLayerWorldListener(GMapLayerWorldListener listener);

    void setUserVisualAdjustmentEnabled(boolean enabled);

    boolean getUserVisualAdjustmentEnabled();

    void setActiveUser(GUser user);

    void setDefaultStyle(GPrimitive style);

    void setUserStyle(GUser user, GPrimitive style);

    void setUserStateDrawable(GUser user, int state, GDrawable drawable);

    void setUserDestinationDrawable(GUser user, int state, GDrawable drawable);

    void setUserBubbleDrawable(GUser user, GDrawable drawable);

    void setMapLockableLayerListener(GMapLockableLayerListener listener);

    void lockItems();

    void unlockItems();
}
