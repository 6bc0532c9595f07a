package com.dortatra.wcl.sdk.push.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.dortatra.wcl.standin.EngineStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Push: a message that arrives before the engine has set up its push provider is kept (and the
 * launch marked as pushed), then handed to the engine once the provider is there.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    @Test
    public void earlyPushIsKeptAndHandedToTheEngine() {
        EngineStandIn.clearEvents();
        GCMMessageReceiver receiver = Robolectric.buildService(GCMMessageReceiver.class).create().get();
        Bundle data = new Bundle();
        data.putString("type", "sync");
        receiver.onMessageReceived("sender-1", data);
        assertTrue(GCMMessageReceiver.wasLaunchTriggeredByPush());
        assertTrue(EngineStandIn.events().toString(), EngineStandIn.events().isEmpty());

        // The engine makes its provider (with a native handle) and enables normal pushes.
        GCMPushProvider provider = ReflectionHelpers.callConstructor(GCMPushProvider.class,
                ReflectionHelpers.ClassParameter.from(long.class, EngineStandIn.newPeer()));
        ReflectionHelpers.setField(provider, "mPushTypesMask", 1);
        GCMMessageReceiver.setPushProvider(provider);

        List<String> events = EngineStandIn.events();
        assertEquals(events.toString(), 1, events.size());
        assertEquals("push:{type=sync}", events.get(0));
        GCMMessageReceiver.setPushProvider(null);
    }
}
