package com.calmetra.wmc.location;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.calmetra.wmc.R;
import com.dortatra.wcl.EngineTestSupport;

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
    public void sendsThePlaceShownOnTheMap() throws Exception {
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
        TextView address = (TextView) activity.findViewById(R.id.tv_location_subtitle);
        EngineTestSupport.await(() -> address.getText().length() > 0);
        assertEquals("Rua do Arsenal 15, Lisbon, Portugal", address.getText().toString());
        LocationFragment fragment = (LocationFragment) activity.getSupportFragmentManager().getFragments().get(0);

        fragment.onSendButtonClickListener();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(1, result.getIntExtra("com.ixvoza.messaging.intent.extra.LOCATION_TYPE", -1));
        assertEquals(38.7077, result.getDoubleExtra("com.ixvoza.messaging.intent.extra.LOCATION_LATITUDE", 0), 1e-6);
        assertEquals(-9.1365, result.getDoubleExtra("com.ixvoza.messaging.intent.extra.LOCATION_LONGITUDE", 0), 1e-6);
        assertEquals("CHAT", result.getStringExtra("com.ixvoza.messaging.intent.extra.PREFERRED_TECH"));
    }
}
