package com.briroto.android.map;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GGroupMember;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;

/**
 * Ticket layer that reacts to user, ticket and group events and hands most of the work to owner.
 */
class UserTicketLayer extends MapLayerCommon {
	final MapLayerApp app;
	private MapLayerApp owner;

	private GHashtable<GUser, GTicket> ticketsByUser;
	private GVector<GUser> users;

	public UserTicketLayer(MapLayerApp layer, GBriroto briroto, GMapProvider provider, MapLayerApp owner) {
		// Call the parent class constructor
		super(briroto, provider);
		
		this.app = layer;
		this.owner = owner;

		// Build up the table that maps a user to a ticket
		ticketsByUser = new GHashtable<GUser, GTicket>();
		
		// Build up a table that we use to just keep track of who's in the group for the moment
		users = new GVector<GUser>();
		
		// User active state does not adjust style - they remain normal
		_userActiveStateAdjustsStyle = false;
	}
	
	@Override
	public void eventsOccurred(GBriroto briroto, int events, int flags, Object extra) {
		// Call the parent class' event handler
		super.eventsOccurred(briroto, events, flags, extra);
		
		// Specific event handling
		if (1 == events) {
			// In events 1 the bits are tested as an else-if chain, so only the first match
			// (0x8000, then 0x400, then 0x100000) is handled.
			if ((0x8000 & flags) != 0) {
				if (null != layerListener) {
					layerListener.activeRegionChanged();
				}
			} else if ((0x400 & flags) != 0) {
				// Refresh the self location if self is shown or suppressed
				if (owner.selfOnMap || owner.userSuppressed) {
					GUser self = briroto.getUserManager().getSelf();
					updateUserLocation(self);
				}
				if (owner.selfLocked && (null != layerListener)) {
					layerListener.activeRegionChanged();
				}
			} else if ((0x100000 & flags) != 0) {
				// Look for change in the current history ticket
				if (owner.selfOnMap) {
					GUser self = briroto.getUserManager().getSelf();
					GTicket historyTicket = null;
					// Only the newest history ticket (index 0) counts, and only while it is
					// active; otherwise it is treated as none.
					GArray<GTicket> historyTickets = briroto.getHistoryManager().getTickets();
					int ticketCount = historyTickets.length();
					if (ticketCount > 0) {
						historyTicket = historyTickets.at(0);
						if (!historyTicket.isActive()) {
							historyTicket = null;
						}
					}
					
					// Detect and process differences
					GTicket currentTicket = owner.selfHistoryTicket;
					// The tickets are compared by reference. The old ticket is removed before the
					// new one is added, and then recorded.
					if (currentTicket != historyTicket) {
						// They are different - kill and add as necessary
						if (null != currentTicket) {
							owner.removeTicketForUser(self, currentTicket);
						}
						if (null != historyTicket) {
							owner.addTicketForUser(self, historyTicket);
						}
						
						// Update our internal capture
						owner.selfHistoryTicket = historyTicket;
					}
				}
			}
		} else if (3 == events) {
			// The ticket is taken off the map and then unsubscribed.
			if (0 != (flags & 8)) {
				GTicket ticket = (GTicket)extra;
				removeTicketFromMap(ticket);
				unsubscribeFromTicketEvents(ticket);
			}
		} else if (10 == events) {
			// Look to see if a member got added
			if (0 != (flags & 0x10)) {
				// Pull out the member from the extra and make sure they have a user
				GGroupMember member = (GGroupMember)extra;

				// Make sure there is a group
				if (null != owner.group) {
					GUser user = member.getUser();
					if (null != user) {
						// Check to see if we're going to hide self
						if (user.isSelf() && owner.alwaysShowSelf) {
							// When alwaysShowSelf is set, self is hidden before its member
							// annotation is created.
							owner.hideSelf();
						}
						
						// Add user to our list of users
						users.addElement(user);
						owner.createMemberUserAnnotation(member);

						// Go look for a ticket for the given user
						owner.updateMemberTicket(member);
						
						// Poke the map to reset view
						if (null != layerListener) {
							layerListener.activeRegionChanged();
						}
					}
				}
			}
			
			// Look to see if a member was removed entirely
			if (0 != (flags & 0x20)) {
				// Pull out the member from the extra and make sure they have a user
				GGroupMember member = (GGroupMember)extra;

				// Make sure there is a group
				if (null != owner.group) {
					GUser user = member.getUser();
					if (null != user) {
						// Remove the stuff we added for this user
						owner.detachMember(member);
						
						// Remove user from our list of users
						users.removeElement(user);
						
						// Unmark this item
						if (itemsLocked) {
							// Unlocking applies only while items are locked.
							unlockItem(user);
						}

						// Check to see if we're going to show self
						if (user.isSelf() && owner.alwaysShowSelf) {
							// Suppression is cleared before self is shown again.
							owner.userSuppressed = false;
							owner.showSelf();
						}
						
						// Update the map region
						if (null != layerListener) {
							layerListener.activeRegionChanged();
						}
					}
				}
			}

			// Unlike events 1, each events-10 bit is tested on its own, so one event can run
			// several of these blocks.
			if (0 != (flags & 0x400)) {
				// Pull out the member from the extra and make sure they have a user
				GGroupMember member = (GGroupMember)extra;

				if (null != member.getUser()) {
					owner.clearMemberTicket(member);

					// Remove the old marker and place a new one as necessary
					if (itemsLocked) {
						GTicket ticket = member.getTicket();
						// The destination marker is refreshed only while items are locked.
						updateDestinationMarker(ticket);
					}
					
					// Poke the map to reset view
					if (null != layerListener) {
						layerListener.activeRegionChanged();
					}
				}
			}
			
			if (0 != (flags & 0x200)) {
				// Pull out the member from the extra and make sure they have a user
				GGroupMember member = (GGroupMember)extra;
				
				// Get the member's user
				GUser user = member.getUser();
				if (null != user) {
					// Add reference to the user's ticket if we don't already have them
					if (users.contains(user) && !ticketsByUser.containsKey(user)) {
						owner.updateMemberTicket(member);
					}
					
					// Poke the map to reset view
					if (null != layerListener) {
						layerListener.activeRegionChanged();
					}
				}
			}
		}
	}
	
	/**
	 * Returns the live table, not a copy.
	 */
	public GHashtable<GUser, GTicket> getTicketsByUser() {
		return ticketsByUser;
	}
}
