package com.dortatra.wcl.sdk.push.gcm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calmetra.wmc.gcm.MyGcmListenerService;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.standin.EngineStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Push: a message that the system delivers to the app's push service is handed to the engine's
 * push provider, which the engine made at start.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    @Test
    public void deliveredPushReachesTheEngine() throws Exception {
        EngineTestSupport.awaitAppSetup();
        EngineStandIn.clearEvents();

        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("from", "sender-1");
        intent.putExtra("type", "sync");
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);

        // The phone has Play services: the message goes to the engine.
        assertTrue(EngineStandIn.events().toString(), EngineStandIn.events().contains("push:{type=sync}"));
        assertFalse(GCMMessageReceiver.wasLaunchTriggeredByPush());
    }
}
