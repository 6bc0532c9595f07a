package com.ixvoza.glympseextension.geocoder;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.os.ResultReceiver;
import android.widget.ListView;
import android.widget.TextView;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GPlaceSearchResult;
import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.selectdestination.SetDestinationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static com.ixvoza.glympseextension.LocationTestSupport.deviceWithShareService;
import static com.ixvoza.glympseextension.LocationTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Address look-up: the service answers a place's address from the device's geocoder, and falls
 * back to the coordinates when it knows none.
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
    public void answersFromTheGeocoderElseWithTheCoordinates() {
        Bundle near = lookUp(BrirotoFactory.createPlace(38.7077, -9.1365, "Office"));
        assertEquals("Rua do Arsenal 15", near.getString("RESULT_DATA_KEY"));
        assertTrue(near.getBoolean("RESULT_GEOCODE_SUCCESS"));

        Bundle unknown = lookUp(BrirotoFactory.createPlace(0.5, 0.5, "Sea"));
        assertEquals("0.500000, 0.500000", unknown.getString("RESULT_DATA_KEY"));
        assertFalse(unknown.getBoolean("RESULT_GEOCODE_SUCCESS"));
    }

    /** What the destination screen lists for a name searched: the first place's name, or "". */
    private static String search(SetDestinationActivity screen, String name) {
        ((TextView) screen.findViewById(R.id.custom_search_edittext)).setText(name);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle(() -> !screen.findViewById(R.id.search_spinner).isShown());
        ListView list = screen.findViewById(R.id.results_list);
        return list.isShown() && list.getCount() > 0 ? ((GPlaceSearchResult) list.getItemAtPosition(0)).getName() : "";
    }

    @Test
    public void destinationsSearchedByNameAreFound() {
        deviceWithShareService();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.40);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(here);
        SetDestinationActivity screen = Robolectric.buildActivity(SetDestinationActivity.class).setup().get();
        settle();

        assertEquals("Alexanderplatz", search(screen, "Alexanderplatz"));
        assertEquals("Brandenburger Tor", search(screen, "brandenburger"));
        assertEquals("", search(screen, "Atlantis"));
    }
}
