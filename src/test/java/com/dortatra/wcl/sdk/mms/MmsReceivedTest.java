package com.dortatra.wcl.sdk.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;

import com.calmetra.wmc.utils.PreferencesHelper;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.standin.EngineStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.io.FileOutputStream;

import wit.com.google.android.mms.pdu.EncodedStringValue;
import wit.com.google.android.mms.pdu.NotificationInd;
import wit.com.google.android.mms.pdu.PduBody;
import wit.com.google.android.mms.pdu.PduComposer;
import wit.com.google.android.mms.pdu.PduPart;
import wit.com.google.android.mms.pdu.RetrieveConf;

/**
 * Default SMS app: an MMS notification pushed to the app is stored, its download is asked of the
 * platform, and the downloaded message is stored and handed to the engine, then to its chat.
 */
@RunWith(RobolectricTestRunner.class)
public class MmsReceivedTest {
    private static final String FROM = "+15551234567";
    private static final String LOCATION = "http://mmsc.example/m/1";

    @Test
    public void pushedMmsIsDownloadedStoredAndHandedToTheEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // A returning user who turned automatic MMS download on (it needs the system settings
        // grant): the stored value is when it was turned on, before any message came.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        PreferencesHelper.setMmsAutoAcceptCfgTimeMillis(0L);
        EngineTestSupport.awaitAppSetup();
        EngineStandIn.clearEvents();

        // 1. The platform pushes the notification (m-notification-ind).
        NotificationInd notification = new NotificationInd();
        notification.setTransactionId("T1".getBytes());
        notification.setContentLocation(LOCATION.getBytes());
        notification.setMessageSize(1024);
        notification.setFrom(new EncodedStringValue(FROM));
        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_DELIVER");
        push.setType("application/vnd.wap.mms-message");
        // Addressed to the receiver, as the system addresses the default SMS app's (the host
        // registers the manifest's filters without their data types).
        push.setComponent(new android.content.ComponentName(app, com.dortatra.wcl.sdk.mms.transaction.PushReceiverLollipop.class));
        push.putExtra("data", new PduComposer(app, notification).make());
        app.sendOrderedBroadcast(push, null);

        // 2. The app asks the platform to download the message.
        ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
        EngineTestSupport.await(() -> smsManager.getLastDownloadedMultimediaMessageParams() != null);
        ShadowSmsManager.DownloadMultimediaMessageParams download = smsManager.getLastDownloadedMultimediaMessageParams();
        assertNotNull("no download asked", download);
        assertEquals(LOCATION, download.getLocationUrl());

        // 3. The platform writes the downloaded m-retrieve-conf where it was told and reports success.
        RetrieveConf retrieved = new RetrieveConf();
        retrieved.setFrom(new EncodedStringValue(FROM));
        retrieved.setTransactionId("T1".getBytes());
        retrieved.setMessageId("M1".getBytes());
        retrieved.setDate(System.currentTimeMillis() / 1000);
        PduBody body = new PduBody();
        PduPart text = new PduPart();
        text.setContentType("text/plain".getBytes());
        text.setCharset(106);
        text.setContentLocation("text_0.txt".getBytes());
        text.setData("Picture of the day".getBytes("UTF-8"));
        body.addPart(text);
        retrieved.setBody(body);
        Uri fileUri = download.getContentUri();
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), fileUri.getLastPathSegment()))) {
            out.write(new PduComposer(app, retrieved).make());
        }
        Intent result = shadowOf(download.getDownloadedIntent()).getSavedIntent();
        app.sendOrderedBroadcast(result, null, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();

        // The engine got the notification (state 1: to download) and then the message (state 2: received),
        // which reaches its chat: it is notified.
        NotificationManager notified = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        EngineTestSupport.await(() -> !shadowOf(notified).getAllNotifications().isEmpty());
        assertEquals("Picture of the day", shadowOf(shadowOf(notified).getAllNotifications().get(0)).getContentText().toString());
        String events = EngineStandIn.events().toString();
        assertTrue(events, events.contains("mms:in:" + FROM + ":1"));
        assertTrue(events, events.contains("mms:in:" + FROM + ":2"));
        // The message and its text are in the app's MMS store.
        Cursor c = app.getContentResolver().query(Uri.parse("content://" + app.getPackageName() + ".mms/part"),
                new String[] {"text"}, "ct = 'text/plain' AND text = ?", new String[] {"Picture of the day"}, null);
        assertNotNull(c);
        try {
            assertTrue(c.moveToFirst());
            assertEquals("Picture of the day", c.getString(0));
        } finally {
            c.close();
        }
    }
}
