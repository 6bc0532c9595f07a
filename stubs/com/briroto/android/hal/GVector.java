// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.hal;

import com.briroto.android.core.GArray;

import java.util.Collection;
import java.util.Vector;

/** A growable array of SDK objects. */
public class GVector<T> extends Vector<T> implements GArray<T> {
    public GVector() {
    }

    public GVector(int capacity) {
        super(capacity);
    }

    public GVector(Collection<? extends T> items) {
        super(items);
    }

    @Override
    public T at(int index) {
        return elementAt(index);
    }

    @Override
    public int length() {
        return size();
    }
}
