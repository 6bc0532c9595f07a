package com.dortatra.wcl.sdk.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.standin.EngineStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

/** Default SMS app: a quick reply to an incoming call goes out through the engine to the phone's SmsManager. */
@RunWith(RobolectricTestRunner.class)
public class RespondViaMessageTest {

    @Test
    public void quickReplyReachesTheSmsManager() throws Exception {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
        EngineTestSupport.awaitAppSetup();
        EngineStandIn.clearEvents();

        Intent intent = new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:+15551234567,+15557654321"));
        intent.putExtra(Intent.EXTRA_TEXT, "Can't talk now");
        HeadlessSmsSendService service = Robolectric.buildIntentService(HeadlessSmsSendService.class, intent).create().get();
        service.onHandleIntent(intent);

        // The engine hands each SMS to the SDK's agent, which sends it on the SDK's thread; it is delivered (3).
        EngineTestSupport.await(() -> EngineStandIn.events().stream().filter(e -> e.matches("sms-status.*:3")).count() >= 2);
        String events = EngineStandIn.events().toString();
        assertTrue(events, events.contains("chat-send:sms:+15551234567:Can't talk now") && events.matches("(.*sms-status:[^,]*:3){2}.*"));
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+15557654321", sent.getDestinationAddress());
        assertEquals("Can't talk now", sent.getParts().get(0));
    }
}
