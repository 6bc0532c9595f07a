package com.calmetra.wmc.rate;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.ChatSharesTest;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.URI;

import com.calmetra.wmc.utils.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rate-the-app prompt: each try from the second on prompts and schedules the next alarm one
 * step later; the last try prompts once more and never schedules again; the alarm moves a user who
 * has sent messages on to the second try, which prompts.
 * Runs in the app as it starts (its Application from the manifest).
 */
@RunWith(RobolectricTestRunner.class)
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
        // Whatever the start scheduled, each case begins with no pending alarm and no prompt.
        PreferencesHelper.putLong(context, "google_play_rate_next_schedule_date", 0);
        PreferencesHelper.putBoolean(context, "google_play_rate_show", false);
        PreferencesHelper.putBoolean(context, "google_play_rate_dont_show_again", false);
        RateManager.INSTANCE.subscribeRateManager(listener);
    }

    @After
    public void tearDown() {
        RateManager.INSTANCE.unsubscribeRateManager(listener);
    }

    private long nextAlarm() {
        return PreferencesHelper.getLong(context, "google_play_rate_next_schedule_date", 0);
    }

    @Test
    public void secondTryPromptsAndSchedulesTheThird() {
        PreferencesHelper.setGooglePlayRateTry(context, RateManager.RateTry.SECOND_TRY);

        RateManager.INSTANCE.scheduleNextRateAlarm();

        assertEquals(1, prompts);
        assertEquals(RateManager.RateTry.THIRD_TRY, PreferencesHelper.getGooglePlayRateTry(context));
        assertTrue(PreferencesHelper.getBoolean(context, "google_play_rate_show", false));
        assertTrue(nextAlarm() > System.currentTimeMillis());
        // The next alarm is pending, so asking again neither prompts nor moves on.
        RateManager.INSTANCE.scheduleNextRateAlarm();
        assertEquals(1, prompts);
        assertEquals(RateManager.RateTry.THIRD_TRY, PreferencesHelper.getGooglePlayRateTry(context));
    }

    @Test
    public void lastTryPromptsOnceAndStops() {
        PreferencesHelper.setGooglePlayRateTry(context, RateManager.RateTry.LAST_TRY);

        RateManager.INSTANCE.scheduleNextRateAlarm();
        RateManager.INSTANCE.scheduleNextRateAlarm();

        assertEquals(1, prompts);
        assertTrue(PreferencesHelper.getBoolean(context, "google_play_rate_dont_show_again", false));
        assertEquals(0, nextAlarm());
    }

    @Test
    public void firstRunOnlySchedules() {
        PreferencesHelper.setGooglePlayRateTry(context, RateManager.RateTry.FIRST_RUN);

        RateManager.INSTANCE.scheduleNextRateAlarm();

        assertEquals(0, prompts);
        assertFalse(PreferencesHelper.getBoolean(context, "google_play_rate_show", false));
        assertTrue(nextAlarm() > System.currentTimeMillis());
    }

    @Test
    public void alarmAfterTheUserSentAMessagePromptsTheSecondTry() throws Exception {
        EngineTestSupport.awaitAppSetup();
        PreferencesHelper.setGooglePlayRateTry(context, RateManager.RateTry.FIRST_RETRY);
        URI peer = COMLibApp.comLibInstance().uri().builder("+34600111222").build();
        SingleChatActivity chat = ChatSharesTest.openChat(peer);
        ((EditText) chat.findViewById(R.id.et_chat_input_message)).setText("Hello");
        chat.findViewById(R.id.ll_chat_send_button).performClick();

        // The system delivers the rate alarm, now due; the app counts the messages sent on the engine's thread
        PreferencesHelper.putLong(context, "google_play_rate_next_schedule_date", 0);
        context.sendBroadcast(new Intent(context, RateAlarmReceiver.class));
        EngineTestSupport.await(() -> prompts > 0);

        assertEquals(1, prompts);
        assertEquals(RateManager.RateTry.THIRD_TRY, PreferencesHelper.getGooglePlayRateTry(context));
    }
}
