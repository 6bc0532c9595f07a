package com.calmetra.wmc.chats.ui;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmetra.wmc.NavigationActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.TestCOMLibApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's first screen: the navigation screen shows the chat list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCOMLibApp.class)
public class ChatListFragmentTest {

    @Before
    public void setUp() {
        // What the Application does for the messaging part at its start (COMLibImpl.onCreate).
        new WmcApplication().onCreate(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(WmcApplication.class, "comLibLoaded", true);
        PreferencesHelper.setSplashScreenShown(RuntimeEnvironment.getApplication());
        // The onboarding wizard was seen (its setter also tells the engine's app settings, which
        // the test application doesn't have).
        PreferencesHelper.getEditor(RuntimeEnvironment.getApplication()).putBoolean("oobe_wizard_seen", true).commit();
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(WmcApplication.class, "comLibLoaded", false);
    }

    @Test
    public void navigationScreenShowsTheChatList() throws InterruptedException {
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // The history is loaded on the engine's thread and shown on the main one.
        EngineTestSupport.drainEngineThread();
        ShadowLooper.idleMainLooper();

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
