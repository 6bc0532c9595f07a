package com.briroto.android.map;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;

/**
 * A map layer that shows the users and tickets of one conversation.
 */
public interface GMapLayerConversation extends GMapLayer {
    void setMapLayerConversationListener(GMapLayerConversationListener listener);

    void setUserVisualAdjustmentEnabled(boolean enabled);

    boolean getUserVisualAdjustmentEnabled();

    void setTrackingSelfUserEnabled(boolean enabled);

    void addUser(GUser user);

    void addUser(GUser user, GPrimitive style);

    void setDefaultStyle(GPrimitive style);

    void setUserStyle(GUser user, GPrimitive style);

    void setUserStateDrawable(GUser user, int state, GDrawable drawable);

    void setUserDestinationDrawable(GUser user, int state, GDrawable drawable);

    void setUserBubbleDrawable(GUser user, GDrawable drawable);

    void removeUser(GUser user);

    void setFocusedUser(GUser user);

    void setActiveUser(GUser user);

    void addTicket(GTicket ticket);

    void addTicket(GTicket ticket, GPrimitive style);

    void removeTicket(GTicket ticket);

    void setUserNameProvider(GUserNameProvider provider);
}
