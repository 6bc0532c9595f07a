// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.lib.GTicketPrivate;

import java.util.HashMap;
import java.util.Map;

/**
 * A share of the user's location for a time, with an optional destination and the invites that
 * hand it to its recipients. States: 1 new, 2 being sent, 4 failed, 16 active, 32 expired,
 * 64 deleted. Events (type 4): 2 expired, 0x10 duration changed, 0x40 destination changed,
 * 0x80 track changed, 0x1000 sent, 0x4000 viewers changed, 0x100000 send failed, 0x200000
 * arrived, 0x400000 data changed.
 */
public class GTicket extends GEventSink implements GTicketPrivate {
    public static final int STATE_NONE = 1, STATE_ADDING = 2, STATE_FAILED = 4, STATE_ACTIVE = 16,
            STATE_EXPIRED = 32, STATE_DELETED = 64;

    GBriroto briroto;
    private String id;
    private String code;
    private GUser user;
    private int state = STATE_NONE;
    private long startTime;
    private long expireTime;
    private int duration;
    private String message;
    private GPlace destination;
    private final GVector<GInvite> invites = new GVector<>();
    private boolean watching;
    private boolean arrived;
    private GTravelMode travelMode;
    private final Map<String, GPrimitive> properties = new HashMap<>();

    GTicket(int duration, String message, GPlace destination) {
        this.duration = duration;
        this.message = message;
        this.destination = destination;
    }

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public GUser getUser() {
        return user;
    }

    public int getState() {
        return state;
    }

    public boolean isActive() {
        return state == STATE_ACTIVE && System.currentTimeMillis() < expireTime;
    }

    public boolean isCompleted() {
        return state == STATE_EXPIRED || state == STATE_DELETED || state == STATE_FAILED;
    }

    /** True for a ticket this device follows rather than shares. */
    public boolean isWatching() {
        return watching;
    }

    public boolean isEqual(GTicket other) {
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    public long getStartTime() {
        return startTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    /** Milliseconds from start to expiry (the requested duration before the ticket is sent). */
    public int getDuration() {
        return duration;
    }

    public String getMessage() {
        return message;
    }

    public GPlace getDestination() {
        return destination;
    }

    public GArray<GInvite> getInvites() {
        return invites;
    }

    public boolean addInvite(GInvite invite) {
        if (invite == null || state != STATE_NONE) {
            return false;
        }
        invites.addElement(invite);
        return true;
    }

    public GTrack getTrack() {
        return user == null ? null : user.getTrack();
    }

    /** No route service here: tickets carry no planned route. */
    public GTrack getRoute() {
        return null;
    }

    public GTravelMode getTravelMode() {
        return travelMode;
    }

    /**
     * Milliseconds to the destination at the user's speed (walking pace when not moving), or 0
     * without a destination or a location.
     */
    public long getEta() {
        GLocation location = user == null ? null : user.getLocation();
        if (destination == null || location == null || arrived) {
            return 0L;
        }
        double speed = location.hasSpeed() && location.getSpeed() > 1.4f ? location.getSpeed() : 1.4;
        return (long) (GLocation.distance(location, destination) / speed * 1000.0);
    }

    public GPrimitive getProperty(long partnerId, String name) {
        return properties.get(partnerId + "/" + name);
    }

    /** Ends the share now. */
    public boolean expire() {
        if (state != STATE_ACTIVE) {
            return false;
        }
        finish(STATE_EXPIRED);
        return true;
    }

    /** Adds time to a running share. */
    public boolean extend(int millis) {
        if (!isActive() || millis <= 0) {
            return false;
        }
        expireTime += millis;
        duration = (int) (expireTime - startTime);
        changed(0x10);
        return true;
    }

    /**
     * Lets a running share end the given time from now and, when given, changes its message and
     * destination.
     */
    public boolean modify(int millis, String message, GPlace destination) {
        if (!isActive() || millis < 0) {
            return false;
        }
        expireTime = System.currentTimeMillis() + millis;
        duration = (int) (expireTime - startTime);
        int flags = 0x10;
        if (message != null) {
            this.message = message;
        }
        if (destination != null && !destination.isEqual(this.destination)) {
            this.destination = destination;
            arrived = false;
            flags |= 0x40;
        }
        changed(flags);
        return true;
    }

    // Life cycle, driven by GBriroto

    void sending(GBriroto briroto, GUser user) {
        this.briroto = briroto;
        this.user = user;
        state = STATE_ADDING;
    }

    void activate(String id, String code, long now) {
        this.id = id;
        this.code = code;
        startTime = now;
        expireTime = now + duration;
        state = STATE_ACTIVE;
    }

    void watch(GBriroto briroto, GUser user, GTicket shared) {
        this.briroto = briroto;
        this.user = user;
        id = shared.id;
        code = shared.code;
        startTime = shared.startTime;
        expireTime = shared.expireTime;
        state = shared.state;
        watching = true;
    }

    void fail() {
        state = STATE_FAILED;
    }

    void finish(int endState) {
        state = endState;
        if (endState == STATE_EXPIRED && expireTime > System.currentTimeMillis()) {
            expireTime = System.currentTimeMillis();
        }
        if (briroto != null) {
            briroto.ticketEnded(this);
        }
        post(briroto, 4, 2, this);
    }

    void changed(int flags) {
        if (briroto != null) {
            briroto.ticketChanged(this);
        }
        post(briroto, 4, flags, this);
    }

    /** Called with each new location of the ticket's user. */
    void moved(GLocation location) {
        post(briroto, 4, 0x80, this);
        if (destination != null && !arrived && GLocation.distance(location, destination) <= 50.0) {
            arrived = true;
            post(briroto, 4, 0x200000, this);
        }
    }

    void viewed() {
        for (GInvite invite : invites) {
            invite.viewed();
        }
        post(briroto, 4, 0x4000, this);
    }
}
