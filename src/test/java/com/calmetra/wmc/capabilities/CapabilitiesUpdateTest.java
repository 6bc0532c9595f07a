package com.calmetra.wmc.capabilities;


import com.calmetra.wmc.capabilities.callbacks.CapabilitiesUpdateListener;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.api.CapabilityAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Capabilities of contacts kept fresh: an update the engine reports for a number is cached (so
 * later lookups need no fetch) and handed to the listeners subscribed to that number, until they
 * unsubscribe.
 */
@RunWith(RobolectricTestRunner.class)
public class CapabilitiesUpdateTest {

    private static com.dortatra.wcl.Capabilities engineCapabilities(String number) {
        com.dortatra.wcl.Capabilities capabilities = new com.dortatra.wcl.Capabilities();
        capabilities.setUri(COMLibApp.comLibInstance().uri().builder(number).build());
        capabilities.setFeatures(new java.util.HashMap<com.dortatra.wcl.Feature, Boolean>());
        return capabilities;
    }

    @Test
    public void updatesAreCachedAndReachTheNumbersListeners() {
        CapabilitiesAPI manager = CapabilitiesManager.getInstance();
        String number = COMLibApp.phoneUtils().toInternationalFormat("+34600111222");
        final List<Capabilities> received = new ArrayList<>();
        CapabilitiesUpdateListener listener = new CapabilitiesUpdateListener() {
            @Override
            public void onCapabilitiesUpdate(Capabilities capabilities) {
                received.add(capabilities);
            }
        };
        manager.subscribeCapabilitiesUpdatedEvent(number, listener);
        assertNull(manager.retrieveCapabilities(number, false, null));

        ((CapabilityAPI.EventCapabilitiesUpdatedCallback) manager).onEventCapabilitiesUpdated(engineCapabilities(number));

        assertEquals(1, received.size());
        assertEquals(number, COMLibApp.phoneUtils().toInternationalFormat(received.get(0).getNumber()));
        assertNotNull(manager.retrieveCapabilities(number, false, null));

        manager.unsubscribeCapabilitiesUpdatedEvent(listener);
        ((CapabilityAPI.EventCapabilitiesUpdatedCallback) manager).onEventCapabilitiesUpdated(engineCapabilities(number));
        assertEquals(1, received.size());
    }
}
