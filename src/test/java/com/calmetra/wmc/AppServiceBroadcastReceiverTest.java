package com.calmetra.wmc;

import android.app.Application;
import android.content.Intent;

import com.dortatra.wcl.COMLibApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The engine's start-up broadcast starts the app's background service while the engine is not
 * loaded. Runs with the app's own Application.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServiceBroadcastReceiverTest {

    private static void setEngineLoaded(boolean loaded) throws Exception {
        Field field = COMLibApp.class.getDeclaredField("sCOMLibLoaded");
        field.setAccessible(true);
        field.setBoolean(null, loaded);
    }

    @After
    public void tearDown() throws Exception {
        setEngineLoaded(true);
    }

    @Test
    public void startupBroadcastStartsTheServiceWhenTheEngineIsNotLoaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        setEngineLoaded(false);
        shadowOf(app).clearStartedServices();

        app.sendBroadcast(new Intent("com.dortatra.wcl.sdk.sms.STARTUP_SERVICE").setClass(app, AppServiceBroadcastReceiver.class));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(AppService.class.getName(), started.getComponent().getClassName());
    }
}
