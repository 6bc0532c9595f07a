// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/** One named value that a partner stored on a ticket. */
public class GDataRow implements GCommon {
    private final long partnerId;
    private final String name;
    private final GPrimitive value;

    GDataRow(long partnerId, String name, GPrimitive value) {
        this.partnerId = partnerId;
        this.name = name;
        this.value = value;
    }

    public long getPartnerId() {
        return partnerId;
    }

    public String getName() {
        return name;
    }

    public GPrimitive getValue() {
        return value;
    }
}
