package com.calmetra.wmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.calmetra.wmc.chats.ui.ChatListFragment;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.standin.ShadowReportAPI;
import com.ixvoza.common_library.COMLibImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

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

    /** Another RCS client is installed, enabled in its settings, which hold another flag first. */
    public static void installOtherEnabledJoynClient(Application app) throws Exception {
        ApplicationInfo other = new ApplicationInfo();
        other.packageName = "com.example.rcs";
        other.dataDir = app.getDir("other-client", 0).getPath();
        other.metaData = new Bundle();
        other.metaData.putBoolean("gsma.joyn.client", true);
        File prefs = new File(other.dataDir, "shared_prefs/gsma.joyn.preferences.xml");
        prefs.getParentFile().mkdirs();
        Files.write(prefs.toPath(), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                + "    <boolean name=\"gsma.joyn.first_run\" value=\"false\" />\n"
                + "    <boolean name=\"gsma.joyn.enabled\" value=\"true\" />\n</map>\n").getBytes("UTF-8"));
        PackageInfo info = new PackageInfo();
        info.packageName = other.packageName;
        info.applicationInfo = other;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void anotherEnabledJoynClientIsReportedAtTheStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installOtherEnabledJoynClient(app);
        PreferencesHelper.setSplashScreenShown(app);
        PreferencesHelper.setWizardShown();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        TabNavActivity splash = Robolectric.buildActivity(TabNavActivity.class, launch).setup().get();
        EngineTestSupport.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Robolectric.buildActivity(NavigationActivity.class, shadowOf(splash).peekNextStartedActivity()).setup();
        // the app's start reports the other RCS client as enabled
        String check = "RID_UX_LIFECYCLE_ANOTHER_RCS_SERVICE_CHECK:";
        EngineTestSupport.await(() -> ShadowReportAPI.reports().stream().anyMatch(r -> r.startsWith(check)));
        String report = ShadowReportAPI.reports().stream().filter(r -> r.startsWith(check)).findFirst().get();
        assertTrue(report, report.contains("RKEY_UX_RESULT=true") && report.contains("RKEY_UX_NAME=com.example.rcs"));
    }
}
