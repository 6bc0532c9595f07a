package com.calmetra.wmc.kitkat;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reminder alarm's service prompts to make the app the default SMS app when it is not.
 * Runs with the app's own Application (the notification path reads the web access state).
 */
@RunWith(RobolectricTestRunner.class)
public class KitKatUpgradeNotifierServiceTest {

    @Test
    public void remindsWhenAnotherAppIsTheDefaultSmsApp() {
        Application app = RuntimeEnvironment.getApplication();
        KitKatUpgradeNotifierService service = Robolectric.buildService(KitKatUpgradeNotifierService.class).create().get();
        service.onHandleIntent(new Intent(app, KitKatUpgradeNotifierService.class));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(1007));
    }
}
