package com.ixvoza.messaging;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The watch screen started the way NotificationUpdateService starts it: it shows its record
 * controls and starts the notification listener service.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchRecorderTest {

    @Test
    public void watchScreenShowsRecordControlsAndStartsListener() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("com.ixvoza.messaging.intent.extra.USERNAME", "tel:+15550100");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertNotNull(activity.findViewById(R.id.action_record));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_actions_wrapper).getVisibility());
        boolean listenerStarted = false;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            listenerStarted |= NotificationUpdateService.class.getName().equals(next.getComponent().getClassName());
        }
        assertTrue("notification listener not started", listenerStarted);
    }
}
