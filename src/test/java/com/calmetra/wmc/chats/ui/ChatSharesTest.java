package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.balloon.MessageEntryFileTransfer;
import com.calmetra.wmc.chats.balloon.MessageEntryVCard;
import com.calmetra.wmc.chats.balloon.MessageItem2;
import com.calmetra.wmc.utils.IntentUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.HistoryID;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.standin.EngineStandIn;
import com.dortatra.wcl.standin.ShadowFileTransferInfo;
import com.ixvoza.common_library.contacts.entities.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Files and contact cards in a one-to-one chat: a picked image and a picked contact are sent to the
 * engine through the chat's share flow, and the files kept in the peer's history are shown as their
 * balloons.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSharesTest {

    @Before
    public void setUp() throws Exception {
        EngineTestSupport.awaitAppSetup();
    }

    public static SingleChatActivity openChat(URI peer) throws Exception {
        SingleChatActivity activity = Robolectric.buildActivity(SingleChatActivity.class,
                IntentUtils.openChat(RuntimeEnvironment.getApplication(), peer)).setup().get();
        EngineTestSupport.drainEngineThread();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    public static SingleChatFragment fragment(SingleChatActivity activity) {
        return (SingleChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_chat_fragment);
    }

    /** Answers the picker the chat started for a share, as Android delivers an activity result. */
    private static void pick(SingleChatActivity activity, Intent result) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
    }

    /** The files handed to the engine for sending. */
    private static List<String> fileSends() {
        List<String> sends = new ArrayList<>();
        for (String event : EngineStandIn.events()) {
            if (event.startsWith("file-send:")) {
                sends.add(event);
            }
        }
        return sends;
    }

    @Test
    public void pickedImageIsSentToThePeer() throws Exception {
        URI peer = COMLibApp.comLibInstance().uri().builder("+34600555666").build();
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SingleChatActivity activity = openChat(peer);
        EngineStandIn.clearEvents();

        fragment(activity).startShare(BaseChatFragment.ShareAction.IMAGE_FILE);
        pick(activity, new Intent().setData(Uri.fromFile(image)));
        // The image is sized on a worker thread, then shown in the input bar to be sent.
        for (long until = System.currentTimeMillis() + 10000; fragment(activity).mCurrentInputComposerType
                != BaseChatFragment.InputComposer.FILE_TRANSFER && System.currentTimeMillis() < until; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        activity.findViewById(R.id.ll_chat_send_button).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Collections.singletonList("file-send:" + peer + ":beach.png:image/png"), fileSends());
    }

    @Test
    public void pickedContactIsSentAsAVCard() throws Exception {
        URI peer = COMLibApp.comLibInstance().uri().builder("+34600777888").build();
        SingleChatActivity activity = openChat(peer);
        EngineStandIn.clearEvents();

        fragment(activity).startShare(BaseChatFragment.ShareAction.VCARD);
        Contact contact = new Contact(7, "lookup-7", "Ana Lopez", false);
        pick(activity, new Intent().putExtra("com.ixvoza.messaging.intent.extra.CONTACT", contact));
        // The contact's photo is looked up first (on the loader's thread), then the card is sent, once.
        for (long until = System.currentTimeMillis() + 5000; fileSends().isEmpty()
                && System.currentTimeMillis() < until; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();

        assertEquals(Collections.singletonList("file-send:" + peer + ":AnaLopez.vcf:text/x-vcard"), fileSends());
    }

    @Test
    public void receivedFilesShowAsTheirBalloons() throws Exception {
        URI peer = COMLibApp.comLibInstance().uri().builder("+34600999000").build();
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File photo = new File(dir, "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File card = new File(dir, "ana.vcf");
        try (FileWriter out = new FileWriter(card)) {
            out.write("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ana Lopez\r\nTEL:+34600111333\r\nEND:VCARD\r\n");
        }
        int photoId = keepReceived(peer, photo, "image/png");
        int cardId = keepReceived(peer, card, "text/vcard");

        ChatAdapter adapter = fragment(openChat(peer)).mAdapter;

        Class<?> photoBalloon = null;
        Class<?> cardBalloon = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            MessageItem2 item = adapter.getItem(i);
            HistoryEntry entry = item.getEntry();
            if (entry != null && entry.getHistoryId().getEntryId() == photoId) {
                photoBalloon = item.getClass();
            } else if (entry != null && entry.getHistoryId().getEntryId() == cardId) {
                cardBalloon = item.getClass();
            }
        }
        assertEquals(MessageEntryFileTransfer.class, photoBalloon);
        assertEquals(MessageEntryVCard.class, cardBalloon);
    }

    /** A file transfer received from the peer and kept in its history by the engine; its id. */
    private static int keepReceived(URI peer, File file, String type) {
        FileTransferInfo info = ShadowFileTransferInfo.make(peer,
                new FileStorePath(file.getAbsolutePath(), FileStorePath.View.ORIGINAL), new MediaType(type),
                null, null, true, FileTransferInfo.State.FT_STATE_TRANSFERRED);
        HistoryEntry header = new HistoryEntryData<FileTransferInfo>(peer, new HistoryID(
                HistoryDefinitions.HISTORY_ENTRY_FILE_TRANSFER, info.getId()), false,
                String.valueOf(info.getTimestamp().getTime()), info.getTimestamp());
        EngineStandIn.keepHistory(new HistoryEntryData<FileTransferInfo>(header, info));
        return info.getId();
    }
}
