package com.calmetra.wmc.chats.ui;

import android.content.Intent;
import android.os.Looper;

import com.calmetra.wmc.R;
import com.calmetra.wmc.utils.IntentUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.URI;
import com.ixvoza.common_library.COMLibImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A group chat opens from the intent the app builds for it (IntentUtils.openGroupChat).
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatActivityTest {

    @Before
    public void setUp() throws Exception {
        for (long until = System.currentTimeMillis() + 20000;
                !COMLibImpl.isCOMLibSetupCompleted() && System.currentTimeMillis() < until; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(COMLibImpl.isCOMLibSetupCompleted());
    }

    @Test
    public void openGroupChatShowsTheGroupScreen() {
        URI group = COMLibApp.comLibInstance().uri().builder("sip:group1@conference.example.com;user=conference").build();
        assertTrue(GroupChatUtils.isGroupChatURI(group));
        Intent intent = IntentUtils.openGroupChat(RuntimeEnvironment.getApplication(), group, false);

        GroupChatActivity activity = Robolectric.buildActivity(GroupChatActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_chat_fragment) instanceof GroupChatFragment);
    }
}
