package com.briroto.android.map;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GGroup;
import com.briroto.android.api.GHandoffManager;
import com.briroto.android.api.GHandoffProvider;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.api.GUser;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GList;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.HandoffConstants;

import java.util.Enumeration;

/**
 * Base map layer class. This class should be extended in order to implement any BrirotoMap layers.
 */
public class MapLayerCommon implements GEventListener
{
    /**
     * Default constructor.
     *
     * @param briroto        Briroto instance to use with this map layer.
     * @param mapProvider       Map provider interface instance.
     */
    public MapLayerCommon(GBriroto briroto, GMapProvider mapProvider)
    {
        // Only stores references. Listeners, stock drawables and defaultStyle come from start().
        this.briroto = briroto;
        this.mapProvider = mapProvider;

        this.userElements = new GHashtable<GUser, UserElementHolder>();
        this.ticketElements = new GHashtable<GTicket, TicketElementHolder>();
        this.segmentPaths = new GHashtable<GPathSegment, GMapPath>();
        this.annotationUsers = new GHashtable<GMapAnnotation, GUser>();

        // Location age after which a user counts as stale, in the units of Concurrent.getTime().
        this.stalenessDelay = 120000L;
        this._handler = HalFactory.createHandler();
        // Overrides the 0.005 field initializer; setConfiguration may replace it again.
        this.minimumSpan = MapConstants.CONFIGURATION_MINIMUM_SPAN_DEFAULT();

        this.started = false;
        this._isFollowingSelfUser = false;
        this.itemsLocked = false;
        this.lockedItems = new GVector<GLockableItem>();
        this.lockedItemsByCommon = new GHashtable<GCommon, GLockableItem>();
        this._userActiveStateAdjustsStyle = false;
        // Staleness handling starts off, because mode 1 skips all checks.
        this.stalenessCheckMode = 1;
    }


    /**
     * Starts the layer. This method should be called after creating/initializing the BrirotoMap layer.
     */
    public void start()
    {
        if (!this.started)
        {
            if (null != this.briroto && null != this.mapProvider)
            {
                this.briroto.addListener(this.createListener());

                // Hook up to handoff manager
                this.handoffManager = briroto.getHandoffManager();
                this.handoffManager.addListener(createListener());

                this.started = true;
            }
        }

        // This block runs on every call, whether or not the layer started above. It needs a
        // non-null mapProvider even when the guard was skipped. Calling start again rebuilds
        // defaultStyle from scratch and drops any keys merged in by setDefaultStyle.
        this.defaultDotDrawable = this.mapProvider.getStockDrawable(MapConstants.DRAWABLE_DEFAULT_DOT_COLORABLE());
        this.defaultArrowDrawable = this.mapProvider.getStockDrawable(MapConstants.DRAWABLE_DEFAULT_ARROW_COLORABLE());
        this.defaultInflightDrawable = this.mapProvider.getStockDrawable(MapConstants.DRAWABLE_DEFAULT_AIRPLANE_COLORABLE());
        this.defaultDestinationDrawable = this.mapProvider.getStockDrawable(MapConstants.DRAWABLE_DEFAULT_DESTINATION_COLORABLE());

        this._defaultBubbleDrawable = this.mapProvider.getStockDrawable(MapConstants.DRAWABLE_DEFAULT_BUBBLE());

        // Users and tickets read colors, widths and visibility flags from this primitive, and the
        // stock drawables above are recolored with colors taken from it. Because of that, start
        // must run before addUserToMap or addTicketToMap.
        this.defaultStyle = CoreFactory.createPrimitive(2);
        // Self and other users have separate keys for icon, expired, destination, trail and route
        // colors. styleUser and styleTicket pick the SELF_ variant when user.isSelf().
        this.defaultStyle.put(MapConstants.STYLE_SELF_USER_ICON_COLOR_KEY(), MCP.COLOR_BRIROTO_LIGHT_BLUE());
        this.defaultStyle.put(MapConstants.STYLE_USER_ICON_COLOR_KEY(), MCP.COLOR_BRIROTO_GREEN());

        this.defaultStyle.put(MapConstants.STYLE_SELF_EXPIRED_COLOR_KEY(), MCP.COLOR_BRIROTO_GREY());
        this.defaultStyle.put(MapConstants.STYLE_EXPIRED_COLOR_KEY(), MCP.COLOR_BRIROTO_GREY());

        this.defaultStyle.put(MapConstants.STYLE_SELF_DESTINATION_COLOR_KEY(), MCP.COLOR_BRIROTO_BLACK());
        this.defaultStyle.put(MapConstants.STYLE_DESTINATION_COLOR_KEY(), MCP.COLOR_BRIROTO_BLACK());

        this.defaultStyle.put(MapConstants.STYLE_SELF_TRAIL_COLOR_KEY(), MCP.COLOR_BRIROTO_LIGHT_BLUE());
        // Widths are stored as doubles; styleTicket reads them with getDouble and narrows them to
        // float.
        this.defaultStyle.put(MapConstants.STYLE_SELF_TRAIL_WIDTH_KEY(), 5.0);
        this.defaultStyle.put(MapConstants.STYLE_TRAIL_COLOR_KEY(), MCP.COLOR_BRIROTO_GREEN());
        this.defaultStyle.put(MapConstants.STYLE_TRAIL_WIDTH_KEY(), 5.0);

        this.defaultStyle.put(MapConstants.STYLE_SELF_ROUTE_COLOR_KEY(), MCP.COLOR_BRIROTO_DARK_GREY());
        this.defaultStyle.put(MapConstants.STYLE_ROUTE_COLOR_KEY(), MCP.COLOR_BRIROTO_DARK_GREY());

        // Visibility keys apply to self and other users alike; there is no SELF_ variant for them.
        this.defaultStyle.put(MapConstants.STYLE_USER_ICON_VISIBLE_KEY(), true);
        this.defaultStyle.put(MapConstants.STYLE_USER_BUBBLE_VISIBLE_KEY(), true);

        this.defaultStyle.put(MapConstants.STYLE_DESTINATION_VISIBLE_KEY(), true);
        this.defaultStyle.put(MapConstants.STYLE_DESTINATION_BUBBLE_VISIBLE_KEY(), true);

        this.defaultStyle.put(MapConstants.STYLE_TRAIL_VISIBLE_KEY(), true);
        this.defaultStyle.put(MapConstants.STYLE_ROUTE_VISIBLE_KEY(), true);
    }


    /**
     * Stops the layer, removes its listeners and releases all tracked elements.
     */
    public void stop()
    {
        if (this.started)
        {
            // Removal passes a listener built by createListener, the same way start() added it.
            // Both sides must keep using createListener for removal to match.
            this.briroto.removeListener(this.createListener());

            this.handoffManager.removeListener(this.createListener());

            // clean up users and remove any android handler timers
            Enumeration<GUser> userKeys = this.userElements.keys();
            // Timers are cancelled before the maps are cleared because the holders are the only
            // references to them. A timer left pending would call back into this layer after its
            // maps are gone.
            while (userKeys.hasMoreElements())
            {
                GUser user = userKeys.nextElement();
                UserElementHolder uTimer = this.userElements.get(user);
                if (null != uTimer && null != uTimer._stalenessTimer)
                {
                    this._handler.cancel(uTimer._stalenessTimer);
                    uTimer._stalenessTimer = null;
                }
            }

            Enumeration<GTicket> ticketKeys = this.ticketElements.keys();
            while (ticketKeys.hasMoreElements())
            {
                ticketKeys.nextElement().removeListener(this.createListener());
            }

            this.userElements.clear();
            this.ticketElements.clear();
            this.segmentPaths.clear();
            this.annotationUsers.clear();

            // Nothing in this class recreates these maps, and briroto and mapProvider are cleared
            // too. Most methods dereference userElements or mapProvider, so a stopped layer must
            // not be used again.
            this.userElements = null;
            this.ticketElements = null;
            this.segmentPaths = null;
            this.annotationUsers = null;

            this.layerListener = null;
            this.briroto = null;
            this.mapProvider = null;

            this.started = false;
        }
    }

    /**
     * Merges into the current configuration and reapplies every setting it knows to existing users
     * and tickets.
     */
    public void setConfiguration(GPrimitive configuration)
    {
        // Merge with any existing configuration
        if (null != configuration)
        {
            // The first configuration is kept by reference. The caller's primitive becomes the
            // layer's, and later calls merge into that same object.
            if (null != this.configuration)
            {
                this.configuration.merge(configuration, true);
            }
            else
            {
                this.configuration = configuration;
            }
            // Every known key is reapplied on each call, not only keys present in the argument,
            // because the checks read the merged configuration.
            if (null != this.configuration)
            {
                // minimum span
                if (this.configuration.hasKey(MapConstants.CONFIGURATION_MINIMUM_SPAN_KEY()))
                {
                    this.minimumSpan = this.configuration.getDouble(MapConstants.CONFIGURATION_MINIMUM_SPAN_KEY());
                }
                if (this.configuration.hasKey(MapConstants.CONFIGURATION_STALE_USER_MODE_KEY()))
                {
                    // Changing the staleness mode restores and rechecks every user, even when the
                    // value is unchanged.
                    setUserStalenessCheckMode((int) this.configuration.getLong(MapConstants.CONFIGURATION_STALE_USER_MODE_KEY()));
                }
                if (this.configuration.hasKey(MapConstants.CONFIGURATION_TEXT_SIZE_KEY()))
                {
                    // Existing annotations are updated here. Annotations created later pick up the
                    // size in addUserToMap and addTicketToMap.
                    long textSize = this.configuration.getLong(MapConstants.CONFIGURATION_TEXT_SIZE_KEY());

                    // Update any existing annotations
                    Enumeration<GUser> userKeys = this.userElements.keys();
                    while (userKeys.hasMoreElements())
                    {
                        GUser user = userKeys.nextElement();
                        UserElementHolder userElement = this.userElements.get(user);
                        if (null != userElement)
                        {
                            userElement._userAnnotation.setProperty(12, textSize);
                        }
                    }

                    Enumeration<GTicket> ticketKeys = this.ticketElements.keys();
                    while (ticketKeys.hasMoreElements())
                    {
                        GTicket ticket = ticketKeys.nextElement();
                        TicketElementHolder ticketElement = this.ticketElements.get(ticket);
                        if (null != ticketElement)
                        {
                            ticketElement._destinationAnnotation.setProperty(12, textSize);
                        }
                    }
                }
                // Turning hybrid mode on creates the tracker once and hands it the current
                // listener and active user. Turning it off detaches the user first and then drops
                // it. Repeated true values keep the existing tracker.
                if (this.configuration.hasKey(MapConstants.CONFIGURATION_HYBRID_MODE_KEY()))
                {
                    if (this.configuration.getBool(MapConstants.CONFIGURATION_HYBRID_MODE_KEY()))
                    {
                        if (null == this.hybridLayer)
                        {
                            this.hybridLayer = new TicketPhaseTracker(this, this.briroto);
                            this.hybridLayer.setLayerListener(this.layerListener);
                            this.hybridLayer.setUser(this.activeUser);
                        }
                    }
                    else
                    {
                        if (null != this.hybridLayer)
                        {
                            this.hybridLayer.setUser(null);
                            this.hybridLayer = null;
                        }
                    }
                }
            }

            // Fires after any non-null configuration, whether or not a key changed. A null
            // argument changes nothing and fires nothing.
            if (null != this.layerListener)
            {
                this.layerListener.activeRegionChanged();
            }
        }
    }


    public GPrimitive getConfiguration()
    {
        return this.configuration;
    }

    /**
     * Take in a primitive to be the default style. Any color at all pass in will be used over
     * the what is in our local BrirotoMap layer.
     *
     * @param colors style primitive for the default map colors
     */
    public void setDefaultStyle(GPrimitive colors)
    {
        // Keys from colors overwrite defaultStyle one by one, and keys missing from colors keep
        // their current value. colors must not be null.
        Enumeration<String> keys = colors.getKeys();
        while (keys.hasMoreElements())
        {
            String key = keys.nextElement();
            this.defaultStyle.put(key, colors.get(key));
        }

        // notify any elements that the styles have changed
        Enumeration<GUser> userKeys = this.userElements.keys();
        // Each user is restyled with defaultStyle as its explicit style. This replaces the user's
        // stored _ticketStyle and, through setUserStyle, restyles its ticket too.
        while (userKeys.hasMoreElements())
        {
            this.setUserStyle(userKeys.nextElement(), this.defaultStyle);
        }
    }

    public void setUserStalenessCheckMode(int mode)
    {
        // first make sure annotation is restored to normal
        if (null != this.userElements)
        {
            // Restoring must happen under the old mode. restoreUserAnnotation acts only for the
            // mode in effect when it runs, so switching away from mode 2 first would leave dimmed
            // icons at 0.5 for good.
            Enumeration<GUser> userKeys = this.userElements.keys();
            while (userKeys.hasMoreElements())
            {
                this.restoreUserAnnotation(userKeys.nextElement());
            }
        }

        // The new mode takes effect by rerunning the check for every user. Stale users are dimmed
        // at once and fresh ones get timers; in mode 1 the loop below changes nothing.
        this.stalenessCheckMode = mode;

        // trigger the new mode on any users we have
        if (null != this.userElements)
        {
            Enumeration<GUser> userKeys = this.userElements.keys();
            while (userKeys.hasMoreElements())
            {
                this.scheduleStalenessTimer(userKeys.nextElement());
            }
        }
    }


    public double getMinimumSpan()
    {
        return this.minimumSpan;
    }


    /**
     * Call back to be set by BrirotoMap so we can listen to any callbacks from this BrirotoMap layer.
     *
     * @param layerListener callback for activeRegion changing and routes updating
     */
    public void setLayerListener(GMapLayerListener layerListener)
    {
        this.layerListener = layerListener;

        // Keeps the hybrid tracker on the same listener; a tracker created later receives it in
        // setConfiguration.
        if (null != this.hybridLayer)
        {
            this.hybridLayer.setLayerListener(this.layerListener);
        }
    }


    /**
     * Sets the Briroto object on this layer for use in manipulating users and tickets, etc.
     *
     * @param briroto the instance of the briroto object
     */
    public void setBrirotoInstance(GBriroto briroto)
    {
        // Plain assignment: listeners registered by start() stay on the previous instance.
        this.briroto = briroto;
    }


    /**
     * Sets the map provider the layer uses to create and manipulate annotations and paths
     * and to move the BrirotoMap around.
     *
     * @param mapProvider map provider for this layer
     */
    public void setMapProvider(GMapProvider mapProvider)
    {
        // Existing annotations and paths stay on the previous provider.
        this.mapProvider = mapProvider;
    }


    /**
     * Region used in following callbacks to adjust the active region of the BrirotoMap.
     *
     * @return the region we are following, null by default
     */
    public GMapRegion getFollowRegion()
    {
        // Subclasses override this; the base layer has no region to follow.
        return null;
    }

    /**
     * Sets the following mode for the layer. Should be called by BrirotoMap layers to say that they want to
     * manipulate the region of the BrirotoMap to a certain state.
     *
     * @param followingMode last following mode set
     */
    public void setFollowingMode(int followingMode)
    {
        // The mode is stored before logging and notification, so a listener reading
        // getFollowingMode sees the new value.
        this.followingMode = followingMode;

        StringBuilder sb = CoreFactory.createStringBuilder(500);
        sb.append("[BrirotoMap] FollowingMode ");
        // The names are for the log line only. Unknown values are logged as numbers and still
        // stored.
        switch (followingMode)
        {
            case 1:
                sb.append("FREE");
                break;
            case 2:
                sb.append("ALL");
                break;
            case 3:
                sb.append("ALL_AND_DESTINATIONS");
                break;
            case 4:
                sb.append("FOLLOWING_MODE_USER");
                break;
            case 5:
                sb.append("USER_AND_DESTINATION");
                break;
            default:
                sb.append(Helpers.toString(followingMode));
                break;
        }
        Helpers.log(1, sb.toString());

        // Any mode other than free following changes the active region
        if (1 != this.followingMode)
        {
            if (null != this.layerListener)
            {
                this.layerListener.activeRegionChanged();
            }
        }
    }


    /**
     * Called when an annotation is selected. Does nothing by default.
     *
     * @param annotation Annotation tapped
     */
    public void annotationWasSelected(GMapAnnotation annotation)
    {
    }

    /**
     * Called when the map region has changed. Does nothing by default.
     */
    public void mapRegionWasChanged(boolean notifyLayer)
    {
    }


    /**
     * Callback method for the BrirotoMap telling us the user has adjusted the amount of space shown. This tells us
     * to stop following the BrirotoMap layer around and instead go into the free following mode.
     */
    public void userMapMovement()
    {
        // reset following mode on the BrirotoMap
        this.setFollowingMode(1);
    }

    public GMapLayerListener getLayerListener()
    {
        return this.layerListener;
    }

    public GHashtable<GUser, UserElementHolder> getUserElements()
    {
        return this.userElements;
    }

    public GHashtable<GTicket, TicketElementHolder> getTicketElements()
    {
        return this.ticketElements;
    }

    public GHashtable<GPathSegment, GMapPath> getSegmentPaths()
    {
        return this.segmentPaths;
    }

    public int getFollowingMode()
    {
        return this.followingMode;
    }

    public void setUserActiveStateAdjustStyle(boolean adjusts)
    {
        // Turning adjusting off shows everyone as active at once. Turning it on hides non-active
        // users but does not reapply the active look to activeUser.
        this._userActiveStateAdjustsStyle = adjusts;

        // trigger the new mode on any users we have
        Enumeration<GUser> userKeys = this.userElements.keys();
        while (userKeys.hasMoreElements())
        {
            this.updateUserActiveState(userKeys.nextElement());
        }
    }

    public boolean getUserActiveStateAdjustStyle()
    {
        return this._userActiveStateAdjustsStyle;
    }

    public void setTicketLookup(GTicketLookup ticketLookup)
    {
        this.ticketLookup = ticketLookup;
    }

    /**
     * Set which user this layer is currently represting.
     *
     * @param user The user this layer is representing
     */
    public void setActiveUser(GUser user)
    {
        // Passing the same user again is a no-op, with no restyling and no region notification.
        if (user != this.activeUser)
        {
            // The old user is set non-active and the new one active before activeUser changes.
            // These calls do not consult activeUser, so the order is safe.
            if (this._userActiveStateAdjustsStyle)
            {
                // inactive old user
                if (null != this.activeUser)
                {
                    setUserStateNonActive(this.activeUser);
                }

                if (null != user)
                {
                    setUserStateActive(user);
                }

            }

            this.activeUser = user;

            // The hybrid tracker follows the active user; it exists only in hybrid mode.
            if (null != this.hybridLayer)
            {
                this.hybridLayer.setUser(this.activeUser);
            }

            if (null != this.layerListener)
            {
                this.layerListener.activeRegionChanged();
            }
        }
    }


    public GUser getActiveUser()
    {
        return this.activeUser;
    }

    /**
     * Adds a particular user to be shown on Briroto Map.
     *
     * @param user user to show on a Briroto Map as an annotation
     */
    public void addUserToMap(GUser user)
    {
        this.addUserToMap(user, null);
    }

    /**
     * Adds a particular user to be shown on Briroto Map.
     *
     * @param user user to show on a Briroto Map as an annotation
     * @param primitive primitive of colors to apply to the user specifically
     */
    public void addUserToMap(GUser user, GPrimitive primitive)
    {
        // A user already on the map is ignored, along with its primitive; use setUserStyle to
        // restyle it.
        if ((null != user) && !this.userElements.containsKey(user))
        {
            // Create any elements needed
            UserElementHolder userElement = new UserElementHolder();

            GMapAnnotation userAnnotation = this.mapProvider.createAnnotation(2);
            if (null != this.configuration && this.configuration.hasKey(MapConstants.CONFIGURATION_TEXT_SIZE_KEY()))
            {
                userAnnotation.setProperty(12, this.configuration.getLong(MapConstants.CONFIGURATION_TEXT_SIZE_KEY()));
            }

            // The holder must be in userElements before the calls below, because each of them
            // looks it up and does nothing when it is missing.
            userElement._userAnnotation = userAnnotation;

            // Add it to the layer set of elements
            this.userElements.put(user, userElement);

            // Add any annotations/paths to the GMap layer
            this.mapProvider.addAnnotation(userAnnotation);

            // Add association for annotation->user
            this.annotationUsers.put(userAnnotation, user);

            // Order matters: setUserStyle sets the icon colors the stock drawables are recolored
            // with, and updateUserLocation picks among those drawables, so it runs last.
            this.setUserBubbleDrawable(user, null);
            this.setUserStyle(user, primitive);
            this.updateUserNickname(user);
            this.updateUserLocation(user);
        }
    }


    /**
     * Removes a particular user that is shown on Briroto Map.
     *
     * @param user user to remove
     */
    public void removeUserFromMap(GUser user)
    {
        if (null != user)
        {
            // Remove any elements needed
            UserElementHolder userElement = this.userElements.get(user);

            // Only the user's own annotation and timer are removed. Its ticket's destination,
            // trail and route stay until removeTicketFromMap.
            if (null != userElement)
            {
                // Remove any annotations/paths from the GMap layer
                this.mapProvider.removeAnnotation(userElement._userAnnotation);

                // Annotation->user association
                this.annotationUsers.remove(userElement._userAnnotation);

                // Remove any fading timers that are still outstanding
                if (null != userElement._stalenessTimer)
                {
                    this._handler.cancel(userElement._stalenessTimer);
                    userElement._stalenessTimer = null;
                }

                // Remove any elements that are still tracked
                this.userElements.remove(user);
            }
        }
    }


    public void setUserStyle(GUser user, GPrimitive style)
    {
        // The user is styled first so its _ticketStyle is stored before styleTicket falls back to
        // it for a null style. The active-state pass runs last because it reads the visibility
        // flags that both styling steps set.
        this.styleUser(user, style);

        // Without a ticket, only the user's icon and bubble are styled.
        GTicket ticket = this.getCorrectTicketForUser(user);
        if (null != ticket)
        {
            setTicketStyle(ticket, style);
        }

        this.updateUserActiveState(user);
    }

    public void styleUser(GUser user, GPrimitive style)
    {
        if (null != user)
        {
            UserElementHolder userElement = this.userElements.get(user);
            if (null != userElement)
            {
                // The default map colors
                GPrimitive mapColors = this.getDefaultStyle();

                // See if there is a style element set
                if (null == userElement._ticketStyle)
                {
                    // The first styling with no style stores the defaults as this user's ticket
                    // style; a later non-null style replaces it.
                    userElement._ticketStyle = mapColors;
                }

                // Colors start from the defaults on every call. With a null style the stored
                // _ticketStyle is not read here, so earlier custom colors are not reapplied to the
                // icon.
                String iconColor = mapColors.getString(MapConstants.STYLE_USER_ICON_COLOR_KEY());
                if (user.isSelf())
                {
                    iconColor = mapColors.getString(MapConstants.STYLE_SELF_USER_ICON_COLOR_KEY());
                }

                String iconColorExpired = mapColors.getString(MapConstants.STYLE_EXPIRED_COLOR_KEY());
                String bubbleTextColor = mapColors.getString(MapConstants.STYLE_BUBBLE_TEXT_COLOR_KEY());
                boolean isUserIconVisible = mapColors.getBool(MapConstants.STYLE_USER_ICON_VISIBLE_KEY());
                boolean isUserBubbleVisible = mapColors.getBool(MapConstants.STYLE_USER_BUBBLE_VISIBLE_KEY());

                // there is a new color set to apply in
                if (null != style)
                {
                    // Each key overrides only when present. Null strings and missing booleans keep
                    // the default value.
                    userElement._ticketStyle = style;

                    // Self users read the SELF_ keys and other users the plain keys. Bubble text
                    // color and visibility are shared by both.
                    if (user.isSelf())
                    {
                        String newColor = style.getString(MapConstants.STYLE_SELF_USER_ICON_COLOR_KEY());
                        if (null != newColor)
                        {
                            iconColor = newColor;
                        }

                        String newExpiredColor = style.getString(MapConstants.STYLE_SELF_EXPIRED_COLOR_KEY());
                        if (null != newExpiredColor)
                        {
                            iconColorExpired = newExpiredColor;
                        }
                    }
                    else
                    {
                        String newColor = style.getString(MapConstants.STYLE_USER_ICON_COLOR_KEY());
                        if (null != newColor)
                        {
                            iconColor = newColor;
                        }

                        String newExpiredColor = style.getString(MapConstants.STYLE_EXPIRED_COLOR_KEY());
                        if (null != newExpiredColor)
                        {
                            iconColorExpired = newExpiredColor;
                        }
                    }

                    String newColor = style.getString(MapConstants.STYLE_BUBBLE_TEXT_COLOR_KEY());
                    if (null != newColor)
                    {
                        bubbleTextColor = newColor;
                    }

                    // check if we have the ability to hide icon and bubble
                    if (style.hasKey(MapConstants.STYLE_USER_ICON_VISIBLE_KEY()))
                    {
                        isUserIconVisible = style.getBool(MapConstants.STYLE_USER_ICON_VISIBLE_KEY());
                    }

                    if (style.hasKey(MapConstants.STYLE_USER_BUBBLE_VISIBLE_KEY()))
                    {
                        isUserBubbleVisible = style.getBool(MapConstants.STYLE_USER_BUBBLE_VISIBLE_KEY());
                    }
                }


                // Values are stored before the drawables are rebuilt, because setUserStateDrawable
                // recolors from _iconColor and _iconColorExpired.
                userElement._isUserIconVisible = isUserIconVisible;
                userElement._isUserBubbleVisible = isUserBubbleVisible;
                userElement._iconColor = iconColor;
                userElement._iconColorExpired = iconColorExpired;
                userElement._bubbleTextColor = bubbleTextColor;

                // if we don't have any custom images applied, we should reapply the current color
                // to all of the images
                if (!userElement._hasCustomArrowDrawable)
                {
                    this.setUserStateDrawable(user, 1, null);
                }
                if (!userElement._hasCustomArrowDrawableExpired)
                {
                    this.setUserStateDrawable(user, 4, null);
                }
                if (!userElement._hasCustomDotDrawable)
                {
                    this.setUserStateDrawable(user, 2, null);
                }
                if (!userElement._hasCustomDotDrawableExpired)
                {
                    this.setUserStateDrawable(user, 5, null);
                }

                if (!userElement._hasCustomInflightDrawable)
                {
                    this.setUserStateDrawable(user, 3, null);
                }
                if (!userElement._hasCustomInflightDrawableExpired)
                {
                    this.setUserStateDrawable(user, 6, null);
                }

                userElement._userAnnotation.setProperty(13, userElement._bubbleTextColor);

                // Set visibility
                userElement._userAnnotation.setProperty(3, userElement._isUserIconVisible);
                userElement._userAnnotation.setProperty(11, userElement._isUserBubbleVisible);
            }
        }
    }


    /**
     * Sets a new user location to describe the new annotation to move the BrirotoMap image.
     *
     * @param user updated user
     */
    public void updateUserLocation(GUser user)
    {
        if (null != user)
        {
            UserElementHolder userElement = this.userElements.get(user);
            if (null != userElement)
            {
                // NaN marks an unknown bearing, and it is sent even when there is no location.
                float bearing = Float.NaN;
                if (null != user.getLocation())
                {
                    // A user without a location keeps its annotation, marked invalid rather than
                    // removed, so it reappears on the next fix.
                    userElement._userAnnotation.setValid(true);
                    userElement._userAnnotation.setPosition(user.getLocation());
                    bearing = user.getLocation().getBearing();
                }
                else
                {
                    userElement._userAnnotation.setValid(false);
                }

                userElement._userAnnotation.setProperty(1, bearing);
                userElement._userAnnotation.setProperty(10, getUserBubbleSubtitle(user));

                // The drawable is chosen after the position update so the choice of arrow or dot
                // follows the new fix.
                refreshUserDrawable(user);

                // Handle marker staleness
                if (null != user.getLocation())
                {
                    // Only a fix restarts the check. A missing location leaves any pending timer
                    // and the current dimming as they are.
                    scheduleStalenessTimer(user);
                }
            }
        }
    }


    /**
     * Picks one of six drawables. In-flight wins over bearing; otherwise an arrow is used when a
     * bearing is known, else a dot. Each has an expired variant used when the ticket is inactive.
     * Self users always count as active, and so does a user with no ticket.
     */
    private void refreshUserDrawable(GUser user)
    {
        UserElementHolder userElement = this.userElements.get(user);
        if (null != userElement)
        {
            // See if there is a specific travelmode associated
            float bearing = Float.NaN;
            GLocation location = user.getLocation();
            if (null != location)
            {
                // Only a bearing flagged by hasBearing selects the arrow.
                if (location.hasBearing())
                {
                    bearing = user.getLocation().getBearing();
                }
            }

            // 4 stands for the in-flight (airplane) travel mode
            int travelMode = 0;
            boolean active = true;
            if (user.isSelf())
            {
                // For the self user, in-flight comes from the handoff provider, not from a ticket.
                // handoffManager stays null until start() has hooked it up, and then self is never
                // in-flight.
                if (null != handoffManager)
                {
                    GHandoffProvider provider = handoffManager.getHandoffProvider();
                    if (null != provider
                            && provider.getProviderId().equals(HandoffConstants.GOGO_PROVIDER_ID()))
                    {
                        travelMode = 4;
                    }
                }
            }
            else
            {
                GTicket ticket = getCorrectTicketForUser(user);

                if (null != ticket)
                {
                    if (null != ticket.getTravelMode())
                    {
                        if (4 == ticket.getTravelMode().getMode())
                        {
                            travelMode = 4;
                        }
                    }

                    // isActive() of the chosen ticket decides between the live and expired
                    // drawables.
                    active = ticket.isActive();
                }

            }

            // Determine what drawable to use for the current state
            GDrawable newDrawable = userElement._currentDrawable;
            if (4 == travelMode)
            {
                if (active)
                {
                    newDrawable = userElement._inflightDrawable;
                }
                else
                {
                    newDrawable = userElement._inflightDrawableExpired;
                }
            }
            else if (Float.isNaN(bearing))
            {
                if (active)
                {
                    newDrawable = userElement._dotDrawable;
                }
                else
                {
                    newDrawable = userElement._dotDrawableExpired;
                }
            }
            else
            {
                if (active)
                {
                    newDrawable = userElement._arrowDrawable;
                }
                else
                {
                    newDrawable = userElement._arrowDrawableExpired;
                }
            }

            // If we have a new drawable, apply the changes
            if (newDrawable != userElement._currentDrawable)
            {
                // The drawables are compared by reference, so the annotation is touched only when
                // a different drawable object is chosen.
                userElement._currentDrawable = newDrawable;
                userElement._userAnnotation.setProperty(7, newDrawable);
            }
        }
    }

    /**
     * Updated the user's nickname.
     *
     * @param user updated user
     */
    public void updateUserNickname(GUser user)
    {
        if (null != user)
        {
            UserElementHolder userElement = this.userElements.get(user);
            if (null != userElement)
            {
                userElement._userAnnotation.setProperty(2, getUserBubbleTitle(user));
            }
        }
    }

    /**
     * Sets a new drawable for the user. Use this to
     * override the default icon for the user.
     *
     * @param user updated user
     * @param stateIdx state index to set drawable for
     */
    public void setUserStateDrawable(GUser user, int stateIdx, GDrawable drawable)
    {
        if (null != user)
        {
            UserElementHolder userElement = this.userElements.get(user);
            if (null != userElement)
            {
                // 1-3: active arrow, dot, in-flight; 4-6: the same for expired users
                switch (stateIdx)
                {
                    // A null drawable restores the stock image recolored with the user's current
                    // color and clears the custom flag, so later restyles recolor it again. A
                    // non-null drawable sets the flag, and styleUser then never recolors it. An
                    // unknown stateIdx changes nothing but still refreshes the icon.
                    case 1:
                        if (null == drawable)
                        {
                            userElement._arrowDrawable = this.mapProvider.recolorDrawable(this.defaultArrowDrawable, userElement._iconColor);
                            userElement._hasCustomArrowDrawable = false;
                        }
                        else
                        {
                            userElement._arrowDrawable = drawable;
                            userElement._hasCustomArrowDrawable = true;
                        }
                        break;
                    case 2:
                        if (null == drawable)
                        {
                            userElement._dotDrawable = this.mapProvider.recolorDrawable(this.defaultDotDrawable, userElement._iconColor);
                            userElement._hasCustomDotDrawable = false;
                        }
                        else
                        {
                            userElement._dotDrawable = drawable;
                            userElement._hasCustomDotDrawable = true;
                        }
                        break;
                    case 3:
                        if (null == drawable)
                        {
                            userElement._inflightDrawable = this.mapProvider.recolorDrawable(this.defaultInflightDrawable, userElement._iconColor);
                            userElement._hasCustomInflightDrawable = false;
                        }
                        else
                        {
                            userElement._inflightDrawable = drawable;
                            userElement._hasCustomInflightDrawable = true;
                        }
                        break;
                    case 4:
                        if (null == drawable)
                        {
                            userElement._arrowDrawableExpired = this.mapProvider.recolorDrawable(this.defaultArrowDrawable, userElement._iconColorExpired);
                            userElement._hasCustomArrowDrawableExpired = false;
                        }
                        else
                        {
                            userElement._arrowDrawableExpired = drawable;
                            userElement._hasCustomArrowDrawableExpired = true;
                        }
                        break;
                    case 5:
                        if (null == drawable)
                        {
                            userElement._dotDrawableExpired = this.mapProvider.recolorDrawable(this.defaultDotDrawable, userElement._iconColorExpired);
                            userElement._hasCustomDotDrawableExpired = false;
                        }
                        else
                        {
                            userElement._dotDrawableExpired = drawable;
                            userElement._hasCustomDotDrawableExpired = true;
                        }
                        break;
                    case 6:
                        if (null == drawable)
                        {
                            userElement._inflightDrawableExpired = this.mapProvider.recolorDrawable(this.defaultInflightDrawable, userElement._iconColorExpired);
                            userElement._hasCustomInflightDrawableExpired = false;
                        }
                        else
                        {
                            userElement._inflightDrawableExpired = drawable;
                            userElement._hasCustomInflightDrawableExpired = true;
                        }
                        break;
                }

                // Redraw the icon if necessary
                this.refreshUserDrawable(user);
            }
        }
    }

    /**
     * Sets a new image for the destination marker.
     *
     * @param user     user to set destination for
     * @param stateIdx state index to set drawable for
     * @param drawable drawable to use
     */
    public void setUserDestinationDrawable(GUser user, int stateIdx, GDrawable drawable)
    {
        if (null != user)
        {
            UserElementHolder userElement = this.userElements.get(user);
            if (null != userElement)
            {
                // Set the drawable on the status
                switch (stateIdx)
                {
                    // Only index 1 is stored. styleTicket reads it back, so tickets added later
                    // for this user also get it.
                    case 1:
                        userElement._ticketDestinationNormalDrawable = drawable;
                        break;
                }

                // Apply to any existing markers
                if (user.isSelf())
                {
                    // The self user can have several tickets, so every ticket in history gets the
                    // image; tickets not on this layer are skipped by setDestinationStateDrawable.
                    // briroto must be set.
                    GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();
                    int ndx = 0;
                    int len = tickets.length();
                    while (ndx < len)
                    {
                        GTicket ticket = tickets.at(ndx);
                        this.setDestinationStateDrawable(ticket, stateIdx, drawable);
                        ++ndx;
                    }
                }
                else
                {
                    // For other users, only the chosen ticket gets the image.
                    GTicket ticket = getCorrectTicketForUser(user);
                    if (null != ticket)
                    {
                        this.setDestinationStateDrawable(ticket, stateIdx, drawable);
                    }
                }
            }
        }
    }

    /**
     * Sets a new bubble drawable for the user and the destination of the user's ticket.
     *
     * @param user updated user
     */
    public void setUserBubbleDrawable(GUser user, GDrawable drawable)
    {
        if (null != user)
        {
            UserElementHolder userElement = this.userElements.get(user);
            if (null != userElement)
            {
                // Null means the stock bubble. The user's ticket destination gets the same bubble
                // so the two match.
                if (null == drawable)
                {
                    userElement._bubbleDrawable = this._defaultBubbleDrawable;
                    userElement._userAnnotation.setProperty(14, this._defaultBubbleDrawable);

                    this.setTicketBubbleDrawable(this.getCorrectTicketForUser(user), this._defaultBubbleDrawable);
                }
                else
                {
                    userElement._bubbleDrawable = drawable;
                    userElement._userAnnotation.setProperty(14, drawable);

                    this.setTicketBubbleDrawable(this.getCorrectTicketForUser(user), drawable);
                }
            }
        }
    }

    private void setTicketBubbleDrawable(GTicket ticket, GDrawable drawable)
    {
        // Redraw ticket for destination
        if (null != ticket)
        {
            TicketElementHolder ticketElement = this.ticketElements.get(ticket);
            if (null != ticketElement)
            {
                if (null == drawable)
                {
                    ticketElement._destinationAnnotation.setProperty(14, this._defaultBubbleDrawable);
                }
                else
                {
                    ticketElement._destinationAnnotation.setProperty(14, drawable);
                }
            }
        }
    }


    /**
     * Adds a particular ticket to be shown on Briroto Map.
     *
     * @param ticket ticket to show destination/path for
     */
    public void addTicketToMap(GTicket ticket)
    {
        this.addTicketToMap(ticket, null);
    }

    /**
     * Adds a particular ticket to be shown on Briroto Map.
     *
     * @param ticket    ticket to show destination/path for
     * @param style primitive of colors to apply to specifically to the ticket. Pass in null for static layers.
     */
    public void addTicketToMap(GTicket ticket, GPrimitive style)
    {
        // A ticket already on the map is ignored, along with its style.
        if ((null != ticket) && !this.ticketElements.containsKey(ticket))
        {
            // Create any elements needed
            TicketElementHolder ticketElement = new TicketElementHolder();

            GMapAnnotation destAnnotation = this.mapProvider.createAnnotation(3);
            if (null != this.configuration && this.configuration.hasKey(MapConstants.CONFIGURATION_TEXT_SIZE_KEY()))
            {
                destAnnotation.setProperty(12, this.configuration.getLong(MapConstants.CONFIGURATION_TEXT_SIZE_KEY()));
            }
            ticketElement._destinationAnnotation = destAnnotation;

            // Load up the existing path so that we can draw it
            GPathSegmentListBuilder trailBuilder = new PathSegmentListBuilder();
            // _pathColor is still null here, so these segments are created without a color and
            // with width 5.0. setTicketStyle below recolors and resizes them.
            if (null != ticket.getTrack())
            {
                this.addSegmentsToMap(trailBuilder.appendLocations(ticket.getTrack().getLocations()), 1, 5.0F, ticketElement._pathColor);
            }
            ticketElement._trailSegmentListBuilder = trailBuilder;

            // The route path goes on the map before any route exists; updateTicketRoute fills it.
            GMapPath routePath = this.mapProvider.createPath(2);
            ticketElement._routePath = routePath;
            this.mapProvider.addPath(routePath);

            // Add it to the tracking collections
            this.ticketElements.put(ticket, ticketElement);

            // Add any annotations/paths to the GMap layer
            this.mapProvider.addAnnotation(destAnnotation);

            // Add association for annotation->user
            GUser user = ticket.getUser();
            // Tickets without a user get no annotation-to-user entry, so getUserForAnnotation
            // returns null for their destination.
            if (null != user)
            {
                this.annotationUsers.put(destAnnotation, user);
            }

            // Style is applied before the destination, track and route updates because those read
            // the colors and visibility flags it stores. The active-state pass runs last for the
            // same reason.
            this.setTicketBubbleDrawable(ticket, null);
            this.setTicketStyle(ticket, style);
            this.updateTicketDestination(ticket);
            this.updateTicketTrack(ticket);
            this.updateTicketRoute(ticket);
            this.updateUserActiveState(ticket.getUser());
        }
    }

    /**
     * Removes a particular ticket that is shown on Briroto Map.
     *
     * @param ticket ticket to remove best guide from BrirotoMap
     */
    public void removeTicketFromMap(GTicket ticket)
    {
        if (null != ticket)
        {
            // Remove any elements needed
            TicketElementHolder ticketElement = this.ticketElements.get(ticket);

            if (null != ticketElement)
            {
                // Remove any annotations/paths from the GMap layer
                this.mapProvider.removeAnnotation(ticketElement._destinationAnnotation);

                if (this.annotationUsers.containsKey(ticketElement._destinationAnnotation))
                {
                    this.annotationUsers.remove(ticketElement._destinationAnnotation);
                }

                // Trail paths are found through segmentPaths, so this must run before the holder
                // and its segments are dropped.
                if (null != ticketElement._trailSegmentListBuilder)
                {
                    this.removeSegmentsFromMap(ticketElement._trailSegmentListBuilder.getSegments());
                }

                this.mapProvider.removePath(ticketElement._routePath);

                // Remove any elements that are still tracked
                this.ticketElements.remove(ticket);
            }
        }
    }

    /**
     * Applies style changes to ticket.
     *
     * @param ticket ticket to apply changes to
     * @param style primitive colors to apply to ticket
     */
    public void setTicketStyle(GTicket ticket, GPrimitive style)
    {
        // ticket must not be null here, unlike in styleTicket. styleTicket restores live
        // visibility and colors, and a ticket in state 64 then gets the ticketExpired look applied
        // on top, so it stays expired after a restyle.
        this.styleTicket(ticket, style);

        // Apply any changes if the ticket has expired.
        if (64 == ticket.getState())
        {
            ticketExpired(ticket);
        }
    }

    public void styleTicket(GTicket ticket, GPrimitive style)
    {
        if (null != ticket)
        {
            TicketElementHolder ticketElement = this.ticketElements.get(ticket);
            if (null != ticketElement)
            {
                // ticketElement should contain the user element as well
                UserElementHolder userElement = null;

                // If this ticket contains a user, use user colors. By default use the theme colors
                boolean isSelfUserTicket = false;
                // A ticket with no user, or whose user is not on this layer, is styled from the
                // defaults and the explicit style only.
                GUser ticketUser = ticket.getUser();
                if (null != ticketUser)
                {
                    isSelfUserTicket = ticketUser.isSelf();
                    userElement = this.userElements.get(ticketUser);
                }

                // Get/initialize the map colors
                GPrimitive mapColors = getDefaultStyle();

                String destinationColor = mapColors.getString(MapConstants.STYLE_DESTINATION_COLOR_KEY());
                String pathColor = mapColors.getString(MapConstants.STYLE_TRAIL_COLOR_KEY());
                String routeColor = mapColors.getString(MapConstants.STYLE_ROUTE_COLOR_KEY());
                String pathColorExpired = mapColors.getString(MapConstants.STYLE_EXPIRED_COLOR_KEY());
                String bubbleTextColor = mapColors.getString(MapConstants.STYLE_BUBBLE_TEXT_COLOR_KEY());
                // Width starts from the non-self default; the self branch below overrides it from
                // the SELF_ key.
                float lineWidth = (float) mapColors.getDouble(MapConstants.STYLE_TRAIL_WIDTH_KEY());

                if (isSelfUserTicket)
                {
                    destinationColor = mapColors.getString(MapConstants.STYLE_SELF_DESTINATION_COLOR_KEY());
                    pathColor = mapColors.getString(MapConstants.STYLE_SELF_TRAIL_COLOR_KEY());
                    routeColor = mapColors.getString(MapConstants.STYLE_SELF_ROUTE_COLOR_KEY());
                    pathColorExpired = mapColors.getString(MapConstants.STYLE_SELF_EXPIRED_COLOR_KEY());

                    lineWidth = (float) mapColors.getDouble(MapConstants.STYLE_SELF_TRAIL_WIDTH_KEY());
                }


                boolean isDestinationVisible = mapColors.getBool(MapConstants.STYLE_DESTINATION_VISIBLE_KEY());
                boolean isDestinationBubbleVisible = mapColors.getBool(MapConstants.STYLE_DESTINATION_BUBBLE_VISIBLE_KEY());
                boolean isTrailVisible = mapColors.getBool(MapConstants.STYLE_TRAIL_VISIBLE_KEY());
                boolean isRouteVisible = mapColors.getBool(MapConstants.STYLE_ROUTE_VISIBLE_KEY());

                // See if there is a style element set
                if (null == style && null != userElement)
                {
                    // A null style falls back to the style stored on the user by styleUser, so a
                    // ticket follows its user's colors.
                    style = userElement._ticketStyle;
                }

                if (null != style)
                {
                    if (isSelfUserTicket)
                    {
                        String newColor = style.getString(MapConstants.STYLE_SELF_DESTINATION_COLOR_KEY());
                        if (null != newColor)
                        {
                            destinationColor = newColor;
                        }

                        newColor = style.getString(MapConstants.STYLE_SELF_EXPIRED_COLOR_KEY());
                        if (null != newColor)
                        {
                            pathColorExpired = newColor;
                        }

                        newColor = style.getString(MapConstants.STYLE_SELF_TRAIL_COLOR_KEY());
                        if (null != newColor)
                        {
                            pathColor = newColor;
                        }

                        newColor = style.getString(MapConstants.STYLE_SELF_ROUTE_COLOR_KEY());
                        if (null != newColor)
                        {
                            routeColor = newColor;
                        }

                        if (style.hasKey(MapConstants.STYLE_SELF_TRAIL_WIDTH_KEY()))
                        {
                            lineWidth = (float) style.getDouble(MapConstants.STYLE_SELF_TRAIL_WIDTH_KEY());
                        }
                    }
                    else
                    {
                        String newColor = style.getString(MapConstants.STYLE_DESTINATION_COLOR_KEY());
                        if (null != newColor)
                        {
                            destinationColor = newColor;
                        }

                        newColor = style.getString(MapConstants.STYLE_EXPIRED_COLOR_KEY());
                        if (null != newColor)
                        {
                            pathColorExpired = newColor;
                        }

                        newColor = style.getString(MapConstants.STYLE_TRAIL_COLOR_KEY());
                        if (null != newColor)
                        {
                            pathColor = newColor;
                        }

                        newColor = style.getString(MapConstants.STYLE_ROUTE_COLOR_KEY());
                        if (null != newColor)
                        {
                            routeColor = newColor;
                        }

                        if (style.hasKey(MapConstants.STYLE_TRAIL_WIDTH_KEY()))
                        {
                            lineWidth = (float) style.getDouble(MapConstants.STYLE_TRAIL_WIDTH_KEY());
                        }
                    }

                    String newColor = style.getString(MapConstants.STYLE_BUBBLE_TEXT_COLOR_KEY());
                    if (null != newColor)
                    {
                        bubbleTextColor = newColor;
                    }

                    // check if we have the ability to hide icon and bubble
                    if (style.hasKey(MapConstants.STYLE_DESTINATION_VISIBLE_KEY()))
                    {
                        isDestinationVisible = style.getBool(MapConstants.STYLE_DESTINATION_VISIBLE_KEY());
                    }

                    if (style.hasKey(MapConstants.STYLE_DESTINATION_BUBBLE_VISIBLE_KEY()))
                    {
                        isDestinationBubbleVisible = style.getBool(MapConstants.STYLE_DESTINATION_BUBBLE_VISIBLE_KEY());
                    }

                    if (style.hasKey(MapConstants.STYLE_TRAIL_VISIBLE_KEY()))
                    {
                        isTrailVisible = style.getBool(MapConstants.STYLE_TRAIL_VISIBLE_KEY());
                    }

                    if (style.hasKey(MapConstants.STYLE_ROUTE_VISIBLE_KEY()))
                    {
                        isRouteVisible = style.getBool(MapConstants.STYLE_ROUTE_VISIBLE_KEY());
                    }
                }

                ticketElement._destinationColor = destinationColor;
                ticketElement._pathColor = pathColor;
                ticketElement._pathColorExpired = pathColorExpired;
                ticketElement._routeColor = routeColor;
                ticketElement._trailWidth = lineWidth;
                ticketElement._isDestinationVisible = isDestinationVisible;
                ticketElement._isDestinationBubbleVisible = isDestinationBubbleVisible;
                ticketElement._isTrailVisible = isTrailVisible;
                ticketElement._isRouteVisible = isRouteVisible;

                // Visibility is pushed to every existing trail segment, the route and the
                // destination right away. Segments added later get it again in updateTicketTrack.
                this.setVisibilityForSegments(ticketElement._isTrailVisible, ticketElement._trailSegmentListBuilder.getSegments());
                ticketElement._routePath.setProperty(3, ticketElement._isRouteVisible);

                ticketElement._destinationAnnotation.setProperty(3, ticketElement._isDestinationVisible);
                ticketElement._destinationAnnotation.setProperty(11, ticketElement._isDestinationBubbleVisible);
                ticketElement._destinationAnnotation.setProperty(13, bubbleTextColor);

                // if there was a custom image set for the destination, we should set it here so that the color is correct
                if (null != userElement && null != userElement._ticketDestinationNormalDrawable)
                {
                    ticketElement._destinationMarkerImage = userElement._ticketDestinationNormalDrawable;
                    ticketElement._hasCustomDestinationDrawable = true;
                }

                // Redraw the destination marker for this ticket
                this.setDestinationStateDrawable(ticket, 1, ticketElement._hasCustomDestinationDrawable ? ticketElement._destinationMarkerImage : null);

                // Colors and widths are reapplied to all segments, including those added without a
                // color by addTicketToMap.
                this.recolorSegments(ticketElement._trailSegmentListBuilder.getSegments(), ticketElement._pathColor);
                this.setWidthOfSegments(ticketElement._trailSegmentListBuilder.getSegments(), ticketElement._trailWidth);

                ticketElement._routePath.setProperty(8, ticketElement._routeColor);
            }
        }
    }

    /**
     * Sets the destination image of all destinations and best guides for users.
     *
     * @param ticket ticket to set destination for
     * @param stateIdx state index to set drawable for
     * @param drawable drawable to use
     */
    public void setDestinationStateDrawable(GTicket ticket, int stateIdx, GDrawable drawable)
    {

        if (null != ticket)
        {
            TicketElementHolder ticketElement = this.ticketElements.get(ticket);
            if (null != ticketElement)
            {
                switch (stateIdx)
                {
                    // A null drawable gives the stock destination image recolored with
                    // _destinationColor. Any non-null image is stored as is and marked custom.
                    // An unknown stateIdx stores nothing but still refreshes the marker.
                    case 1:
                        if (null == drawable)
                        {
                            ticketElement._destinationMarkerImage = this.mapProvider.recolorDrawable(this.defaultDestinationDrawable, ticketElement._destinationColor);
                            ticketElement._hasCustomDestinationDrawable = false;
                        }
                        else
                        {
                            ticketElement._destinationMarkerImage = drawable;
                            ticketElement._hasCustomDestinationDrawable = true;
                        }
                        break;
                }

                this.updateDestinationMarker(ticket);
            }
        }
    }

    /**
     * Updates best guide image on Briroto Map.
     *
     * @param ticket ticket to set destination for
     */
    protected void updateDestinationMarker(GTicket ticket)
    {
        if (null != ticket)
        {
            TicketElementHolder ticketElement = this.ticketElements.get(ticket);
            if (null != ticketElement)
            {
                ticketElement._destinationAnnotation.setProperty(7, ticketElement._destinationMarkerImage);
            }
        }
    }

    /**
     * Called when the ticket expires. Takes any destination/best guides off of
     * Briroto Map and notes that the line being draw is expired.
     *
     * @param ticket ticket to set as expired
     */
    public void ticketExpired(GTicket ticket)
    {
        if (null != ticket)
        {
            // The user's icon is refreshed first. It picks its live or expired drawable from the
            // ticket that getCorrectTicketForUser returns.
            this.refreshUserDrawable(ticket.getUser());

            TicketElementHolder ticketElement = this.ticketElements.get(ticket);
            if (null != ticketElement)
            {
                // Set the destination to no longer show destinations, especially importent for self/best guide
                ticketElement._isDestinationBubbleVisible = false;
                ticketElement._isDestinationVisible = false;
                ticketElement._destinationAnnotation.setProperty(3, ticketElement._isDestinationVisible);
                ticketElement._destinationAnnotation.setProperty(11, ticketElement._isDestinationBubbleVisible);

                // Update the path color to show that it is no longer alive
                ticketElement._pathColor = ticketElement._pathColorExpired;
                if (null != ticketElement._trailSegmentListBuilder)
                {
                    GList<GPathSegment> trailSegments = ticketElement._trailSegmentListBuilder.getSegments();
                    Enumeration<GPathSegment> enumeration = trailSegments.elements();
                    while (enumeration.hasMoreElements())
                    {
                        GPathSegment segment = enumeration.nextElement();
                        // Every trail segment is expected to have a path in segmentPaths here.
                        GMapPath path = this.segmentPaths.get(segment);
                        path.setProperty(8, ticketElement._pathColor);
                    }
                }

                // The route leaves the map, but _routePath stays in the holder, so a later restyle
                // still sets its color and visibility.
                this.mapProvider.removePath(ticketElement._routePath);
            }
        }
    }

    /**
     * Updates the ticket's line
     *
     * @param ticket ticket to update track for
     */
    public void updateTicketTrack(GTicket ticket)
    {
        if (null != ticket)
        {
            TicketElementHolder ticketElement = this.ticketElements.get(ticket);
            if (null != ticketElement)
            {
                GTrack track = ticket.getTrack();
                if (null != track)
                {
                    GPathSegmentListBuilder trailBuilder = ticketElement._trailSegmentListBuilder;
                    // A null result means no delta is available. In that case the whole trail is
                    // removed from the map and rebuilt from getLocations().
                    GList<GLocation> newLocations = track.getNewLocations();
                    GList<GPathSegment> segs = null;

                    // Get any location deltas for the GTicket
                    if (null != newLocations)
                    {
                        // Append any proformed deltas
                        segs = trailBuilder.appendLocations(newLocations);
                    }
                    else
                    {
                        // Remove and replace any already built ones
                        this.removeSegmentsFromMap(trailBuilder.getSegments());
                        trailBuilder.removeAllLocations();
                        segs = trailBuilder.appendLocations(track.getLocations());
                    }

                    // Add our new segments to the layer path
                    if (null != ticketElement._pathColor && null != segs)
                    {
                        // New segments get the ticket color once the ticket has been styled.
                        // Before that, _pathColor is null and they keep the path default.
                        this.addSegmentsToMap(segs, 1, ticketElement._trailWidth, ticketElement._pathColor);
                    }
                    else
                    {
                        this.addSegmentsToMap(segs, 1, ticketElement._trailWidth);
                    }

                    GTicketPrivate ticketPrivate = (GTicketPrivate) ticket;

                    // Cull segments beyond the configured track trim length
                    GList<GPathSegment> culledSegs = trailBuilder.cullSegments(this.briroto.getConfig().getTrackTrimLength());
                    this.removeSegmentsFromMap(culledSegs);
                    // addSegmentsToMap sets no visibility, so visibility is reapplied to the whole
                    // trail after every update.
                    this.setVisibilityForSegments(ticketElement._isTrailVisible, ticketElement._trailSegmentListBuilder.getSegments());
                }
            }
        }
    }

    /**
     * Updates the ticket's route
     *
     * @param ticket ticket to update route for
     */
    public void updateTicketRoute(GTicket ticket)
    {
        if (null != ticket)
        {
            TicketElementHolder ticketElement = this.ticketElements.get(ticket);
            if (null != ticketElement)
            {
                GTrack route = ticket.getRoute();
                ticketElement._routePath.setTrack(route);
            }
        }
    }

    /**
     * Updates the ticket's destination
     *
     * @param ticket ticket to update destination for
     */
    public void updateTicketDestination(GTicket ticket)
    {
        if (null != ticket)
        {
            TicketElementHolder ticketElement = this.ticketElements.get(ticket);
            if (null != ticketElement)
            {
                // An expired ticket (state 64) keeps its destination position and name, but its
                // icon and bubble stay hidden, matching ticketExpired.
                if (null != ticket.getDestination())
                {
                    ticketElement._destinationAnnotation.setPosition(ticket.getDestination());
                    ticketElement._destinationAnnotation.setValid(true);
                    ticketElement._destinationAnnotation.setProperty(2, ticket.getDestination().getName());

                    // Make sure icons/bubbles don't show up for expired tickets
                    if (64 == ticket.getState())
                    {
                        ticketElement._destinationAnnotation.setProperty(3, false);
                        ticketElement._destinationAnnotation.setProperty(11, false);
                    }
                    else
                    {
                        ticketElement._destinationAnnotation.setProperty(3, ticketElement._isDestinationVisible);
                        ticketElement._destinationAnnotation.setProperty(11, ticketElement._isDestinationBubbleVisible);
                    }
                }
                else
                {
                    // Without a destination the annotation is marked invalid rather than removed.
                    ticketElement._destinationAnnotation.setValid(false);
                }
            }

            // The listener is told even when the ticket is not on this layer.
            if (null != this.layerListener)
            {
                this.layerListener.activeRegionChanged();
            }
        }
    }

    /**
     * The default style used for users, tickets and their paths.
     *
     * @return primitive holding the default style
     */
    public GPrimitive getDefaultStyle()
    {
        return this.defaultStyle;
    }

    /**
     * Return the bubble title for a user.
     *
     * @param user user passed in to set the title for
     * @return the user bubble title for an user annotation
     */
    public String getUserBubbleTitle(GUser user)
    {
        return getUserNickname(user);
    }

    /**
     * Return the bubble subtitle for a user.
     *
     * @param user user passed in to set the subtitle for
     * @return the user bubble subtitle for an user annotation
     */
    public String getUserBubbleSubtitle(GUser user)
    {
        String userBubbleSubtitle = Helpers.staticString("");
        if (null != user)
        {
            // The self user's speed is only shown when speed sharing is enabled.
            if (!user.isSelf() || this.briroto.getConfig().isSharingSpeed())
            {
                // Speed needs both a location and a configuration; without a unit key nothing is
                // shown.
                if (null != user.getLocation() && null != this.configuration)
                {
                    double speed = user.getLocation().getSpeed();
                    if (!Double.isNaN(speed))
                    {
                        String speedUnit = this.configuration.getString(MapConstants.CONFIGURATION_SPEED_KEY());
                        if (null != speedUnit)
                        {
                            StringBuilder sb = new StringBuilder();
                            if (speedUnit.equals(MapConstants.CONFIGURATION_SPEED_KPH()))
                            {
                                // Speed is taken as metres per second: 10 gives 36 kph, and 22 mph
                                // at 2.23694 per m/s.
                                sb.append(Helpers.toString(speed * 3.6, 0));
                                // The unit is appended only when the number produced text.
                                if (sb.length() > 0)
                                {
                                    sb.append(" kph");
                                }
                            }
                            else if (speedUnit.equals(MapConstants.CONFIGURATION_SPEED_MPH()))
                            {
                                sb.append(Helpers.toString(speed * 2.23694, 0));
                                if (sb.length() > 0)
                                {
                                    sb.append(" mph");
                                }
                            }
                            else if (speedUnit.equals(MapConstants.CONFIGURATION_SPEED_HIDDEN()))
                            {
                                // Don't show the speed.
                            }

                            // A hidden or unrecognised unit leaves the builder empty, so the
                            // subtitle becomes empty text.
                            userBubbleSubtitle = sb.toString();
                        }
                    }
                }
            }
        }

        return userBubbleSubtitle;
    }

    /**
     * Return the bubble title for destination, which is the destination name.
     *
     * @param ticket ticket passed in to set the title for
     * @return the destination name to use
     */
    public String getDestinationBubbleTitle(GTicket ticket)
    {
        String destBubbleTitle = Helpers.staticString("");
        if (null != ticket && null != ticket.getDestination())
        {
            destBubbleTitle = ticket.getDestination().getName();
        }
        return destBubbleTitle;
    }

    /**
     * Sets a new path with GPathSegments and a specified color.
     *
     * @param segments  segment list you want to add to a Briroto map as a line
     * @param drawStyle draw style to use for the path
     * @param lineWidth width of the line
     */
    public void addSegmentsToMap(GList<GPathSegment> segments, int drawStyle, float lineWidth)
    {
        this.addSegmentsToMap(segments, drawStyle, lineWidth, null);
    }


    /**
     * Sets a new path with GPathSegments and a specified color.
     *
     * @param segments  segment list you want to add to a Briroto map as a line
     * @param drawStyle draw style to use for the path
     * @param lineWidth width of the line
     * @param color     color of the line or null to keep the path's default color
     */
    public void addSegmentsToMap(GList<GPathSegment> segments, int drawStyle, float lineWidth, String color)
    {
        // Creates one provider path per segment and indexes it by segment in segmentPaths, so the
        // recolor, width and visibility helpers can find it. segments must not be null.
        Enumeration<GPathSegment> enumeration = segments.elements();
        while (enumeration.hasMoreElements())
        {
            GPathSegment segment = enumeration.nextElement();
            GMapPath path = this.mapProvider.createPath(drawStyle);
            path.setSegment(segment);

            // A null color keeps the provider's default, while the width is always set.
            if (null != color)
            {
                path.setProperty(8, color);
            }
            path.setProperty(15, lineWidth);

            this.segmentPaths.put(segment, path);
            this.mapProvider.addPath(path);
        }
    }

    /**
     * Removes the GPathSegment in the list from the BrirotoMap.
     *
     * @param segments Segments to remove from the track line
     */
    public void removeSegmentsFromMap(GList<GPathSegment> segments)
    {
        Enumeration<GPathSegment> enumeration = segments.elements();
        while (enumeration.hasMoreElements())
        {
            GPathSegment segment = enumeration.nextElement();
            GMapPath path = this.segmentPaths.get(segment);
            this.mapProvider.removePath(path);
            this.segmentPaths.remove(segment);
        }
    }

    /**
     * Shows or hides the paths of the given segments.
     *
     * @param visible  true to show the segments, false to hide them
     * @param segments Segments to change visibility on
     */
    public void setVisibilityForSegments(boolean visible, GList<GPathSegment> segments)
    {
        Enumeration<GPathSegment> enumeration = segments.elements();
        while (enumeration.hasMoreElements())
        {
            GPathSegment segment = enumeration.nextElement();
            GMapPath gmsPath = this.segmentPaths.get(segment);
            // Segments without a path are skipped.
            if (null != gmsPath)
            {
                gmsPath.setProperty(3, visible);
            }
        }
    }

    /**
     * Recolors segments with a new color for each one.
     *
     * @param segments Segments to recolor
     * @param lineColor        Path line color
     */
    public void recolorSegments(GList<GPathSegment> segments, String lineColor)
    {
        Enumeration<GPathSegment> enumeration = segments.elements();
        while (enumeration.hasMoreElements())
        {
            GPathSegment segment = enumeration.nextElement();
            GMapPath gmsPath = this.segmentPaths.get(segment);
            if (null != gmsPath)
            {
                gmsPath.setProperty(8, lineColor);
            }
        }
    }

    /**
     * Sets new line widths for each segment.
     *
     * @param segments Segments to change line width on
     * @param width    New width of the line
     */
    public void setWidthOfSegments(GList<GPathSegment> segments, float width)
    {
        Enumeration<GPathSegment> enumeration = segments.elements();
        while (enumeration.hasMoreElements())
        {
            GPathSegment segment = enumeration.nextElement();
            GMapPath gmsPath = this.segmentPaths.get(segment);
            if (null != gmsPath)
            {
                gmsPath.setProperty(15, width);
            }
        }
    }


    /**
     * Centers the BrirotoMap on a user.
     *
     * @param user user to center on
     */
    public void centerOnUser(GUser user)
    {
        this.centerOnUser(user, false);
    }


    /**
     * Centers the BrirotoMap on a user. With deep zoom set, the camera span is chosen so that
     * the destination of the user's ticket stays in view.
     *
     * @param user     user to center on
     * @param deepZoom usually works in conjunction with driving directions where we want to see more detail
     */
    public void centerOnUser(GUser user, boolean deepZoom)
    {
        if (null != user)
        {
            if (null != user.getLocation())
            {
                GTicket bestGuide = this.getCorrectTicketForUser(user);
                // Deep zoom needs the chosen ticket to have a destination; otherwise this falls
                // back to a plain center.
                if (deepZoom && null != bestGuide && null != bestGuide.getDestination())
                {
                    // Center on the user with a span reaching the destination
                    GLatLng destination = bestGuide.getDestination();
                    double latDelta = destination.getLatitude() - user.getLocation().getLatitude();
                    double lonDelta = destination.getLongitude() - user.getLocation().getLongitude();
                    double latSpan = Math.abs(latDelta);
                    double lonSpan = Math.abs(lonDelta);
                    // Spans are doubled because the user sits at the center. A user at latitude
                    // 47.0 with a destination at 47.1 gives latSpan 0.1 and a camera span of 0.2,
                    // which puts the destination on the edge.
                    this.mapProvider.setCameraCenter(user.getLocation(), latSpan * 2.0, lonSpan * 2.0);
                }
                else
                {
                    // Simple center
                    this.mapProvider.setCameraCenter(user.getLocation());
                }
            }
        }
    }

    /**
     * Takes in a set of lat/lngs and returns a region that covers them all.
     *
     * @param locations of points you want the region to encapsulate
     * @return Map region around all the points
     */
    public GMapRegion followRegionForLatLngs(GVector<GLatLng> locations)
    {
        // The start values lie outside the valid ranges (91, 181, -91, -181), so the first point
        // replaces them. Despite their names, tl holds the minimums and br the maximums: points
        // (10, 20) and (12, 18) give (10, 18, 12, 20). An empty list returns null.
        double tlLat = 90.0 + 1.0;
        double tlLng = 180.0 + 1.0;
        double brLat = -90.0 - 1.0;
        double brLng = -180.0 - 1.0;

        boolean valid = false;
        int ndx = 0;
        int len = locations.length();
        while (ndx < len)
        {
            GLatLng latLng = locations.at(ndx);
            tlLat = Math.min(tlLat, latLng.getLatitude());
            tlLng = Math.min(tlLng, latLng.getLongitude());

            brLat = Math.max(brLat, latLng.getLatitude());
            brLng = Math.max(brLng, latLng.getLongitude());

            valid = true;
            ++ndx;
        }

        return valid ? new MapRegion(tlLat, tlLng, brLat, brLng) : null;
    }


    /**
     * Returns a region that surrounds all the given users and the destinations they have as best guides.
     *
     * @param users list of users to center on
     * @return the region around the set of users you pass in
     */
    public GMapRegion mapRegionForUsers(GArray<GUser> users, boolean includeBestGuides)
    {
        // Unions the per-user regions, treating getBottomLeft as the minimum corner and
        // getTopRight as the maximum. Users without a location add nothing; if no user has one,
        // null is returned.
        double minLat = 90.0 + 1.0;
        double minLon = 180.0 + 1.0;
        double maxLat = -90.0 - 1.0;
        double maxLon = -180.0 - 1.0;

        boolean valid = false;
        int ndx = 0;
        int len = users.length();
        while (ndx < len)
        {
            GUser user = users.at(ndx);
            GMapRegion region = this.mapRegionForUser(user, includeBestGuides, false);
            if (null != region)
            {
                valid = true;
                if (region.getBottomLeft().getLatitude() < minLat)
                {
                    minLat = region.getBottomLeft().getLatitude();
                }
                if (region.getBottomLeft().getLongitude() < minLon)
                {
                    minLon = region.getBottomLeft().getLongitude();
                }
                if (region.getTopRight().getLatitude() > maxLat)
                {
                    maxLat = region.getTopRight().getLatitude();
                }
                if (region.getTopRight().getLongitude() > maxLon)
                {
                    maxLon = region.getTopRight().getLongitude();
                }
            }
            ++ndx;
        }

        return valid ? new MapRegion(minLat, minLon, maxLat, maxLon) : null;
    }


    /**
     * Builds one of two shapes. With centerRegion, the user is the exact center and the box
     * reaches out by the largest destination offset on each axis. Without it, the box just
     * encloses the user and its destinations. Only active tickets count. Returns null when the
     * user or its location is null.
     */
    public GMapRegion mapRegionForUser(GUser user, boolean includeBestGuide, boolean centerRegion)
    {
        GMapRegion mapRegion = null;

        // Figure out if the user has a region we would want him in
        if (null != user)
        {
            if (null != user.getLocation())
            {
                GLatLng location = user.getLocation();
                if (centerRegion)
                {
                    double latDelta = 0.0;
                    double lonDelta = 0.0;
                    if (includeBestGuide)
                    {
                        if (user.isSelf())
                        {
                            GArray<GTicket> tickets = this.briroto.getHistoryManager().getTickets();

                            int ndx = 0;
                            int len = tickets.length();
                            while (ndx < len)
                            {
                                GTicket ticket = tickets.at(ndx);
                                if (ticket.isActive())
                                {
                                    GLatLng destination = ticket.getDestination();
                                    if (null != destination)
                                    {
                                        double latSpan = Math.abs(destination.getLatitude() - location.getLatitude());
                                        double lonSpan = Math.abs(destination.getLongitude() - location.getLongitude());

                                        // For the self user the largest offset over all active
                                        // tickets wins: destinations 0.1 and 0.3 degrees north
                                        // give latDelta 0.3.
                                        latDelta = (latSpan > latDelta) ? latSpan : latDelta;
                                        lonDelta = (lonSpan > lonDelta) ? lonSpan : lonDelta;
                                    }
                                }
                                ++ndx;
                            }
                        }
                        else
                        {
                            GTicket ticket = this.getCorrectTicketForUser(user);
                            if (null != ticket && ticket.isActive())
                            {
                                GPlace destination = ticket.getDestination();
                                if (null != destination)
                                {
                                    double latSpan = Math.abs(destination.getLatitude() - location.getLatitude());
                                    double lonSpan = Math.abs(destination.getLongitude() - location.getLongitude());

                                    // A single ticket: a zero offset on one axis leaves that axis
                                    // at 0.0.
                                    latDelta = (latSpan > 0.0) ? latSpan : latDelta;
                                    lonDelta = (lonSpan > 0.0) ? lonSpan : lonDelta;
                                }
                            }
                        }
                    }

                    if (0.0 == latDelta && 0.0 == lonDelta)
                    {
                        // With no usable destination, the region has zero size at the user's
                        // location.
                        mapRegion = new MapRegion(location.getLatitude(), location.getLongitude(), location.getLatitude(), location.getLongitude());
                    }
                    else
                    {
                        // The box is symmetric around the user: latitude 47.0 with latDelta 0.3
                        // gives 46.7 to 47.3.
                        double tlLat = location.getLatitude() - latDelta;
                        double tlLon = location.getLongitude() - lonDelta;

                        double brLat = location.getLatitude() + latDelta;
                        double brLon = location.getLongitude() + lonDelta;

                        mapRegion = new MapRegion(tlLat, tlLon, brLat, brLon);
                    }
                }
                else
                {
                    GVector<GLatLng> regionPoints = new GVector<GLatLng>();

                    // Assume the user will be at the center of a region
                    regionPoints.addElement(location);

                    // If we have additional points to look at
                    if (includeBestGuide)
                    {
                        if (user.isSelf())
                        {
                            GArray<GTicket> tickets = this.briroto.getHistoryManager().getTickets();
                            int ndx = 0;
                            int len = tickets.length();
                            while (ndx < len)
                            {
                                GTicket ticket = tickets.at(ndx);
                                if (ticket.isActive())
                                {
                                    GPlace place = ticket.getDestination();
                                    if (null != place)
                                    {
                                        regionPoints.addElement(place);
                                    }
                                }
                                ++ndx;
                            }
                        }
                        else
                        {
                            GTicket ticket = this.getCorrectTicketForUser(user);
                            if (null != ticket && ticket.isActive())
                            {
                                GPlace place = ticket.getDestination();
                                if (null != place)
                                {
                                    regionPoints.addElement(place);
                                }
                            }
                        }
                    }

                    // Determine the region that encappsulate the points
                    mapRegion = this.followRegionForLatLngs(regionPoints);
                }
            }
        }

        return mapRegion;
    }

    /**
     * Checks the staleness of the user's location. While the location is fresh the annotation is
     * restored and a timer is scheduled to check again once it may have become stale; otherwise
     * the annotation is dimmed.
     *
     * @param user user to check staleness on
     */
    private void scheduleStalenessTimer(GUser user)
    {
        // Mode 1 means no staleness handling
        if (1 != stalenessCheckMode)
        {
            boolean newLocation = false;
            long timidnt = stalenessDelay;
            // A user with no location, or whose location carries no time, counts as stale at once.
            // It is dimmed, and no timer is posted for it.
            if (null != user
                    && null != user.getLocation()
                    && user.getLocation().hasTime())
            {
                // Age of the last fix. With the 120000 delay, a fix 30000 old gives timidnt =
                // 120000 - 30000 + 1000 = 91000. The timer therefore fires 1000 after the fix
                // crosses the delay. That recheck then sees an age at or past the delay and dims
                // the user instead of posting another timer.
                long locationAge = Concurrent.getTime() - user.getLocation().getTime();
                if (locationAge < stalenessDelay)
                {
                    newLocation = true;
                    timidnt = stalenessDelay - locationAge + 1000L;
                }
            }

            // Only the fresh branch posts a timer. Once a user is dimmed, no further check runs
            // until updateUserLocation or a staleness mode change calls this again.
            if (newLocation)
            {
                // Reset any adjustments for staleness
                this.restoreUserAnnotation(user);

                UserElementHolder userElement = this.userElements.get(user);
                if (null != userElement)
                {
                    // One timer object per user is reused. An existing one is cancelled before it
                    // is posted again, so at most one check is pending for each user.
                    if (null == userElement._stalenessTimer)
                    {
                        userElement._stalenessTimer = new UserStalenessTimer(Helpers.wrapThis(this), user);
                    }
                    else
                    {
                        this._handler.cancel(userElement._stalenessTimer);
                    }

                    this._handler.postDelayed(userElement._stalenessTimer, timidnt);
                }
            }
            else
            {
                // Update markers based on mode
                this.dimUserAnnotation(user);
            }
        }
    }


    /**
     * Posted on _handler for a single user. run() re-enters scheduleStalenessTimer, which either
     * posts this same object again (location still fresh) or dims the annotation and ends the
     * chain. It holds the layer, so stop() and removeUserFromMap cancel it before dropping the
     * holder.
     */
    private static class UserStalenessTimer implements Runnable
    {
        private MapLayerCommon layer;
        private GUser user;

        public UserStalenessTimer(MapLayerCommon layer, GUser user)
        {
            this.layer = layer;
            this.user = user;
        }

        @Override
        public void run()
        {
            layer.refreshStaleness(this.user);
        }
    }

    /**
     * When the user's location is stale, fades out the user's icon if the
     * staleness mode asks for it.
     *
     * @param user user to check staleness on
     */
    private void dimUserAnnotation(GUser user)
    {
        // Only mode 2 changes the annotation, setting it to 0.5. Any other mode besides 1 still
        // runs timers but leaves the look unchanged.
        if (null != user)
        {
            UserElementHolder userElement = this.userElements.get(user);
            if (null != userElement)
            {
                // Update markers based on mode
                switch (this.stalenessCheckMode)
                {
                    case 2:
                        userElement._userAnnotation.setProperty(9, 0.5f);
                        break;
                }
            }
        }
    }

    private void restoreUserAnnotation(GUser user)
    {
        // Counterpart of dimUserAnnotation: mode 2 sets the value back to 1.0. It runs before
        // every fresh-timer post, so it is called often and only sets a fixed value.
        if (null != user)
        {
            UserElementHolder userElement = this.userElements.get(user);
            if (null != userElement)
            {
                // Update markers based on mode
                switch (this.stalenessCheckMode)
                {
                    case 2:
                        userElement._userAnnotation.setProperty(9, 1.0f);
                        break;
                }
            }
        }
    }

    public void updateUserActiveState(GUser user)
    {
        // With adjusting on, only users other than activeUser are changed, and the active user
        // keeps whatever setActiveUser gave it. With it off, every user is shown as active.
        if (this._userActiveStateAdjustsStyle)
        {
            // inactive user not currently our animation target
            if (user != this.activeUser)
            {
                setUserStateNonActive(user);
            }
        }
        else
        {
            // treat everyone there equally
            setUserStateActive(user);
        }
    }

    public void setUserStateActive(GUser user)
    {
        // Self and other users are handled the same way: everything returns to its stored
        // visibility flags.
        if (null != user)
        {
            if (user.isSelf())
            {
                UserElementHolder userElement = this.userElements.get(user);
                if (null != userElement)
                {
                    userElement._userAnnotation.setProperty(11, userElement._isUserBubbleVisible);
                }

                GTicket ticket = this.getCorrectTicketForUser(user);
                if (null != ticket)
                {
                    TicketElementHolder ticketElement = this.ticketElements.get(ticket);
                    if (null != ticketElement)
                    {
                        ticketElement._destinationAnnotation.setProperty(11, ticketElement._isDestinationBubbleVisible);
                        this.setVisibilityForSegments(ticketElement._isTrailVisible, ticketElement._trailSegmentListBuilder.getSegments());
                        ticketElement._routePath.setProperty(3, ticketElement._isRouteVisible);
                    }
                }

            }
            else
            {
                UserElementHolder userElement = this.userElements.get(user);
                if (null != userElement)
                {
                    userElement._userAnnotation.setProperty(11, userElement._isUserBubbleVisible);
                }

                GTicket ticket = this.getCorrectTicketForUser(user);
                if (null != ticket)
                {
                    TicketElementHolder ticketElement = this.ticketElements.get(ticket);
                    if (null != ticketElement)
                    {
                        ticketElement._destinationAnnotation.setProperty(11, ticketElement._isDestinationBubbleVisible);
                        this.setVisibilityForSegments(ticketElement._isTrailVisible, ticketElement._trailSegmentListBuilder.getSegments());
                        ticketElement._routePath.setProperty(3, ticketElement._isRouteVisible);
                    }
                }
            }
        }
    }

    public void setUserStateNonActive(GUser user)
    {
        if (null != user)
        {
            // The self user is never hidden here and keeps its stored visibility. Other users lose
            // their bubble, destination bubble, trail and route, while their icon and destination
            // icon stay.
            if (user.isSelf())
            {
                UserElementHolder userElement = this.userElements.get(user);
                if (null != userElement)
                {
                    userElement._userAnnotation.setProperty(11, userElement._isUserBubbleVisible);
                }

                GTicket ticket = this.getCorrectTicketForUser(user);
                if (null != ticket)
                {
                    TicketElementHolder ticketElement = this.ticketElements.get(ticket);
                    if (null != ticketElement)
                    {
                        ticketElement._destinationAnnotation.setProperty(11, ticketElement._isDestinationBubbleVisible);
                        this.setVisibilityForSegments(ticketElement._isTrailVisible, ticketElement._trailSegmentListBuilder.getSegments());
                        ticketElement._routePath.setProperty(3, ticketElement._isRouteVisible);
                    }
                }

            }
            else
            {
                UserElementHolder userElement = this.userElements.get(user);
                if (null != userElement)
                {
                    userElement._userAnnotation.setProperty(11, false);
                }

                GTicket ticket = this.getCorrectTicketForUser(user);
                if (null != ticket)
                {
                    TicketElementHolder ticketElement = this.ticketElements.get(ticket);
                    if (null != ticketElement)
                    {
                        ticketElement._destinationAnnotation.setProperty(11, false);
                        this.setVisibilityForSegments(false, ticketElement._trailSegmentListBuilder.getSegments());
                        ticketElement._routePath.setProperty(3, false);
                    }
                }
            }
        }
    }

    /**
     * Get the ticket to use when considering destinations for a user. Uses the ticket lookup
     * when one is set, otherwise the user's active standalone ticket.
     *
     * @param user user passed in to get the best guide for
     * @return the ticket object we want to get the destinations for
     */
    public GTicket getCorrectTicketForUser(GUser user)
    {
        // Without a ticket lookup, user must not be null.
        return (null != this.ticketLookup) ? this.ticketLookup.getCorrectTicketForUser(user) : user.getActiveStandalone();
    }


    /**
     * Return the nickname of a user, used as the bubble title.
     *
     * @param user user passed in to get the nickname for
     * @return the user nickname for an user annotation
     */
    protected String getUserNickname(GUser user)
    {
        String nickname = null;
        if (null != user)
        {
            nickname = user.getNickname();
        }
        return nickname;
    }

    /**
     * Returns the user for the map annotation selected.
     *
     * @return the user associated
     */
    public GUser getUserForAnnotation(GMapAnnotation annotation)
    {
        // Works for both user annotations and ticket destination annotations; an unknown
        // annotation gives null.
        return this.annotationUsers.get(annotation);
    }

    public void subscribeToUserEvents(GUser user)
    {
        // Pair each subscribe with its unsubscribe; both build the listener through
        // createListener.
        user.addListener(this.createListener());
    }

    public void subscribeToTicketEvents(GTicket ticket)
    {
        ticket.addListener(this.createListener());
    }

    public void subscribeToGroupEvents(GGroup group)
    {
        group.addListener(this.createListener());
    }

    public void unsubscribeFromUserEvents(GUser user)
    {
        user.removeListener(this.createListener());
    }

    public void unsubscribeFromTicketEvents(GTicket ticket)
    {
        ticket.removeListener(this.createListener());
    }

    public void unsubscribeFromGroupEvents(GGroup group)
    {
        group.removeListener(this.createListener());
    }

    public void lockOnItems(GVector<GLockableItem> lockableItems)
    {
        this.lockOnItems(lockableItems, true);
    }

    public void lockOnItems(GVector<GLockableItem> lockableItems, boolean visibleRegionOnly)
    {
        // Unlock any existing locked items
        if (this.itemsLocked)
        {
            // Locking replaces any earlier set rather than adding to it.
            this.unlockItems();
        }

        // Visibility is judged against the region visible at the moment of locking; items that
        // come into view later are not added.
        GMapRegion adjustedMapRegion = this.mapProvider.getVisibleMapRegion();

        int ndx = 0;
        int len = lockableItems.length();
        while (ndx < len)
        {
            GLockableItem item = lockableItems.at(ndx);

            // Don't lock on to items that are not visible
            if (visibleRegionOnly)
            {
                GMapRegion mapRegion = item.getMapRegion();
                // Items without a region are never locked when visibleRegionOnly is true.
                if (null != mapRegion)
                {
                    if (mapRegion.intersectsRegion(adjustedMapRegion))
                    {
                        // Locked item is visible on screen
                        this.lockItem(item);
                    }
                }
            }
            else
            {
                // Locked item was added, whether it showed on the screen or not
                this.lockItem(item);
            }
            ++ndx;
        }

        // itemsLocked is set even when no item qualified; getLockableItemsRegion then returns
        // null.
        this.itemsLocked = true;

        if (null != layerListener)
        {
            layerListener.activeRegionChanged();
        }
    }

    public void unlockItems()
    {
        if (this.itemsLocked)
        {
            this.lockedItems.removeAllElements();
            this.lockedItemsByCommon.clear();
            this.itemsLocked = false;
        }
    }

    public void replaceLockedItem(GCommon existingItem, GLockableItem newLockableItem)
    {
        // Does nothing, and sends no notification, unless items are locked.
        if (this.itemsLocked)
        {
            this.unlockItem(existingItem);
            this.lockItem(newLockableItem);

            if (null != layerListener)
            {
                layerListener.activeRegionChanged();
            }
        }
    }

    public void removeLockedItem(GCommon existingItem)
    {
        if (this.itemsLocked)
        {
            this.unlockItem(existingItem);

            if (null != layerListener)
            {
                layerListener.activeRegionChanged();
            }
        }
    }

    protected void lockItem(GLockableItem lockableItem)
    {
        // Items without an underlying GCommon are skipped because unlockItem finds entries only
        // through that object.
        if (null != lockableItem)
        {
            GCommon item = lockableItem.getItem();
            if (null != item)
            {
                this.lockedItems.addElement(lockableItem);
                this.lockedItemsByCommon.put(item, lockableItem);
            }
        }
    }

    protected void unlockItem(GCommon existingItem)
    {
        if (null != existingItem)
        {
            GLockableItem lockableItem = this.lockedItemsByCommon.get(existingItem);
            if (null != lockableItem)
            {
                this.lockedItems.removeElement(lockableItem);
                this.lockedItemsByCommon.remove(existingItem);
            }
        }
    }


    public GMapRegion getLockableItemsRegion()
    {
        GMapRegion region = null;

        if (this.itemsLocked)
        {
            // Both corners of each item's region go in, so the result covers every locked region
            // in full.
            GVector<GLatLng> latlngs = new GVector<GLatLng>();

            int ndx = 0;
            int len = this.lockedItems.length();
            while (ndx < len)
            {
                GLockableItem currentItem = this.lockedItems.at(ndx);
                GMapRegion reg = currentItem.getMapRegion();
                if (null != reg)
                {
                    latlngs.addElement(reg.getBottomLeft());
                    latlngs.addElement(reg.getTopRight());
                }
                ++ndx;
            }

            region = this.followRegionForLatLngs(latlngs);
        }

        return region;
    }


    public boolean isLocked()
    {
        return this.itemsLocked;
    }

    final void refreshStaleness(GUser user)
    {
        scheduleStalenessTimer(user);
    }

    /**
     * Callback method which is called by Briroto when an event occurs, if a
     * listener was registered to receive these events.  Do not override; if you
     * register a BrirotoMap layer, you will automatically be notified of the
     * appropriate events that it wishes to know about.
     */
    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object obj)
    {
        // Manager
        if (1 == type)
        {
            // Every user known to the user manager is passed on, including users not on this
            // layer; updateUserLocation ignores those.
            if ((0x8000 & code) != 0)
            {
                GArray<GUser> users = this.briroto.getUserManager().getUsers();
                int ndx = 0;
                int len = users.length();
                while (ndx < len)
                {
                    GUser currentUser = users.at(ndx);
                    this.updateUserLocation(currentUser);
                    ++ndx;
                }
            }
        }
        else if (3 == type)
        {
            // For this type, obj is a GUser for bits 0x40, 2 and 1, but a GTicket for bit 8. When
            // 0x40 and 2 arrive together, the old ticket is removed before the new one is added.
            if (0 != (code & 0x40))
            {
                GTicket ticket = this.getCorrectTicketForUser((GUser) obj);
                if (null != ticket)
                {
                    this.removeTicketFromMap(ticket);
                    ticket.removeListener(this.createListener());
                }
            }

            if (0 != (code & 2))
            {
                GUser user = (GUser) obj;
                GTicket ticket = this.getCorrectTicketForUser(user);
                if (null != ticket)
                {
                    UserElementHolder element = this.userElements.get(user);
                    // The new ticket takes the user's stored style so it matches the user's icon.
                    // Its listener lets later ticket events reach this layer.
                    this.addTicketToMap(ticket, element != null ? element._ticketStyle : null);
                    ticket.addListener(this.createListener());
                }
                this.updateUserLocation(user);
            }

            if (0 != (code & 8))
            {
                GTicket ticket = (GTicket) obj;
                if (null != ticket)
                {
                    this.removeTicketFromMap(ticket);
                    ticket.removeListener(this.createListener());
                    // A removed ticket is also dropped from the locked set so the locked region
                    // stops covering it.
                    if (this.itemsLocked)
                    {
                        this.unlockItem(ticket);
                    }
                }
            }

            if (0 != (code & 1))
            {
                this.updateUserNickname((GUser) obj);
            }
        }
        else if (4 == type)
        {
            if (0 != (code & 2))
            {
                GTicket ticket = (GTicket) obj;
                if (null != ticket)
                {
                    this.ticketExpired(ticket);
                }
            }

            if (0 != (code & 0x40))
            {
                GTicket ticket = (GTicket) obj;
                if (null != ticket)
                {
                    this.updateTicketDestination(ticket);
                }
            }

            if (0 != (code & 0x80))
            {
                GTicket ticket = (GTicket) obj;
                if (null != ticket)
                {
                    // Track changes also move the user, so location and active state are refreshed
                    // after the trail.
                    this.updateTicketTrack(ticket);
                    this.updateUserLocation(ticket.getUser());
                    this.updateUserActiveState(ticket.getUser());
                }
            }

            if (0 != (code & 0x200))
            {
                GTicket ticket = (GTicket) obj;
                if (null != ticket)
                {
                    this.updateTicketRoute(ticket);
                }
            }

            if (0 != (code & 0x400))
            {
                GTicket ticket = (GTicket) obj;
                if (null != ticket)
                {
                    this.refreshUserDrawable(ticket.getUser());
                }
            }
        }
        // Both bits lead to the same refresh of the self icon, which reads the current handoff
        // provider in refreshUserDrawable.
        if (12 == type)
        {
            if (0 != (code & 2))
            {
                this.refreshUserDrawable(this.briroto.getUserManager().getSelf());
            }

            if (0 != (code & 1))
            {
                this.refreshUserDrawable(this.briroto.getUserManager().getSelf());
            }
        }
    }


    /**
     * Creates an event listener using the wrapper class. This allows us to
     * use the same listener on our subcategories. For example, if we want to
     * subscribe our listener to a ticket, we can add the wrapper listener
     * to it and then unregister later with the createListener function.
     *
     * @return event listener for briroto map layer interface
     */
    protected GEventListener createListener()
    {
        return Helpers.wrapThis(this);
    }

    protected GBriroto briroto;
    protected GHandoffManager handoffManager;
    /**
     * Guards start and stop against running twice.
     */
    private boolean started;

    protected GPrimitive configuration;

    protected GMapProvider mapProvider;

    public GDrawable defaultDotDrawable;
    public GDrawable defaultArrowDrawable;
    public GDrawable defaultInflightDrawable;
    public GDrawable defaultDestinationDrawable;
    public GDrawable _defaultBubbleDrawable;

    protected GUser activeUser;
    public boolean _isFollowingSelfUser;

    private GPrimitive defaultStyle;

    protected GMapLayerListener layerListener;
    private GMapLockableLayerListener lockableLayerListener;

    /**
     * Non-null only while hybrid mode is on.
     */
    private TicketPhaseTracker hybridLayer;

    protected GTicketLookup ticketLookup;

    protected GHashtable<GUser, UserElementHolder> userElements;
    protected GHashtable<GTicket, TicketElementHolder> ticketElements;
    protected GHashtable<GPathSegment, GMapPath> segmentPaths;
    protected GHashtable<GMapAnnotation, GUser> annotationUsers;

    private long stalenessDelay;
    private int stalenessCheckMode;

    /**
     * Replaced in the constructor by the configured default.
     */
    private double minimumSpan = 0.005;

    protected boolean itemsLocked;
    protected GVector<GLockableItem> lockedItems;
    protected GHashtable<GCommon, GLockableItem> lockedItemsByCommon;

    protected int followingMode;

    private GHandler _handler;

    public boolean _userActiveStateAdjustsStyle;
}
