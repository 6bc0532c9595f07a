package com.calmetra.wmc.rate;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calmetra.wmc.AppServiceBroadcastReceiverTest;
import com.calmetra.wmc.NavigationActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.ChatSharesTest;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.clientsettings.ClientSettingsDownloadTest;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;

import com.calmetra.wmc.utils.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.ClientSettingsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rate-the-app prompt: the app's service schedules the first alarm; an alarm before the user
 * sent anything only retries the next day; once the user has sent a message, each alarm prompts
 * and schedules the next one step later, until the last try prompts once more and schedules none;
 * the chat list's rate bar then says what it asks and opens the store page.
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
        // the client settings at the loopback server don't exclude this phone from the rate bar
        ClientSettingsServer settings = new ClientSettingsServer();
        EngineTestSupport.pointEngineSettings("clientsettings", settings.url());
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

        NavigationActivity list = ChatSharesTest.returningUser();
        ClientSettingsDownloadTest.networkUp();
        View bar = list.findViewById(R.id.ll_google_play);
        EngineTestSupport.await(bar::isShown);
        assertEquals(context.getString(R.string.recent_rate_app_prompt), ((TextView) ((ViewGroup) bar).getChildAt(0)).getText().toString());
        shadowOf(list).clearNextStartedActivities();
        bar.performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.ixvoza.messaging",
                shadowOf(list).getNextStartedActivity().getDataString());
        settings.stop();
    }
}
