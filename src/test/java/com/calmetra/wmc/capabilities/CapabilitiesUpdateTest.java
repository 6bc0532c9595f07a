package com.calmetra.wmc.capabilities;


import com.calmetra.wmc.capabilities.callbacks.CapabilitiesUpdateListener;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.CapabilitiesDefinitions;
import com.dortatra.wcl.EngineTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Capabilities of contacts kept fresh: the update the engine reports for a number the app
 * refreshes is cached (so later lookups need no fetch) and handed to the listeners subscribed to that number, until they
 * unsubscribe.
 */
@RunWith(RobolectricTestRunner.class)
public class CapabilitiesUpdateTest {

    @Test
    public void updatesAreCachedAndReachTheNumbersListeners() throws InterruptedException {
        EngineTestSupport.awaitAppSetup();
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

        // The periodic refresh (NotifierService does it for a contact's numbers) asks the engine,
        // which reports the number's capabilities as an update.
        manager.fetchCapabilities(number, CapabilitiesDefinitions.CapabilitiesReason.CAPABILITIES_REASON_PERIODIC_REFRESH);
        EngineTestSupport.drainEngineThread();

        assertEquals(1, received.size());
        assertEquals(number, COMLibApp.phoneUtils().toInternationalFormat(received.get(0).getNumber()));
        assertNotNull(manager.retrieveCapabilities(number, false, null));

        manager.unsubscribeCapabilitiesUpdatedEvent(listener);
        manager.fetchCapabilities(number, CapabilitiesDefinitions.CapabilitiesReason.CAPABILITIES_REASON_PERIODIC_REFRESH);
        EngineTestSupport.drainEngineThread();
        assertEquals(1, received.size());
    }
}
