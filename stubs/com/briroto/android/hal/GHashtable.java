// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

import java.util.Hashtable;

/** A hash table keyed by SDK objects. */
public class GHashtable<K, V> extends Hashtable<K, V> implements GCommon {
}
