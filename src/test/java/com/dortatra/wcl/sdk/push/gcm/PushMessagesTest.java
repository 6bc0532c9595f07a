package com.dortatra.wcl.sdk.push.gcm;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.calmetra.wmc.gcm.MyGcmListenerService;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.standin.EngineStandIn;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Push: a message that the system delivers to the app's push service is handed to the engine's
 * push provider, which the engine made at start; on a device without Play services the provider
 * takes no messages, and the message is kept with the launch marked as pushed.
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

        boolean playServices = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(COMLibApp.getContext()) == ConnectionResult.SUCCESS;
        assertEquals(EngineStandIn.events().toString(), playServices, EngineStandIn.events().contains("push:{type=sync}"));
        assertEquals(!playServices, GCMMessageReceiver.wasLaunchTriggeredByPush());
    }
}
