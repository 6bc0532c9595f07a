// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;

/** Describes an SDK event in one line, for logs. */
public final class EventsFormatter {
    private EventsFormatter() {
    }

    public static String format(GBriroto briroto, int type, int flags, Object object) {
        String kind;
        switch (type) {
            case 1: kind = "platform"; break;
            case 2: kind = "invite"; break;
            case 3: kind = "user"; break;
            case 4: kind = "ticket"; break;
            case 7: kind = "image"; break;
            case 10: kind = "group"; break;
            case 12: kind = "handoff"; break;
            case 16: kind = "search"; break;
            default: kind = "type " + type;
        }
        return kind + " event 0x" + Integer.toHexString(flags)
                + (object == null ? "" : " on " + object.getClass().getSimpleName());
    }
}
