// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;

/** The values that changed on a ticket in one data event. */
public class GDataEvent implements GCommon {
    private final GVector<GDataRow> rows = new GVector<>();

    GDataEvent(long partnerId, String name, GPrimitive value) {
        rows.addElement(new GDataRow(partnerId, name, value));
    }

    public GArray<GDataRow> getProperties() {
        return rows;
    }
}
