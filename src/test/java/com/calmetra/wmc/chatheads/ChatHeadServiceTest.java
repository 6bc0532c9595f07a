package com.calmetra.wmc.chatheads;

import android.content.Intent;

import com.calmetra.wmc.R;
import com.calmetra.wmc.utils.IntentUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chat heads: the notification setting turns them off from Android 6 on, so a chat head sent to
 * the service there is dropped and the service stops.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatHeadServiceTest {

    @Before
    public void setUp() throws Exception {
        EngineTestSupport.awaitAppSetup();
    }

    @Test
    public void chatHeadIsDroppedWhereChatHeadsAreOff() {
        ChatHead head = new ChatHead(COMLibApp.comLibInstance().uri().builder("+34600111222").build(), "Ann", "Hi");
        Intent intent = IntentUtils.addChatHead(RuntimeEnvironment.getApplication(), head);

        ServiceController<ChatHeadService> controller = Robolectric.buildService(ChatHeadService.class, intent).create();
        controller.startCommand(0, 1);

        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void expandedChatHeadOpensItsChat() {
        ChatHead head = new ChatHead(COMLibApp.comLibInstance().uri().builder("+34600111222").build(), "Ann", "Hi");
        ChatHeadExpandedActivity activity = Robolectric.buildActivity(ChatHeadExpandedActivity.class,
                IntentUtils.openChatFromChatHead(RuntimeEnvironment.getApplication(), head)).setup().get();
        ShadowLooper.idleMainLooper();

        assertFalse(activity.isFinishing());
        assertNotNull(activity.findViewById(R.id.chat_head_close));
    }
}
