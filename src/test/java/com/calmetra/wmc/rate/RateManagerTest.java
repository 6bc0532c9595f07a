package com.calmetra.wmc.rate;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.calmetra.wmc.utils.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rate-the-app prompt: each try from the second on prompts and schedules the next alarm one
 * step later; the last try prompts once more and never schedules again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RateManagerTest {

    private Context context;
    private int prompts;
    private final RateListener listener = new RateListener() {
        @Override
        public void triggerRate() {
            prompts++;
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        RateManager.INSTANCE.subscribeRateManager(listener);
    }

    @After
    public void tearDown() {
        RateManager.INSTANCE.unsubscribeRateManager(listener);
    }

    private AlarmManager alarms() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void secondTryPromptsAndSchedulesTheThird() {
        PreferencesHelper.setGooglePlayRateTry(context, RateManager.RateTry.SECOND_TRY);

        RateManager.INSTANCE.scheduleNextRateAlarm();

        assertEquals(1, prompts);
        assertEquals(RateManager.RateTry.THIRD_TRY, PreferencesHelper.getGooglePlayRateTry(context));
        assertTrue(PreferencesHelper.getBoolean(context, "google_play_rate_show", false));
        assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());
        // The next alarm is pending, so asking again neither prompts nor reschedules.
        RateManager.INSTANCE.scheduleNextRateAlarm();
        assertEquals(1, prompts);
    }

    @Test
    public void lastTryPromptsOnceAndStops() {
        PreferencesHelper.setGooglePlayRateTry(context, RateManager.RateTry.LAST_TRY);

        RateManager.INSTANCE.scheduleNextRateAlarm();
        RateManager.INSTANCE.scheduleNextRateAlarm();

        assertEquals(1, prompts);
        assertTrue(PreferencesHelper.getBoolean(context, "google_play_rate_dont_show_again", false));
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
    }

    @Test
    public void firstRunOnlySchedules() {
        RateManager.INSTANCE.scheduleNextRateAlarm();

        assertEquals(0, prompts);
        assertFalse(PreferencesHelper.getBoolean(context, "google_play_rate_show", false));
        assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());
    }
}
