package com.briroto.android.rdbg;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GUserPrivate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes an object's attributes into a node's attribute list as name, value, name, value ...
 * (all values as text). With readable set, times are written as UTC dates instead of
 * milliseconds.
 */
class AttributeWriter
{
    private static void add(GPrimitive attributes, String name, Object value)
    {
        attributes.put(Helpers.staticString(name));
        attributes.put(value == null ? Helpers.staticString("null") : String.valueOf(value));
    }

    private static String time(long millis, boolean readable)
    {
        if (!readable) {
            return Long.toString(millis);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    public static void writeAttributes(GBrirotoPrivate briroto, GPrimitive attributes, boolean readable)
    {
        GUser self = briroto.getUserManager().getSelf();
        add(attributes, "self_id", self == null ? null : self.getId());
        add(attributes, "self_nickname", self == null ? null : self.getNickname());
        add(attributes, "users", briroto.getUserManager().getUsers().length());
        add(attributes, "history_tickets", briroto.getHistoryManager().getTickets().length());
        add(attributes, "location_profiles_enabled", briroto.getLocationManager().areProfilesEnabled());
    }

    public static void writeAttributes(GLocation location, GPrimitive attributes, boolean readable)
    {
        add(attributes, "time", time(location.getTime(), readable));
        add(attributes, "latitude", location.getLatitude());
        add(attributes, "longitude", location.getLongitude());
        add(attributes, "speed", location.hasSpeed() ? location.getSpeed() : null);
        add(attributes, "bearing", location.hasBearing() ? location.getBearing() : null);
        add(attributes, "haccuracy", location.getHAccuracy());
    }

    public static void writeAttributes(GUserPrivate userPrivate, GPrimitive attributes, boolean readable)
    {
        GUser user = (GUser) userPrivate;
        add(attributes, "id", user.getId());
        add(attributes, "nickname", user.getNickname());
        add(attributes, "self", user.isSelf());
        add(attributes, "tickets", user.getTickets().length());
        GLocation location = user.getLocation();
        add(attributes, "location_time", location == null ? null : time(location.getTime(), readable));
    }

    /**
     * Internal attributes are the state and code, which only the SDK's own tools need.
     */
    public static void writeAttributes(GTicket ticket, GPrimitive attributes, boolean includeInternal, boolean readable)
    {
        add(attributes, "id", ticket.getId());
        add(attributes, "message", ticket.getMessage());
        add(attributes, "start_time", time(ticket.getStartTime(), readable));
        add(attributes, "expire_time", time(ticket.getExpireTime(), readable));
        add(attributes, "duration", ticket.getDuration());
        add(attributes, "active", ticket.isActive());
        if (includeInternal) {
            add(attributes, "state", ticket.getState());
            add(attributes, "code", ticket.getCode());
        }
    }

    public static void writeAttributes(GPlace place, GPrimitive attributes, boolean readable)
    {
        add(attributes, "name", place.getName());
        add(attributes, "latitude", place.getLatitude());
        add(attributes, "longitude", place.getLongitude());
    }

    public static void writeAttributes(GInvite invite, GPrimitive attributes, boolean includeInternal, boolean readable)
    {
        add(attributes, "type", invite.getType());
        add(attributes, "name", invite.getName());
        add(attributes, "address", invite.getAddress());
        add(attributes, "url", invite.getUrl());
        add(attributes, "viewers", invite.getViewers());
        if (includeInternal) {
            add(attributes, "state", invite.getState());
            add(attributes, "code", invite.getCode());
        }
    }
}
