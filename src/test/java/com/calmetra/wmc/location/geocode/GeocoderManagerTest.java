package com.calmetra.wmc.location.geocode;

import com.calmetra.wmc.utils.PreferencesHelper;
import com.dortatra.wcl.EngineTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import servers.media.MediaServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Looking up the address of a shared location: the first lookup goes to the geocoding service and
 * answers through the callback; the same place asked again comes from the cache at once.
 * Runs in the app as it starts (its Application from the manifest).
 */
@RunWith(RobolectricTestRunner.class)
public class GeocoderManagerTest {

    private MediaServer server;

    @Before
    public void setUp() throws Exception {
        server = MediaServer.start();
        PreferencesHelper.putString(RuntimeEnvironment.getApplication(), "geocode_server_url",
                server.baseUrl() + "/geocode/json?latlng=[latlng]&sensor=true");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private GeocodeAddress lookUp(double lat, double lng, AtomicReference<GeocodeAddress> result, boolean[] called)
            throws InterruptedException {
        GeocodeAddress cached = GeocoderManager.getInstance().getGeocode(lat, lng, new GeocodeCallback() {
            @Override
            public void onResult(GeocodeAddress response) {
                result.set(response);
                called[0] = true;
            }
        });
        EngineTestSupport.await(() -> called[0] || cached != null);
        return cached;
    }

    @Test
    public void looksUpThenServesFromTheCache() throws Exception {
        AtomicReference<GeocodeAddress> result = new AtomicReference<>();
        boolean[] called = new boolean[1];
        assertNull(lookUp(38.7078, -9.1366, result, called));
        assertNotNull(result.get());
        assertEquals("Lisbon", result.get().getLocality());
        assertEquals("Rua do Arsenal 15", result.get().getAddress());

        GeocodeAddress again = lookUp(38.7078, -9.1366, new AtomicReference<GeocodeAddress>(), new boolean[1]);
        assertNotNull(again);
        assertEquals("Lisbon", again.getLocality());
        assertEquals(1, server.requests().size());
    }

    @Test
    public void placeWithNoAddressGivesNull() throws Exception {
        AtomicReference<GeocodeAddress> result = new AtomicReference<>(new GeocodeAddress());
        boolean[] called = new boolean[1];
        lookUp(0.5, 0.5, result, called);
        assertEquals(true, called[0]);
        assertNull(result.get());
    }
}
