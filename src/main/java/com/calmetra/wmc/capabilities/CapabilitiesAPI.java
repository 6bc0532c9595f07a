/*
 * Declares the capabilities operations that other modules call: reading cached capabilities with
 * an optional fetch on a miss, requesting fresh capabilities for a number or URI, maintaining the
 * pooling list of URIs, and subscribing listeners either to one number or to every update. In
 * CapabilitiesManager2, retrieve calls return what is cached and can start a fetch, while fetch
 * calls only send a request whose result arrives later through a listener or an update event.
 */
package com.calmetra.wmc.capabilities;

import com.ixvoza.common_library.contacts.entities.PhoneNumber;
import com.dortatra.wcl.CapabilitiesDefinitions;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.capabilities.callbacks.CapabilitiesListListener;
import com.calmetra.wmc.capabilities.callbacks.CapabilitiesListener;
import com.calmetra.wmc.capabilities.callbacks.CapabilitiesUpdateListener;

import java.util.Set;

public interface CapabilitiesAPI
{
    void addOrSetPoolingList(Set<URI> set);

    void fetchCapabilities(URI uri, CapabilitiesUpdateListener listener,
                           CapabilitiesDefinitions.CapabilitiesReason reason);

    void fetchCapabilities(URI uri, CapabilitiesUpdateListener listener, boolean force,
                           CapabilitiesDefinitions.CapabilitiesReason reason);

    void fetchCapabilities(String number, CapabilitiesDefinitions.CapabilitiesReason reason);

    /**
     * In CapabilitiesManager2, the result is true only when the number passed validation and a URI
     * could be built, so the request was actually sent.
     */
    boolean fetchCapabilities(String number, CapabilitiesUpdateListener listener, boolean force,
                              CapabilitiesDefinitions.CapabilitiesReason reason);

    void refreshPoolingList();

    void removeFromPooling(URI uri);

    Capabilities retrieveCapabilities(PhoneNumber number, boolean fetchIfMissing, CapabilitiesUpdateListener listener);

    Capabilities retrieveCapabilities(URI uri, boolean fetchIfMissing, CapabilitiesUpdateListener listener);

    Capabilities retrieveCapabilities(String number, boolean fetchIfMissing, CapabilitiesUpdateListener listener);

    void subscribeCapabilitiesUpdatedEvent(String number, CapabilitiesUpdateListener listener);

    /**
     * In CapabilitiesManager2, the result is true when updates arrived after a listener of the
     * same class last unsubscribed.
     */
    boolean subscribeCapabilitiesUpdatedEvent(CapabilitiesListListener listener);

    void unsubscribeCapabilitiesUpdatedEvent(CapabilitiesListener listener);

    void unsubscribeCapabilitiesUpdatedEvent(CapabilitiesListListener listener);
}
