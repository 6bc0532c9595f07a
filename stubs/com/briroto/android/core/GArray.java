// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.core;

/** A read-only, indexed list of SDK objects. */
public interface GArray<T> extends GCommon, Iterable<T> {
    T at(int index);

    int length();
}
