package com.dortatra.wcl.sdk.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;

import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.standin.EngineStandIn;
import com.dortatra.wcl.sync.JniXMSAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.PduComposer;
import wit.com.google.android.mms.pdu.PduParser;
import wit.com.google.android.mms.pdu.SendConf;
import wit.com.google.android.mms.pdu.SendReq;

/**
 * Default SMS app: an MMS the engine sends is composed, stored in the outbox, handed to the
 * platform, and moved to Sent with the engine told when the MMSC accepts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MmsSentTest {

    @Test
    public void engineMmsIsSentAndReportedSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        EngineTestSupport.awaitAppSetup();
        EngineStandIn.clearEvents();

        assertTrue(JniXMSAgent.sendMms("net-1", new ArrayList<>(Collections.singletonList("+15557654321")),
                "See you at 8", new MediaType("text/plain"), -1));

        // The platform got the composed m-send-req: a file of the app's cache that the app's MMS
        // file provider serves under the given content URI.
        ShadowSmsManager.SendMultimediaMessageParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultimediaMessageParams();
        assertNotNull("nothing sent", sent);
        assertEquals(app.getPackageName() + ".MmsFileProvider", sent.getContentUri().getAuthority());
        byte[] pdu = Files.readAllBytes(new File(app.getCacheDir(), sent.getContentUri().getLastPathSegment()).toPath());
        GenericPdu request = new PduParser(pdu).parse();
        assertTrue(request instanceof SendReq);
        assertEquals("+15557654321", ((SendReq) request).getTo()[0].getString());
        assertEquals("See you at 8", new String(((SendReq) request).getBody().getPart(0).getData(), "UTF-8"));

        // The MMSC accepts it (m-send-conf, status ok) and the platform reports it.
        SendConf conf = new SendConf();
        conf.setTransactionId("T2".getBytes());
        conf.setMessageId("M2".getBytes());
        conf.setResponseStatus(128);
        Intent result = shadowOf(sent.getSentIntent()).getSavedIntent();
        result.putExtra(SmsManager.EXTRA_MMS_DATA, new PduComposer(app, conf).make());
        app.sendOrderedBroadcast(result, null, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();

        String events = EngineStandIn.events().toString();
        assertTrue(events, events.contains("mms-status:net-1:1"));
        assertTrue(events, events.contains("mms-status:net-1:2"));
        Cursor c = app.getContentResolver().query(Uri.parse("content://" + app.getPackageName() + ".mms/sent"),
                new String[] {"m_id"}, null, null, null);
        assertNotNull(c);
        try {
            assertTrue(c.moveToFirst());
            assertEquals("M2", c.getString(0));
        } finally {
            c.close();
        }
    }
}
