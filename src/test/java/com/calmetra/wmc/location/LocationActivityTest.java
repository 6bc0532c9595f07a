package com.calmetra.wmc.location;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.calmetra.wmc.R;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.dortatra.wcl.EngineTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sending a location from the location screen: the current location (type 2) that the phone's GPS
 * finds is sent back to the chat with its coordinates and the chosen tech once its address shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {

    /**
     * On the location screen, the phone's GPS finds the user (accuracy 12.5 m); once the screen shows
     * the address, the user taps send (a touch, on screen coordinates: the toggle answers touches).
     */
    public static void sendCurrentLocation(LocationActivity screen) throws InterruptedException {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.7077);
        here.setLongitude(-9.1365);
        here.setAccuracy(12.5f);
        shadowOf(screen.getSystemService(LocationManager.class)).simulateLocation(here);
        EngineTestSupport.await(() -> screen.findViewById(R.id.ll_bottom_wrapper).isShown()
                && ((TextView) screen.findViewById(R.id.tv_location_title)).getText().length() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        int[] at = new int[2];
        screen.findViewById(R.id.btn_primary).getLocationOnScreen(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            screen.findViewById(R.id.fab_send).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 5, at[1] + 5, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void sendsTheCurrentLocation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // the address lookup goes to this machine, which serves none here
        PreferencesHelper.putString(app, "geocode_server_url", "http://127.0.0.1:9/geocode/json?latlng=[latlng]");
        Intent intent = new Intent(app, LocationActivity.class)
                .putExtra("com.ixvoza.messaging.intent.extra.LOCATION_TYPE", 2)
                .putExtra("com.ixvoza.messaging.intent.extra.PREFERRED_TECH", "CHAT");
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
        sendCurrentLocation(activity);
        // the phone's geocoder named the street
        assertTrue(((TextView) activity.findViewById(R.id.tv_location_title)).getText().toString().startsWith("Rua do Arsenal 15"));
        assertEquals("Lisbon, Portugal", ((TextView) activity.findViewById(R.id.tv_location_subtitle)).getText().toString());

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(2, result.getIntExtra("com.ixvoza.messaging.intent.extra.LOCATION_TYPE", -1));
        assertEquals(38.7077, result.getDoubleExtra("com.ixvoza.messaging.intent.extra.LOCATION_LATITUDE", 0), 1e-6);
        assertEquals(-9.1365, result.getDoubleExtra("com.ixvoza.messaging.intent.extra.LOCATION_LONGITUDE", 0), 1e-6);
        assertEquals("CHAT", result.getStringExtra("com.ixvoza.messaging.intent.extra.PREFERRED_TECH"));
    }
}
