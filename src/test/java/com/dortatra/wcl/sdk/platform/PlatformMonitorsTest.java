package com.dortatra.wcl.sdk.platform;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.standin.EngineStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The platform monitors, registered at the engine's start, tell the engine about power, screen, alarms and shutdown. */
@RunWith(RobolectricTestRunner.class)
public class PlatformMonitorsTest {

    @Test
    public void systemBroadcastsReachTheEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EngineStandIn.clearEvents();

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent("com.dortatra.wcl.sdk.platform.intent.action.ACTION_PARTIAL_WAKEUP"));
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();
        // The power and screen monitors take their broadcasts on the SDK's worker thread.
        EngineTestSupport.drainEngineThread();

        List<String> events = EngineStandIn.events();
        assertTrue(events.toString(), events.contains("power:true"));
        assertTrue(events.toString(), events.contains("screen:false"));
        assertTrue(events.toString(), events.contains("alarm:"));
        assertTrue(events.toString(), events.contains("shutdown:0"));
    }
}
