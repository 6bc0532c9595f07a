package com.dortatra.wcl.sdk.sms;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.standin.EngineStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

/** Default SMS app: a quick reply to an incoming call is sent as an SMS through the engine. */
@RunWith(RobolectricTestRunner.class)
public class RespondViaMessageTest {

    @Test
    public void quickReplyIsSentThroughTheEngine() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
        EngineStandIn.clearEvents();
        EngineTestSupport.startMessagingAgent();

        Intent intent = new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:+15551234567"));
        intent.putExtra(Intent.EXTRA_TEXT, "Can't talk now");
        HeadlessSmsSendService service = Robolectric.buildIntentService(HeadlessSmsSendService.class, intent).create().get();
        service.onHandleIntent(intent);

        String events = EngineStandIn.events().toString();
        assertTrue(events, events.contains("chat-send:") && events.contains("Can't talk now"));
    }
}
