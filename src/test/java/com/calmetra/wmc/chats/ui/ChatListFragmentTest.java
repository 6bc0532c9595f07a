package com.calmetra.wmc.chats.ui;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmetra.wmc.NavigationActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.dortatra.wcl.EngineTestSupport;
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
 * The chat list, the app's first screen: with no conversations in the history it says so.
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
}
