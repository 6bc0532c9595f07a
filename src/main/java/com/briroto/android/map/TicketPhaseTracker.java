/*
 * Follows one non-self user and that user's active ticket, watching the ticket's phase property.
 * When the phase moves between live and not live, it asks the layer listener for view 1, or for
 * view 2 with a URL built from the alternate base and the ticket code. setUser swaps the listener
 * registrations on user and ticket, and eventsOccurred applies ticket changes and phase data
 * changes. Views go out only when a layer listener is set and the constructor derived an alternate
 * base.
 */
package com.briroto.android.map;

import com.briroto.android.api.GDataEvent;
import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPartner;

class TicketPhaseTracker implements GEventListener {
	final MapLayerCommon commonLayer;

	private GUser activeUser;
	private GTicket activeTicket;
	/**
	 * The last phase applied. isLive records whether it was live, so only live/not-live
	 * transitions request views.
	 */
	private String phase;

	private boolean isLive;
	private GMapLayerListener layerListener;
	
	private GBrirotoPartner briroto;
	private boolean hasAltBaseUrl;
	private String altBaseUrl;
	
	public TicketPhaseTracker(MapLayerCommon layer, GBriroto briroto) {
		this.commonLayer = layer;
		this.briroto = (GBrirotoPartner)briroto;
		this.hasAltBaseUrl = false;
		
		String baseUrl = this.briroto.getBaseUrl();
		// The alternate base is derived only for a base URL with this prefix. Otherwise
		// hasAltBaseUrl stays false and showView sends nothing.
		if (baseUrl.startsWith("api.")) {
			altBaseUrl = baseUrl.replace("api.", "http://");
			hasAltBaseUrl = true;
		}
		
		// isLive is set before setPhase, so the first live phase is not a transition and requests
		// no view.
		isLive = true;
		setPhase(CoreFactory.createString("live"));
	}
	
	public void setUser(GUser user) {
		// There is an active user - clear it and set up for the new one
		if (user != activeUser) {
			if (null != activeUser) {
				clearActiveUser();
			}
			if ((null != user) && !user.isSelf()) {
				setActiveUser(user);
			}
		}
	}
	
	public void setLayerListener(GMapLayerListener layerListener) {
		this.layerListener = layerListener;
	}


	/* Private Methods */

	private void setActiveUser(GUser user) {
		activeUser = user;
		
		activeUser.addListener(Helpers.wrapThis(this));
		
		GTicket ticket = activeUser.getActive();
		if (null != ticket) {
			setActiveTicket(ticket);
		}
	}
	
	private void clearActiveUser() {
		activeUser.removeListener(Helpers.wrapThis(this));
		
		if (null != activeTicket) {
			clearActiveTicket();
		}
		activeUser = null;
	}
	
	private void setActiveTicket(GTicket ticket) {
		activeTicket = ticket;

		activeTicket.addListener(Helpers.wrapThis(this));
		
		GPrimitive phase = ticket.getProperty(0L, CoreFactory.createString("phase"));
		// Only a phase of primitive type 32 is applied; otherwise the current phase stays.
		if ((null != phase) && (32 == phase.type())) {
			setPhase(phase.getString());
		}
	}
	
	private void clearActiveTicket() {
		if (null != activeTicket) {
			activeTicket.removeListener(Helpers.wrapThis(this));
			activeTicket = null;
		}
	}
	
	private void setPhase(String phase) {
		// A missing phase counts as live
		if (null == phase) {
			setPhase(CoreFactory.createString("live"));
			return;
		}

		if (null == this.phase || !phase.equals(this.phase)) {
			this.phase = phase;

			boolean live = phase.equals("live");
			if (live != isLive) {
				if (live) {
					showView(1, null);
				} else {
					// Going non-live with no active ticket requests no view, yet isLive still
					// flips below.
					if (null != activeTicket) {
						StringBuilder url = CoreFactory.createStringBuilder(100);
						url.append(altBaseUrl);
						url.append("/");
						url.append(activeTicket.getCode());

						GPrimitive payloadUrl = CoreFactory.createPrimitive(2);
						payloadUrl.put(MCP.ALT_VIEW_KEY_URL(), url.toString());
						showView(2, payloadUrl);
					}
				}
				isLive = live;
			}
		}
	}
	
	private void showView(int viewId, GPrimitive params) {
		if (null != layerListener && hasAltBaseUrl) {
			layerListener.showView(viewId, params);
		}
	}
	
	@Override
	public void eventsOccurred(GBriroto briroto, int events, int flags, Object extra) {
		// For event 3, flag bit 0x40 drops the ticket listener. Flag bit 2 attaches to
		// activeUser's current ticket, which needs an active user.
		if (3 == events) {
			// Stop listening to the current ticket
			if (0 != (flags & 0x40)) {
				GUser user = (GUser)extra;
				clearActiveTicket();
			}
			
			// Pick up the active user's current ticket
			if (0 != (flags & 2)) {
				GUser user = (GUser)extra;
				GTicket ticket = activeUser.getActive();
				if (null != ticket) {
					setActiveTicket(ticket);
				}
			}
		} else if (4 == events) {
			// Look for a change to the data array
			if (0 != (flags & 0x400000)) {
				GDataEvent event = (GDataEvent)extra;
				int length = event.getProperties().length();
				for (int i = 0; i<length; i++) {
					GDataRow row = event.getProperties().at(i);
					// Only the first row with partner id 0 named phase is applied.
					if ((0L == row.getPartnerId()) && row.getName().equals("phase")) {
						setPhase(row.getValue().getString());
						break;
					}
				}
			}
			// Flag bit 2 on event 4 requests view 1 without changing isLive.
			if (0 != (flags & 2)) {
				showView(1, null);
			}
		}
	}
}
