package com.calmetra.wmc.kitkat;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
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
        // the alarm goes off: the system starts the service with the reminder's intent
        EngineTestSupport.deliverAlarm(KitKatUpgradeNotifierService.class);
        Intent reminder;
        do reminder = shadowOf(app).getNextStartedService(); // (the app's start started others)
        while (!new ComponentName(app, KitKatUpgradeNotifierService.class).equals(reminder.getComponent()));
        Robolectric.buildIntentService(KitKatUpgradeNotifierService.class, reminder).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(1007));
    }
}
