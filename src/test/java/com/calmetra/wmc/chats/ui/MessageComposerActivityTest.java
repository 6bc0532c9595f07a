package com.calmetra.wmc.chats.ui;

import android.content.Intent;

import com.calmetra.wmc.R;
import com.calmetra.wmc.utils.IntentUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.EngineStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The message composer, opened with a text for a number (as other apps share text to the app).
 */
@RunWith(RobolectricTestRunner.class)
public class MessageComposerActivityTest {

    @Before
    public void setUp() throws Exception {
        EngineTestSupport.awaitAppSetup();
    }

    @Test
    public void textForANumberIsSentAndTheChatOpens() throws Exception {
        // The app is the default SMS app, so a text to a number may go as SMS.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
        URI peer = COMLibApp.comLibInstance().uri().builder("+34600111222").build();
        Intent intent = IntentUtils.openMessageComposerTextMessage(RuntimeEnvironment.getApplication(), "Hi from the composer", peer);
        MessageComposerActivity activity = Robolectric.buildActivity(MessageComposerActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_chat_fragment) instanceof MessageComposerFragment);

        EngineStandIn.clearEvents();
        activity.findViewById(R.id.ll_chat_send_button).performClick();
        EngineTestSupport.drainEngineThread();
        ShadowLooper.idleMainLooper();
        boolean sent = false;
        for (String event : EngineStandIn.events()) {
            sent |= event.startsWith("chat-send:") && event.endsWith(":Hi from the composer");
        }
        assertTrue(EngineStandIn.events().toString(), sent);
        // The composer hands over to the chat with that number.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleChatActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
