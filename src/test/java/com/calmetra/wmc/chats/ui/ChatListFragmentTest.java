package com.calmetra.wmc.chats.ui;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calmetra.wmc.NavigationActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.HistoryID;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.EngineStandIn;
import com.dortatra.wcl.standin.ShadowChatMessage;
import com.ixvoza.common_library.COMLibImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat list, the app's first screen: it shows the last message of each conversation in the
 * history, and says so when there are none.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatListFragmentTest {

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A returning user: the first-run screens were done and SMS may be read.
        PreferencesHelper.setSplashScreenShown(app);
        PreferencesHelper.setWizardShown();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.SEND_SMS);
        for (long until = System.currentTimeMillis() + 20000;
                !COMLibImpl.isCOMLibSetupCompleted() && System.currentTimeMillis() < until; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(COMLibImpl.isCOMLibSetupCompleted());
    }

    @Test
    public void emptyHistoryShowsNoChats() throws Exception {
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // The history is loaded on the engine's thread and shown on the main one.
        EngineTestSupport.drainEngineThread();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
        assertTrue(fragment instanceof ChatListFragment);
        View view = fragment.getView();
        RecyclerView list = (RecyclerView) view.findViewById(R.id.lv_chats);
        assertNotNull(list.getAdapter());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.GONE, view.findViewById(R.id.tv_loading_chats).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.tv_no_chats).getVisibility());
    }

    @Test
    public void receivedMessageShowsItsConversation() throws Exception {
        URI peer = COMLibApp.comLibInstance().uri().builder("+34600111222").build();
        ChatMessage message = ShadowChatMessage.make(peer, "See you at eight", new MediaType("text/plain"),
                ChatMessage.Tech.TECH_IM, "", true, ChatMessage.State.STATE_RECEIVED);
        HistoryEntry header = new HistoryEntryData<ChatMessage>(peer, new HistoryID(HistoryDefinitions.HISTORY_ENTRY_CHAT,
                message.getId()), false, String.valueOf(message.getTimestamp().getTime()), message.getTimestamp());
        EngineStandIn.keepHistory(new HistoryEntryData<ChatMessage>(header, message));

        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        EngineTestSupport.drainEngineThread();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
        View view = fragment.getView();
        RecyclerView list = (RecyclerView) view.findViewById(R.id.lv_chats);
        assertEquals(1, ((ChatListAdapter) list.getAdapter()).getItemCountNoLoadMore());
        assertEquals(peer, ((ChatListAdapter) list.getAdapter()).getItem(0).getPeer());
        assertEquals(View.GONE, view.findViewById(R.id.tv_no_chats).getVisibility());

        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        TextView lastMessage = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_last_message);
        assertTrue(lastMessage.getText().toString(), lastMessage.getText().toString().contains("See you at eight"));
    }
}
