package com.ixvoza.messaging;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The watch screen started the way NotificationUpdateService starts it: it shows its record
 * controls and starts the notification listener service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WatchRecorderTest {

    @Test
    public void watchScreenShowsRecordControlsAndStartsListener() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("com.ixvoza.messaging.intent.extra.USERNAME", "tel:+15550100");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertNotNull(activity.findViewById(R.id.action_record));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_actions_wrapper).getVisibility());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationUpdateService.class.getName(), service.getComponent().getClassName());
    }
}
