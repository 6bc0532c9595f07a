/*
 * Stores one long reference for each subscription, keyed by a listener plus one filter or two
 * filters, and lets every reference of a listener be collected and dropped in one call. Two maps
 * share the state: mSubscriptions maps a key to its reference and answers contains, while mKeys
 * lists the keys of each listener so remove can find them without scanning all subscriptions. Both
 * put overloads update both maps, and remove clears the listener from both.
 */
package com.dortatra.wcl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilteredEventCallbackCollection<TCb, TFilter1, TFilter2> {
    /**
     * put appends without checking, so a listener's list can hold the same key more than once.
     */
    private Map<TCb, List<CollectionKey<TCb, TFilter1, TFilter2>>> mKeys = new HashMap<>();
    /**
     * A two-argument key stores null as its second filter, so put(l, f, ref) and put(l, f, null,
     * ref) address the same entry.
     */
    private Map<CollectionKey<TCb, TFilter1, TFilter2>, Long> mSubscriptions = new HashMap<>();

    public boolean contains(TCb listener, TFilter1 filter) {
        CollectionKey<TCb, TFilter1, TFilter2> key = new CollectionKey<>(listener, filter);
        return mSubscriptions.containsKey(key);
    }

    public boolean contains(TCb listener, TFilter1 filter, TFilter2 filter2) {
        CollectionKey<TCb, TFilter1, TFilter2> key = new CollectionKey<>(listener, filter, filter2);
        return mSubscriptions.containsKey(key);
    }

    public void put(TCb listener, TFilter1 filter, long ref) {
        CollectionKey<TCb, TFilter1, TFilter2> key = new CollectionKey<>(listener, filter);
        // Putting an existing key replaces its reference here, but the key is still appended again
        // to the listener's list below.
        mSubscriptions.put(key, ref);
        List<CollectionKey<TCb, TFilter1, TFilter2>> keys = mKeys.get(listener);
        boolean newList = false;
        if (keys == null) {
            newList = true;
            keys = new ArrayList<>();
        }
        keys.add(key);
        if (newList) {
            mKeys.put(listener, keys);
        }
    }

    public void put(TCb listener, TFilter1 filter, TFilter2 filter2, long ref) {
        CollectionKey<TCb, TFilter1, TFilter2> key = new CollectionKey<>(listener, filter, filter2);
        mSubscriptions.put(key, ref);
        List<CollectionKey<TCb, TFilter1, TFilter2>> keys = mKeys.get(listener);
        boolean newList = false;
        if (keys == null) {
            newList = true;
            keys = new ArrayList<>();
        }
        keys.add(key);
        if (newList) {
            mKeys.put(listener, keys);
        }
    }

    /**
     * Returns an empty list for an unknown listener. Duplicate keys in the list are harmless
     * because a key's entry is gone after its first visit. Example: put(L,a,1), put(L,b,2),
     * put(L,a,3) leaves the list [a,b,a] and the map {a=3, b=2}, so remove(L) returns [3, 2].
     */
    public List<Long> remove(TCb listener) {
        List<CollectionKey<TCb, TFilter1, TFilter2>> keys = mKeys.get(listener);
        if (keys == null) {
            return new ArrayList<>();
        } else {
            List<Long> ret = new ArrayList<>();
            for (CollectionKey<TCb, TFilter1, TFilter2> key : keys) {
                Long ref = mSubscriptions.get(key);
                if (ref != null) {
                    ret.add(ref);
                    mSubscriptions.remove(key);
                }
            }
            mKeys.remove(listener);
            return ret;
        }
    }

    /**
     * Keys compare the listener with equals and both filters null-safely, and the hash mixes the
     * same three fields with a factor of 31, so equal keys hash alike. The listener must not be
     * null, because equals and hashCode call methods on it.
     */
    private static class CollectionKey<TCb, TFilter1, TFilter2> {
        TCb mCb;
        TFilter1 mFilter1;
        TFilter2 mFilter2;

        public CollectionKey(TCb cb, TFilter1 filter1) {
            mCb = cb;
            mFilter1 = filter1;
            mFilter2 = null;
        }

        public CollectionKey(TCb cb, TFilter1 filter1, TFilter2 filter2) {
            mCb = cb;
            mFilter1 = filter1;
            mFilter2 = filter2;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CollectionKey<?, ?, ?> that = (CollectionKey<?, ?, ?>) o;

            return mCb.equals(that.mCb) &&
                    (mFilter1 != null ? mFilter1.equals(that.mFilter1) : that.mFilter1 == null) &&
                    !((mFilter2 != null ? !mFilter2.equals(that.mFilter2) : that.mFilter2 != null));
        }

        @Override
        public int hashCode() {
            int result = mCb.hashCode();
            result = 31 * result + (mFilter1 != null ? mFilter1.hashCode() : 0);
            result = 31 * result + (mFilter2 != null ? mFilter2.hashCode() : 0);
            return result;
        }
    }

}
