package com.ixvoza.glympseextension.geocoder;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.os.ResultReceiver;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GPlace;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.ixvoza.glympseextension.LocationTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Address look-up: the service answers a place's address from the cache of chosen destinations,
 * else from the device's geocoder, and falls back to the coordinates when neither knows it.
 */
@RunWith(RobolectricTestRunner.class)
public class GeocoderServiceTest {

    private static Bundle lookUp(GPlace place) {
        Application app = RuntimeEnvironment.getApplication();
        final Bundle[] result = {null};
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle data) {
                result[0] = data;
            }
        };
        settle();
        shadowOf(app).clearStartedServices(); // the app's start starts its own services
        GeocoderService.startGeocode(app, receiver, place);
        Intent request = shadowOf(app).getNextStartedService();
        Robolectric.buildService(GeocoderService.class, request).create().startCommand(0, 1);
        settle(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void answersFromTheCacheElseWithTheCoordinates() {
        GPlace office = BrirotoFactory.createPlace(51.5007, -0.1246, "Office");

        Bundle unknown = lookUp(office);
        assertEquals("51.500700, -0.124600", unknown.getString("RESULT_DATA_KEY"));
        assertFalse(unknown.getBoolean("RESULT_GEOCODE_SUCCESS"));

        AddressCache.store(new LatLng(51.5007, -0.1246), "1 Main Street, London");
        Bundle known = lookUp(office);
        assertEquals("1 Main Street, London", known.getString("RESULT_DATA_KEY"));
        assertTrue(known.getBoolean("RESULT_GEOCODE_SUCCESS"));
    }
}
