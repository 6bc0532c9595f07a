package com.briroto.android.map;

import com.briroto.android.api.GGroup;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;

/**
 * A map layer that shows the members of a group and their tickets.
 */
public interface GMapLayerGroup extends GMapLayer {
    void setMapLayerGroupListener(GMapLayerGroupListener listener);

    void setGroup(GGroup group);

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
