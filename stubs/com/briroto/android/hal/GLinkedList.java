// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.hal;

import com.briroto.android.core.GList;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;

/** A linked list of SDK objects. */
public class GLinkedList<T> extends LinkedList<T> implements GList<T> {
    @Override
    public int length() {
        return size();
    }

    @Override
    public Enumeration<T> elements() {
        return Collections.enumeration(this);
    }
}
