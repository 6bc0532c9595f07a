/*
 * Stand-in (engine): see EngineStandIn. The engine's capability discovery: a fetch, a retrieve
 * and the polling of the peers on the polling list are answered on the engine's thread with the
 * capabilities it holds for the peer (a fetch without callback and the polling go to the
 * subscribers of the updated events). With no network to ask, it holds only the features handed
 * to it as the network's answer for a peer (peerFeatures), with status 200; any other peer answers
 * with no features and status 404, as a phone without RCS does.
 */
package com.dortatra.wcl.standin;

import android.os.Handler;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Capabilities;
import com.dortatra.wcl.CapabilitiesDefinitions;
import com.dortatra.wcl.Feature;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.UserAgentDefines;
import com.dortatra.wcl.api.CapabilityAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = CapabilityAPI.class, isInAndroidSdk = false)
public class ShadowCapabilityAPI {
    private static final Map<String, String[]> sPeerFeatures = new HashMap<>();
    private static final AtomicLong sNextSubscription = new AtomicLong(1);

    private final Map<Long, CapabilityAPI.EventCapabilitiesUpdatedCallback> mUpdated = new LinkedHashMap<>();
    private final Map<Long, CapabilityAPI.EventCapabilitiesListUpdatedCallback> mListUpdated = new LinkedHashMap<>();

    /** Keeps the features (descriptors) the network reports for a peer, by its number. */
    public static synchronized void peerFeatures(String number, String... descriptors) {
        sPeerFeatures.put(digits(number), descriptors);
    }

    private static String digits(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }

    /** The capabilities the engine holds for a peer. */
    private static Capabilities capabilities(URI uri) {
        Capabilities capabilities = new Capabilities();
        capabilities.setUri(uri);
        Map<Feature, Boolean> features = new HashMap<>();
        synchronized (ShadowCapabilityAPI.class) {
            String[] descriptors = sPeerFeatures.get(digits(uri.getUsername()));
            for (int i = 0; descriptors != null && i < descriptors.length; i++) {
                features.put(new Feature(descriptors[i]), true);
            }
        }
        capabilities.setFeatures(features);
        capabilities.setStatus(features.isEmpty() ? UserAgentDefines.UAStatusCode.UA_SC_NOT_FOUND
                : UserAgentDefines.UAStatusCode.UA_SC_OK);
        return capabilities;
    }

    private static void onEngineThread(Runnable runnable) {
        new Handler(COMLibApp.getLooper()).post(runnable);
    }

    /** The engine polls the peers of the polling list: their capabilities go to the list subscribers. */
    static void poll(Collection<URI> peers) {
        final List<Capabilities> list = new ArrayList<>();
        for (URI peer : peers) {
            list.add(capabilities(peer));
        }
        final ShadowCapabilityAPI api = Shadow.extract(COMLibApp.comLibInstance().apis().capability());
        onEngineThread(new Runnable() {
            @Override
            public void run() {
                for (CapabilityAPI.EventCapabilitiesListUpdatedCallback cb : api.listSubscribers()) {
                    cb.onEventCapabilitiesListUpdated(list);
                }
            }
        });
    }

    private synchronized List<CapabilityAPI.EventCapabilitiesListUpdatedCallback> listSubscribers() {
        return new ArrayList<>(mListUpdated.values());
    }

    private synchronized List<CapabilityAPI.EventCapabilitiesUpdatedCallback> subscribers() {
        return new ArrayList<>(mUpdated.values());
    }

    @Implementation
    protected synchronized long jniSubscribeCapabilitiesUpdatedEvent(CapabilityAPI.EventCapabilitiesUpdatedCallback callback) {
        long subscription = sNextSubscription.getAndIncrement();
        mUpdated.put(subscription, callback);
        return subscription;
    }

    @Implementation
    protected synchronized void jniUnsubscribeCapabilitiesUpdatedEvent(long subscription) {
        mUpdated.remove(subscription);
    }

    @Implementation
    protected synchronized long jniSubscribeCapabilitiesListUpdatedEvent(CapabilityAPI.EventCapabilitiesListUpdatedCallback callback) {
        long subscription = sNextSubscription.getAndIncrement();
        mListUpdated.put(subscription, callback);
        return subscription;
    }

    @Implementation
    protected synchronized void jniUnsubscribeCapabilitiesListUpdatedEvent(long subscription) {
        mListUpdated.remove(subscription);
    }

    @Implementation
    protected void fetchCapabilitiesWithCallback(final CapabilityAPI.CapabilitiesCallback cb, URI uri,
                                                 boolean forceDatabaseBypass,
                                                 CapabilitiesDefinitions.CapabilitiesReason reason) {
        EngineStandIn.event("capabilities-fetch", uri);
        retrieveCapabilities(cb, uri);
    }

    @Implementation
    protected void retrieveCapabilities(final CapabilityAPI.CapabilitiesCallback cb, URI uri) {
        final Capabilities capabilities = capabilities(uri);
        onEngineThread(new Runnable() {
            @Override
            public void run() {
                cb.onCapabilities(capabilities);
            }
        });
    }

    @Implementation
    protected void fetchCapabilities(URI uri, boolean forceDatabaseBypass,
                                     CapabilitiesDefinitions.CapabilitiesReason reason) {
        EngineStandIn.event("capabilities-fetch", uri);
        final Capabilities capabilities = capabilities(uri);
        onEngineThread(new Runnable() {
            @Override
            public void run() {
                for (CapabilityAPI.EventCapabilitiesUpdatedCallback cb : subscribers()) {
                    cb.onEventCapabilitiesUpdated(capabilities);
                }
            }
        });
    }
}
