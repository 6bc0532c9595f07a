package com.dortatra.wcl.sdk.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.balloon.MessageEntryFileTransfer;
import com.calmetra.wmc.chats.balloon.MessageItem3;
import com.calmetra.wmc.chats.ui.ChatSharesTest;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.standin.EngineStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.Predicate;

import wit.com.google.android.mms.pdu.EncodedStringValue;
import wit.com.google.android.mms.pdu.NotificationInd;
import wit.com.google.android.mms.pdu.PduBody;
import wit.com.google.android.mms.pdu.PduComposer;
import wit.com.google.android.mms.pdu.PduPart;
import wit.com.google.android.mms.pdu.RetrieveConf;

/**
 * Default SMS app: an MMS notification pushed to the app is stored and its download asked of the
 * platform (at once with automatic download, else when the user taps the download in the chat);
 * the downloaded message is stored, handed to the engine, and shows in its chat.
 */
@RunWith(RobolectricTestRunner.class)
public class MmsReceivedTest {
    private static final String FROM = "+15551234567";
    private static final String OTHER = "+15557654321";

    /** The app is the default SMS app, allowed to change system settings and to use the storage. */
    private static Application defaultSmsApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return app;
    }

    /**
     * As defaultSmsApp, for a returning user who turned automatic MMS download on: the stored value
     * is when it was turned on, before any message came. The engine's events so far are dropped.
     */
    private static Application autoDownloadingApp() throws Exception {
        Application app = defaultSmsApp();
        PreferencesHelper.setMmsAutoAcceptCfgTimeMillis(0L);
        EngineTestSupport.awaitAppSetup();
        EngineStandIn.clearEvents();
        return app;
    }

    /** A second after the last, the platform pushes the notification (m-notification-ind) of message id from a number. */
    private static void push(Application app, String id, String from) throws Exception {
        ChatSharesTest.letTimePass(1000);
        NotificationInd notification = new NotificationInd();
        notification.setTransactionId(id.getBytes());
        notification.setContentLocation(("http://mmsc.example/m/" + id).getBytes());
        notification.setMessageSize(1024);
        notification.setFrom(new EncodedStringValue(from));
        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_DELIVER");
        push.setType("application/vnd.wap.mms-message");
        // Addressed to the receiver, as the system addresses the default SMS app's (the host
        // registers the manifest's filters without their data types).
        push.setComponent(new android.content.ComponentName(app, com.dortatra.wcl.sdk.mms.transaction.PushReceiverLollipop.class));
        push.putExtra("data", new PduComposer(app, notification).make());
        app.sendOrderedBroadcast(push, null);
    }

    /**
     * Once the app asks the platform to download message id, the platform writes the downloaded
     * m-retrieve-conf (its text, and a picture if given) where it was told and reports success.
     */
    private static void download(Application app, String id, String from, String text, File picture) throws Exception {
        download(app, id, from, text, picture, true);
    }

    /** As above; a picture without its name (named false) comes with its content location alone. */
    private static void download(Application app, String id, String from, String text, File picture, boolean named) throws Exception {
        ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
        EngineTestSupport.await(() -> smsManager.getLastDownloadedMultimediaMessageParams() != null
                && smsManager.getLastDownloadedMultimediaMessageParams().getLocationUrl().endsWith("/" + id));
        ShadowSmsManager.DownloadMultimediaMessageParams download = smsManager.getLastDownloadedMultimediaMessageParams();
        assertNotNull("no download asked", download);
        assertEquals("http://mmsc.example/m/" + id, download.getLocationUrl());
        RetrieveConf retrieved = new RetrieveConf();
        retrieved.setFrom(new EncodedStringValue(from));
        retrieved.setTransactionId(id.getBytes());
        retrieved.setMessageId(("M" + id).getBytes());
        retrieved.setDate(System.currentTimeMillis() / 1000);
        PduBody body = new PduBody();
        if (picture != null) {
            PduPart image = new PduPart();
            image.setContentType("image/png".getBytes());
            if (named) {
                image.setName(picture.getName().getBytes());
            }
            image.setContentLocation(picture.getName().getBytes());
            image.setData(Files.readAllBytes(picture.toPath()));
            body.addPart(image);
        }
        PduPart part = new PduPart();
        part.setContentType("text/plain".getBytes());
        part.setCharset(106);
        part.setContentLocation("text_0.txt".getBytes());
        part.setData(text.getBytes("UTF-8"));
        body.addPart(part);
        retrieved.setBody(body);
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), download.getContentUri().getLastPathSegment()))) {
            out.write(new PduComposer(app, retrieved).make());
        }
        Intent result = shadowOf(download.getDownloadedIntent()).getSavedIntent();
        app.sendOrderedBroadcast(result, null, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A returning user opens the chat with a number. */
    private static SingleChatActivity openChat(Application app, String number) {
        ChatSharesTest.returningUser();
        return Robolectric.buildActivity(SingleChatActivity.class,
                IntentUtils.openChat(app, COMLibApp.comLibInstance().uri().builder(number).build())).setup().get();
    }

    /** The first view the chat's messages show that passes the test, or null. */
    private static View shown(View view, Predicate<View> test) {
        if (view.isShown() && test.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View shown(SingleChatActivity chat, Predicate<View> test) {
        return shown(chat.findViewById(R.id.lv_list_messages), test);
    }

    private static Predicate<View> text(String text) {
        return view -> view instanceof TextView && text.contentEquals(((TextView) view).getText());
    }

    private static final Predicate<View> PICTURE = view -> view.getId() == R.id.iv_file_transfer_preview
            && ((ImageView) view).getDrawable() != null;
    private static final Predicate<View> DOWNLOAD = view -> view.getId() == R.id.iv_button_accept;

    @Test
    public void pushedMmsAreDownloadedStoredAndShownInTheirChats() throws Exception {
        Application app = autoDownloadingApp();

        // A picture with its text, and a text alone from another number, are downloaded at once.
        push(app, "T1", FROM);
        download(app, "T1", FROM, "Picture of the day", ChatSharesTest.picture("day.png"));
        push(app, "T2", OTHER);
        download(app, "T2", OTHER, "See you at noon", null);

        // The engine got each notification (state 1: downloading) and then its message (state 2: received).
        EngineTestSupport.await(() -> EngineStandIn.events().contains("mms:in:" + OTHER + ":2"));
        String events = EngineStandIn.events().toString();
        assertTrue(events, events.contains("mms:in:" + FROM + ":1") && events.contains("mms:in:" + FROM + ":2"));
        // The message and its text are in the app's MMS store.
        Cursor c = app.getContentResolver().query(Uri.parse("content://" + app.getPackageName() + ".mms/part"),
                new String[] {"text"}, "ct = 'text/plain' AND text = ?", new String[] {"Picture of the day"}, null);
        assertNotNull(c);
        try {
            assertTrue(c.moveToFirst());
        } finally {
            c.close();
        }
        // The picture shows with its text in the MMS balloon; the text alone is a text balloon.
        SingleChatActivity chat = openChat(app, FROM);
        ChatSharesTest.letTimePass(500, () -> shown(chat, PICTURE) != null);
        assertNotNull(shown(chat, PICTURE));
        assertNotNull(shown(chat, text("Picture of the day")));
        assertTrue(ChatSharesTest.balloons(chat).contains(MessageEntryFileTransfer.class));
        SingleChatActivity other = openChat(app, OTHER);
        ChatSharesTest.letTimePass(500, () -> shown(other, text("See you at noon")) != null);
        assertNotNull(shown(other, text("See you at noon")));
        assertTrue(ChatSharesTest.balloons(other).contains(MessageItem3.class));
    }

    @Test
    public void unnamedPictureShowsInItsChat() throws Exception {
        Application app = autoDownloadingApp();
        push(app, "T4", OTHER);
        download(app, "T4", OTHER, "Picture of the day", ChatSharesTest.picture("day.png"), false);
        EngineTestSupport.await(() -> EngineStandIn.events().contains("mms:in:" + OTHER + ":2"));

        SingleChatActivity chat = openChat(app, OTHER);
        ChatSharesTest.letTimePass(500, () -> shown(chat, PICTURE) != null);
        assertNotNull(shown(chat, PICTURE));
        assertNotNull(shown(chat, text("Picture of the day")));
    }

    @Test
    public void mmsWaitingForItsDownloadIsDownloadedOnTheUsersTap() throws Exception {
        // Automatic download is off (as it is at first): the message waits in its chat.
        Application app = defaultSmsApp();
        EngineTestSupport.awaitAppSetup();
        push(app, "T3", FROM);
        SingleChatActivity chat = openChat(app, FROM);
        ChatSharesTest.letTimePass(500, () -> shown(chat, DOWNLOAD) != null);
        assertNull(shadowOf(SmsManager.getDefault()).getLastDownloadedMultimediaMessageParams());
        assertNull(shown(chat, PICTURE));
        assertNotNull("no download offered", shown(chat, DOWNLOAD));

        // The user taps its download: the platform downloads it, and its picture shows.
        shown(chat, DOWNLOAD).performClick();
        download(app, "T3", FROM, "Picture of the day", ChatSharesTest.picture("day.png"));
        ChatSharesTest.letTimePass(500, () -> shown(chat, PICTURE) != null);
        assertNotNull(shown(chat, PICTURE));
        assertNull(shown(chat, DOWNLOAD));
    }
}
