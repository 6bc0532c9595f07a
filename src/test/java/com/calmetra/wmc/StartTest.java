package com.calmetra.wmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.calmetra.wmc.chats.ui.ChatListFragment;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.dortatra.wcl.EngineTestSupport;
import com.ixvoza.common_library.COMLibImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start as the system runs it: the Application from the manifest, then the
 * launcher, which opens the navigation screen with the chat list once the engine is set up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesTheChatListOnceSetupCompletes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof COMLibImpl);
        // A returning user: the first-run screens were done and SMS may be read.
        PreferencesHelper.setSplashScreenShown(app);
        PreferencesHelper.setWizardShown();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.SEND_SMS);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        TabNavActivity splash = Robolectric.buildActivity(TabNavActivity.class, launch).setup().get();
        EngineTestSupport.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).peekNextStartedActivity();
        assertTrue(COMLibImpl.isCOMLibSetupCompleted());
        assertNotNull("the splash opened nothing", next);
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());

        NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
        Fragment shown = navigation.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
        assertTrue(shown instanceof ChatListFragment);
        assertTrue(shown.isVisible());
    }
}
