// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;

/** The SDK's own implementation class of GPrimitive. */
public class Primitive extends GPrimitive {
    public Primitive(int type) {
        super(type);
    }
}
