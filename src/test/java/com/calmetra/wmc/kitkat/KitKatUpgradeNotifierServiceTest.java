package com.calmetra.wmc.kitkat;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.calmetra.wmc.WmcApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reminder alarm's service prompts to make the app the default SMS app when it is not.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KitKatUpgradeNotifierServiceTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new WmcApplication().onCreate(app);
    }

    @Test
    public void remindsWhenAnotherAppIsTheDefaultSmsApp() {
        KitKatUpgradeNotifierService service = Robolectric.buildService(KitKatUpgradeNotifierService.class).create().get();
        service.onStart(new Intent(app, KitKatUpgradeNotifierService.class), 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(1007));
    }
}
