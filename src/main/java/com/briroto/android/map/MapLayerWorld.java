package com.briroto.android.map;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Class design dedicated for a whole-world map (default).
 * The layer is instantiated, and then gets all "user" objects added to it.
 */
public class MapLayerWorld implements GMapLayerWorld
{
    ///////////////////////////////////////////////////////////////////////////
    // GMapLayer Interface Start
    ///////////////////////////////////////////////////////////////////////////
    public void setLayerListener(GMapLayerListener listener)
    {
        // worldHelper is created in start, so this and every other forwarding method must be
        // called after start.
        worldHelper.setLayerListener(listener);
    }

    /**
     * Starts only once and needs a non-null briroto and provider. Users the user manager already
     * holds are passed to the helper as the same event as a newly added user, so they appear on
     * the map. Without this, only users added later would appear.
     */
    public void start(GBriroto briroto, GMapProvider mapProvider)
    {
        if(!started)
        {
            if(briroto != null && mapProvider != null)
            {
                //  Get briroto object
                this.briroto = briroto;
                this.mapProvider = mapProvider;

                worldHelper = new WorldLayerListener(this, this.briroto, this.mapProvider, this);
                worldHelper.start();
                // Initial mode 3 makes getFollowRegion fit all users through
                // mapRegionForUsers(users, true).
                worldHelper.setFollowingMode(3);
                started = true;

                //  Add existing users to the map
                GArray<GUser> users = this.briroto.getUserManager().getUsers();
                int size = users.length();
                for(int i = 0; i < size; i++)
                {
                    GUser user = users.at(i);
                    //  User added event
                    worldHelper.eventsOccurred(this.briroto,
                                              1,
                                              8192,
                                              user);
                }
            }
        }
    }

    /**
     * Sends the removal event for every user before stopping the helper, so their markers are
     * taken off the map.
     */
    public void stop()
    {
        if(started)
        {
            //  Get all the users
            GArray<GUser> users = briroto.getUserManager().getUsers();
            int size = users.length();
            for(int i = 0; i < size; i++)
            {
                //  Force remove all users
                GUser user = users.at(i);
                worldHelper.eventsOccurred(briroto,
                                          1,
                                          16384,
                                          user);
            }
            worldHelper.stop();
            started = false;
        }
    }

    public void setConfiguration(GPrimitive config)
    {
        //  Forward the configuration to the helper
        worldHelper.setConfiguration(config);
    }

    public GMapRegion getFollowRegion()
    {
        GMapRegion activeRegion = null;

        // An active lock takes precedence over the following mode. Mode 1 and unknown modes return
        // null.
        if(worldHelper.isLocked())
        {
            activeRegion = worldHelper.getLockableItemsRegion();
        }
        else
        {
            switch(worldHelper.getFollowingMode())
            {
                default:
                case 1:
                    //  Do nothing
                    break;
                case 2:
                    activeRegion = worldHelper.mapRegionForUsers(briroto.getUserManager().getUsers(), false);
                    break;
                case 3:
                    activeRegion = worldHelper.mapRegionForUsers(briroto.getUserManager().getUsers(), true);
                    break;
                case 4:
                {
                    GUser userActive = worldHelper.getActiveUser();
                    //  Verify user exist and has a location
                    if(userActive != null && userActive.getLocation() != null)
                    {
                        activeRegion = worldHelper.mapRegionForUser(userActive, false, true);
                    }
                    break;
                }
                case 5:
                {
                    GUser userActive = worldHelper.getActiveUser();
                    //  Verify user exist
                    if(userActive != null)
                    {
                        activeRegion = worldHelper.mapRegionForUser(userActive, true, true);
                    }
                    break;
                }
            }
        }

        //  Check if we have data
        if(activeRegion != null) {
            activeRegion.capToMinimumSpan(worldHelper.getMinimumSpan());
        }

        return(activeRegion);
    }

    public void setFollowingMode(int followingMode)
    {
        //  Update following mode
        worldHelper.setFollowingMode(followingMode);

        //  Update the selected user and follow state
        updateSelfFollowing();
    }

    public int getFollowingMode()
    {
        return(worldHelper.getFollowingMode());
    }

    /**
     * Type 2 markers report the user, and type 3 markers report that user's destination. Markers
     * with no user, and other types, are ignored.
     */
    public void annotationWasSelected(GMapAnnotation selectedAnnotation)
    {
        GUser clickedUser = worldHelper.getUserForAnnotation(selectedAnnotation);
        if(clickedUser != null)
        {
            if(2 == selectedAnnotation.getAnnotationType())
            {
                //  Callback that the user was selected
                if(worldListener != null) {
                    worldListener.userWasSelected(Helpers.wrapThis(this), clickedUser);
                }
            }
            else if(3 == selectedAnnotation.getAnnotationType())
            {
                //  Callback that the user destination was selected
                if(worldListener != null) {
                    worldListener.userDestinationWasSelected(Helpers.wrapThis(this), clickedUser);
                }
            }
        }
    }

    /**
     * The world layer ignores map taps.
     */
    public void locationWasTapped(GLatLng location)
    {

    }

    public void mapRegionWasChanged(boolean systemMapMovement)
    {
        worldHelper.mapRegionWasChanged(systemMapMovement);
    }

    /**
     * A user drag breaks an active lock, and lockWasBroken fires only when a lock existed. The
     * helper is told about the movement in either case.
     */
    public void userMapMovement()
    {
        //  If the world is locked, break the lock and fire listener
        if(worldHelper.isLocked())
        {
            worldHelper.unlockItems();
            if(lockableLayerListener != null) {
                lockableLayerListener.lockWasBroken(Helpers.wrapThis(this));
            }
        }
        //  Notify movement to the layer in case it needs to know about it
        worldHelper.userMapMovement();
    }
    ///////////////////////////////////////////////////////////////////////////
    // GMapLayer Interface End
    ///////////////////////////////////////////////////////////////////////////


    ///////////////////////////////////////////////////////////////////////////
    // GMapLayerWorld Interface Start
    ///////////////////////////////////////////////////////////////////////////
    public void setMapLayerWorldListener(GMapLayerWorldListener listener)
    {
        worldListener = listener;
    }

    public void setUserVisualAdjustmentEnabled(boolean allowUserVisualAdjsutment)
    {
        worldHelper.setUserActiveStateAdjustStyle(allowUserVisualAdjsutment);
    }

    public boolean getUserVisualAdjustmentEnabled()
    {
        return(worldHelper.getUserActiveStateAdjustStyle());
    }

    public void setActiveUser(GUser user)
    {
        worldHelper.setActiveUser(user);
    }

    public void setDefaultStyle(GPrimitive config)
    {
        worldHelper.setDefaultStyle(config);
    }

    public void setUserStyle(GUser user, GPrimitive config)
    {
        worldHelper.setUserStyle(user, config);
    }

    public void setUserStateDrawable(GUser user, int state, GDrawable drawable)
    {
        worldHelper.setUserStateDrawable(user, state, drawable);
    }

    public void setUserDestinationDrawable(GUser user, int state, GDrawable drawable)
    {
        worldHelper.setUserDestinationDrawable(user, state, drawable);
    }

    public void setUserBubbleDrawable(GUser user, GDrawable drawable)
    {
        worldHelper.setUserBubbleDrawable(user, drawable);
    }
    ///////////////////////////////////////////////////////////////////////////
    // GMapLayerWorld Interface End
    ///////////////////////////////////////////////////////////////////////////


    ///////////////////////////////////////////////////////////////////////////
    // GMapLockableLayer Interface Start
    ///////////////////////////////////////////////////////////////////////////
    public void setMapLockableLayerListener(GMapLockableLayerListener listener)
    {
        lockableLayerListener = listener;
    }

    /**
     * Locks onto every user the helper currently shows. The self user also adds every active
     * ticket from history. Any other user adds the single ticket from getCorrectTicketForUser, if
     * there is one. For example, a self user with 2 active tickets plus one other user with a
     * ticket gives 5 items.
     */
    public void lockItems()
    {
        //  Get ALL the users for the Briroto
        GVector<GLockableItem> items = new GVector<GLockableItem>();
        Enumeration<GUser> e = worldHelper.getUserElements().keys();
        while(e.hasMoreElements())
        {
            // Get the user
            GUser user = e.nextElement();
            //  Create the user lock
            GLockableItem lockableUser = new LockableItemUser(user);
            items.addElement(lockableUser);

            //  If self user, add all active tickets to extend the bounds correctly
            if(user.isSelf())
            {
                GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();
                int count = tickets.length();
                for(int ticketIt = 0; ticketIt < count; ++ticketIt)
                {
                    GTicket ticket = tickets.at(ticketIt);
                    // Null and inactive tickets are skipped, so the lock covers only live tickets.
                    if(ticket != null && ticket.isActive())
                    {
                        LockableItemTicket lockableTicket = new LockableItemTicket(ticket);
                        items.addElement(lockableTicket);
                    }
                }
            }
            else
            {
                //  Create the ticket lock (if ticket exists)
                GTicket ticket = worldHelper.getCorrectTicketForUser(user);
                if(ticket != null) {
                    //  Valid ticket add item to lock on to
                    LockableItemTicket lockableTicket = new LockableItemTicket(ticket);
                    items.addElement(lockableTicket);
                }
            }
        }

        //  Lock on the entire set of users/tickets
        worldHelper.lockOnItems(items);
    }

    public void unlockItems()
    {
        worldHelper.unlockItems();
    }
    ///////////////////////////////////////////////////////////////////////////
    // GMapLockableLayer Interface End
    ///////////////////////////////////////////////////////////////////////////


    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////
    // Creates an empty <code>MapLayerWorld</code>.
    public MapLayerWorld() {
        started = false;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Helpers
    ///////////////////////////////////////////////////////////////////////////
    protected void updateSelfFollowing() {
        GUser user = worldHelper.getActiveUser();
        boolean isSelfActive = user != null && user.isSelf();
        boolean isSelfDetails = false;
        boolean isSelfDestination = false;
        if(isSelfActive)
        {
            switch(worldHelper.getFollowingMode())
            {
                case 4:
                    isSelfDetails = true;
                    break;
                case 5:
                    isSelfDetails = true;
                    break;
            }
        }

        switch(worldHelper.getFollowingMode())
        {
            case 2:
                isSelfDestination = true;
                break;
            case 3:
                isSelfDestination = true;
                break;
        }

        worldHelper._isFollowingSelfUser = isSelfDetails || isSelfDestination;
    }

    // Variables
    private WorldLayerListener worldHelper;
    private GMapLayerWorldListener worldListener;

    private GBriroto briroto;
    private GMapProvider mapProvider;

    private GMapLockableLayerListener lockableLayerListener;

    private boolean started;
}
