package com.calmetra.wmc.rate;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;
import android.widget.EditText;

import com.calmetra.wmc.AppServiceBroadcastReceiverTest;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.ChatSharesTest;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;

import com.calmetra.wmc.utils.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rate-the-app prompt: the app's service schedules the first alarm; an alarm before the user
 * sent anything only retries the next day; once the user has sent a message, each alarm prompts
 * and schedules the next one step later, until the last try prompts once more and schedules none.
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
        RateManager.INSTANCE.subscribeRateManager(listener);
    }

    @After
    public void tearDown() {
        RateManager.INSTANCE.unsubscribeRateManager(listener);
    }

    /** The system, once the time comes, delivers the rate alarm that the app holds at the AlarmManager; false if none. */
    private boolean deliverRateAlarm() throws Exception {
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getComponent()
                    .getClassName().equals(RateAlarmReceiver.class.getName())) {
                SystemClock.setCurrentTimeMillis(alarm.triggerAtTime);
                alarms.fireAlarm(alarm);
                ShadowLooper.idleMainLooper();
                EngineTestSupport.drainEngineThread();
                return true;
            }
        }
        return false;
    }

    @Test
    public void alarmsAfterTheUserSentAMessagePromptUntilTheLastTry() throws Exception {
        SingleChatActivity chat = ChatSharesTest.openChat(COMLibApp.comLibInstance().uri().builder("+34600111222").build());
        AppServiceBroadcastReceiverTest.runAppService();
        assertTrue(deliverRateAlarm());
        assertEquals(0, prompts);
        assertEquals(RateManager.RateTry.FIRST_RETRY, PreferencesHelper.getGooglePlayRateTry(context));

        ((EditText) chat.findViewById(R.id.et_chat_input_message)).setText("Hello");
        chat.findViewById(R.id.ll_chat_send_button).performClick();
        for (int tries = 1; tries <= 5; tries++) {
            assertTrue(deliverRateAlarm());
            assertEquals(tries, prompts);
        }
        assertFalse(deliverRateAlarm());
        assertTrue(PreferencesHelper.getBoolean(context, "google_play_rate_show", false));
    }
}
