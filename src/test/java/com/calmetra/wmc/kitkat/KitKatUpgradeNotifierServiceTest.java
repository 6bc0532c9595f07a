package com.calmetra.wmc.kitkat;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.calmetra.wmc.chats.ui.ChatSharesTest;
import com.dortatra.wcl.EngineTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A returning user's start, with another app the default SMS app, schedules a reminder; the system
 * runs the service that the reminder's alarm names, which prompts to make the app the default SMS app.
 */
@RunWith(RobolectricTestRunner.class)
public class KitKatUpgradeNotifierServiceTest {

    @Test
    public void remindsWhenAnotherAppIsTheDefaultSmsApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EngineTestSupport.awaitAppSetup();
        ChatSharesTest.returningUser();
        EngineTestSupport.await(() -> EngineTestSupport.scheduledAlarm(KitKatUpgradeNotifierService.class) != null);
        Intent reminder = shadowOf(EngineTestSupport.scheduledAlarm(KitKatUpgradeNotifierService.class).operation).getSavedIntent();
        Robolectric.buildService(KitKatUpgradeNotifierService.class, reminder).create().get().onHandleIntent(reminder);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(1007));
    }
}
