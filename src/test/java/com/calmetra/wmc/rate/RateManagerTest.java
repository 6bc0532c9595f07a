package com.calmetra.wmc.rate;

import android.content.Context;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

    @Test
    public void alarmsAfterTheUserSentAMessagePromptUntilTheLastTry() throws Exception {
        SingleChatActivity chat = ChatSharesTest.openChat(COMLibApp.comLibInstance().uri().builder("+34600111222").build());
        AppServiceBroadcastReceiverTest.runAppService();
        assertTrue(EngineTestSupport.deliverAlarm(RateAlarmReceiver.class));
        assertEquals(0, prompts);
        assertEquals(RateManager.RateTry.FIRST_RETRY, PreferencesHelper.getGooglePlayRateTry(context));

        ((EditText) chat.findViewById(R.id.et_chat_input_message)).setText("Hello");
        chat.findViewById(R.id.ll_chat_send_button).performClick();
        for (int tries = 1; tries <= 5; tries++) {
            assertTrue(EngineTestSupport.deliverAlarm(RateAlarmReceiver.class));
            assertEquals(tries, prompts);
        }
        assertFalse(EngineTestSupport.deliverAlarm(RateAlarmReceiver.class));
        assertTrue(PreferencesHelper.getBoolean(context, "google_play_rate_show", false));
    }
}
