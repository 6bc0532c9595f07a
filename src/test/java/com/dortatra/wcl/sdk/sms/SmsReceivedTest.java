package com.dortatra.wcl.sdk.sms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;

import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.standin.EngineStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Default SMS app: an SMS delivered to the app reaches the engine. */
@RunWith(RobolectricTestRunner.class)
public class SmsReceivedTest {

    /** SMS-DELIVER from +15551234567, 7-bit text "Hello" (3GPP TS 23.040), no SMSC address. */
    private static final byte[] PDU = {
            0x00, 0x04, 0x0B, (byte) 0x91, 0x51, 0x55, 0x21, 0x43, 0x65, (byte) 0xF7,
            0x00, 0x00, 0x42, 0x21, 0x51, 0x21, 0x43, 0x65, 0x00,
            0x05, (byte) 0xC8, 0x32, (byte) 0x9B, (byte) 0xFD, 0x06};

    @Test
    public void deliveredSmsIsHandedToTheEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EngineStandIn.clearEvents();
        EngineTestSupport.startMessagingAgent();

        Intent intent = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
        intent.setPackage(app.getPackageName());
        intent.putExtra("pdus", new Object[] {PDU});
        intent.putExtra("format", "3gpp");
        // Sent as the system sends it: ordered, so the receiver may stop it once handled.
        app.sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
        EngineTestSupport.drainEngineThread();

        assertTrue(EngineStandIn.events().toString(),
                EngineStandIn.events().contains("sms-in:+15551234567:Hello"));
    }
}
