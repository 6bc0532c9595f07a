package com.calmetra.wmc.location;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import com.calmetra.wmc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sending a location from the location screen: a place opened on the map (type 1) is sent back to
 * the chat with its coordinates and the chosen tech once its address line is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {

    @Test
    public void sendsThePlaceShownOnTheMap() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationActivity.class)
                .putExtra("com.ixvoza.messaging.intent.extra.LOCATION_TYPE", 1)
                .putExtra("com.ixvoza.messaging.intent.extra.LOCATION_NAME", "Harbour")
                .putExtra("com.ixvoza.messaging.intent.extra.LOCATION_LATITUDE", 38.7077)
                .putExtra("com.ixvoza.messaging.intent.extra.LOCATION_LONGITUDE", -9.1365)
                .putExtra("com.ixvoza.messaging.intent.extra.PREFERRED_TECH", "CHAT");
        ActivityController<LocationActivity> controller = Robolectric.buildActivity(LocationActivity.class, intent).setup();
        LocationActivity activity = controller.get();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // a tap on the send button (a touch, on screen coordinates)
        int[] at = new int[2];
        activity.findViewById(R.id.btn_primary).getLocationOnScreen(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.findViewById(R.id.fab_send).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 5, at[1] + 5, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(1, result.getIntExtra("com.ixvoza.messaging.intent.extra.LOCATION_TYPE", -1));
        assertEquals(38.7077, result.getDoubleExtra("com.ixvoza.messaging.intent.extra.LOCATION_LATITUDE", 0), 1e-6);
        assertEquals(-9.1365, result.getDoubleExtra("com.ixvoza.messaging.intent.extra.LOCATION_LONGITUDE", 0), 1e-6);
        assertEquals("CHAT", result.getStringExtra("com.ixvoza.messaging.intent.extra.PREFERRED_TECH"));
    }
}
