/*
 * Stand-in (engine): see EngineStandIn. The engine's capability discovery: a fetch is answered on
 * the engine's thread with the capabilities it holds for the peer. With no network to ask, it holds
 * only the features handed to it as the network's answer for a peer (peerFeatures); any other peer
 * answers with no features, as a phone without RCS does.
 */
package com.dortatra.wcl.standin;

import android.os.Handler;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Capabilities;
import com.dortatra.wcl.CapabilitiesDefinitions;
import com.dortatra.wcl.Feature;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.CapabilityAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(value = CapabilityAPI.class, isInAndroidSdk = false)
public class ShadowCapabilityAPI {
    private static final Map<String, String[]> sPeerFeatures = new HashMap<>();

    /** Keeps the features (descriptors) the network reports for a peer, by its number. */
    public static synchronized void peerFeatures(String number, String... descriptors) {
        sPeerFeatures.put(digits(number), descriptors);
    }

    private static String digits(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }

    @Implementation
    protected void fetchCapabilitiesWithCallback(final CapabilityAPI.CapabilitiesCallback cb, URI uri,
                                                 boolean forceDatabaseBypass,
                                                 CapabilitiesDefinitions.CapabilitiesReason reason) {
        EngineStandIn.event("capabilities-fetch", uri);
        final Capabilities capabilities = new Capabilities();
        capabilities.setUri(uri);
        Map<Feature, Boolean> features = new HashMap<>();
        synchronized (ShadowCapabilityAPI.class) {
            String[] descriptors = sPeerFeatures.get(digits(uri.getUsername()));
            for (int i = 0; descriptors != null && i < descriptors.length; i++) {
                features.put(new Feature(descriptors[i]), true);
            }
        }
        capabilities.setFeatures(features);
        new Handler(COMLibApp.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                cb.onCapabilities(capabilities);
            }
        });
    }
}
