// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.core;

import java.util.Enumeration;

/** An ordered list of SDK objects, walked from its first element. */
public interface GList<T> extends GCommon, Iterable<T> {
    int length();

    T getFirst();

    T getLast();

    Enumeration<T> elements();
}
