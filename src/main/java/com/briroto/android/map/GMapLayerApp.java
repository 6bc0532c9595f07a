package com.briroto.android.map;

import com.briroto.android.api.GGroup;
import com.briroto.android.api.GGroupMember;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;

/**
 * Map layer showing an application-managed set of users and destinations.
 */
public interface GMapLayerApp extends GMapLayer {

  /** Set the listener for UI callbacks. */
  void setMapLayerAppListener(GMapLayerAppListener listener);

  /** Set the group */
  void setGroup(GGroup group);

  /**
   * Sets a default style for a collection of properties.
   * <p>
   * Note: These props can also be overridden for a specific user/destination using their specific props struct.
   * This used for base style of layer and will be overridden if a users styles are set on top.
   * Setting property to null restores default style.
   * 
   * @param props A primitive struct specifying a collection of style
   *                        keys and values.
   */
  void setDefaultStyle(GPrimitive props);

  /**
   * Sets style properties for a specific user.
   *
   * @param user The user for which to set the specified properties.
   * @param props Style properties to be applied for the specified user.
   */
  void setUserStyle(GUser user, GPrimitive props);

  /**
   * Gets a collection of the users specified to be locked by their map regions. Doesn't include users that are not visible on the map.
   * 
   * @return collection of users.
   */
  GArray<GUser> getLockedUsers();

  /**
   * Gets a collection of the users specified to be visible by this layer.
   * 
   * @return collection of users.
   */
  GVector<GUser> getVisibleUsers();

  /**
   * Adds members (users) and tickets into locked set.
   * 
   * @param users The list of group members to be added to the following set.
   * @param tickets The list of tickets to be added to the following set.
   */
  void addLockedMembersAndTickets(GVector<GGroupMember> users, GVector<GTicket> tickets);

  /**
   * Adds users into the locked map set.
   * 
   * @param users The list of users to be added to the lock set.
   */
  void addLockedUsers(GVector<GUser> users);

  /**
   * Adds a user into the locked map set.
   * 
   * @param user The user to be added to the lock set.
   */
  void addLockedUser(GUser user);

  /**
   * Removes the users from the locked map set.
   * 
   * @param users the list of users to be removed from the lock set.
   */
  void removeLockedUsers(GVector<GUser> users);

  /**
   * Removes a user from the locked map set.
   * 
   * @param user The user to be removed from the lock set.
   */
  void removeLockedUser(GUser user);

  /**
   * Removes all locked tickets and users.
   */
  void removeAllLockedItems();

  /**
   * Gets a collection of the tickets specified to be locked by their map regions.
   * Note: Doesn't include tickets that are not currently visible. Tickets
   * returned must be casted to GTicket or GMapLockableTicket to access data/invisible state.
   * 
   * @return collection of tickets.
   */
  GArray<GTicket> getLockedDestinationsAsTickets();

  /**
   * Gets a collection of the tickets specified to be visible by this layer.
   * 
   * @return collection of tickets.
   */
  GVector<GTicket> getVisibleDestinationsAsTickets(boolean includeUsers);

  /**
   * Enables or disables visual adjustments for the users shown in a {@code GMapLayerGroup}
   * instance. When visual adjustments are enabled for a user that is currently beyond the edge
   * of the map viewport, rather than displaying said user at his actual location, which may be
   * at a significant offset from the current viewport location, the user will instead be
   * displayed towards the edge of the map viewport towards his actual location.
   * <p>
   * Enabling or disabling user visual adjustments will impact the visible position of any users
   * shown by this layer. Additionally, if user visual adjustments are currently enabled and
   * {@code GMapLayerApp.isSelfAlwaysShown} returns {@code true},
   * captured self user data will always be visually adjusted to remain within the map viewport.
   *
   * @param value If {@code true}, visual adjustments will be enabled for the users managed
   *              by this layer, otherwise visual adjustment will be disabled.
   */
  void setUserVisualAdjustmentEnabled(boolean value);

  /**
   * Returns a flag indicating whether visual user adjustments are enabled.
   *
   * @return {@code true} is user visual adjustments are currently enabled for the users shown
   *         by this layer, otherwise {@code false}.
   */
  boolean getUserVisualAdjustmentEnabled();

  /**
   * Enables or disables always showing the self user for this map layer. When enabled, the
   * self user drawn on this layer will be made visible regardless of the current map region.
   * When self user data is drawn that is not currently visible in the map viewport, it will be
   * adjusted to remain within the map viewport, on the edge of the map viewport in the direction
   * of the actual self user location.
   *
   * @param value {@code true} if the self user drawn to this {@code GMapLayerApp}
   *              instance should always remain visible, otherwise {@code false}. If
   *              {@code value} is {@code true}, {@code getUserVisualAdjustmentEnabled} will
   *              also return {@code true} once this method has been called.
   */
  void setAlwaysShowSelf(boolean value);

  /**
   * Indicates whether self user data is always visible in the map viewport.
   *
   * @return If {@code true}, self user data will virtually always be visible in the map
   *         viewport, meaning that self user data will always be drawn on this layer. Self user
   *         data will be moved to the edge of the map viewport if the self user location is
   *         not currently visible. If {@code false}, the physical self user location
   *         will be used when drawing self user data, which may fall outside of the current map
   *         viewport.
   */
  boolean isSelfAlwaysShown();

  /**
   * Sets the image for ticket marker in certain state.
   * In order to use default images - use null instead of GDrawable
   * @param user  The user to which to set the image
   * @param state The state value, should be one of <code>USER_STATE_DRAWABLE_NORMAL</code>,
   *              <code>USER_STATE_DRAWABLE_INFLIGHT</code>,
   *              <code>USER_STATE_DRAWABLE_NO_HEADING</code>,
   *              <code>USER_STATE_DRAWABLE_NORMAL_EXPIRED</code>,
   *              <code>USER_STATE_DRAWABLE_INFLIGHT_EXPIRED</code>,
   *              <code>USER_STATE_DRAWABLE_NO_HEADING_EXPIRED</code>,
   * @param drawable - drawable to set
   */
  void setUserStateDrawable(GUser user, int state, GDrawable drawable);

  /**
   * Sets the image for destination marker in certain state.
   * In order to use default images - use null instead of GDrawable.
   * In order to use generic place state - use null as {@code GUser} reference.
   * State is ignored unless user reference specified.
   * @param user  The user to which to set the image
   * @param state The state value, should be one of <code>PLACE_STATE_DRAWABLE_SELECTED</code>,
   *              <code>PLACE_STATE_DRAWABLE_UNSELECTED</code>
   * @param drawable - drawable to set
   */
  void setUserDestinationDrawable(GUser user, int state, GDrawable drawable);
}
