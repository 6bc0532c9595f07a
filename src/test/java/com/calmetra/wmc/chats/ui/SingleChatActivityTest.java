package com.calmetra.wmc.chats.ui;

import android.content.Intent;

import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.IntentUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.TestCOMLibApp;
import com.dortatra.wcl.URI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;

/**
 * A one-to-one chat opens from the intent the app builds for it (IntentUtils.openChat).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCOMLibApp.class)
public class SingleChatActivityTest {

    @Before
    public void setUp() {
        // What the Application does for the messaging part at its start (COMLibImpl.onCreate).
        new WmcApplication().onCreate(RuntimeEnvironment.getApplication());
    }

    @Test
    public void openChatShowsTheChatScreen() {
        URI peer = COMLibApp.comLibInstance().uri().builder("+34600111222").build();
        Intent intent = IntentUtils.openChat(RuntimeEnvironment.getApplication(), peer);

        SingleChatActivity activity = Robolectric.buildActivity(SingleChatActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_chat_fragment) instanceof SingleChatFragment);
    }
}
