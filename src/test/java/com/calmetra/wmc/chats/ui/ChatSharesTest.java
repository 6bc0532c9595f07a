package com.calmetra.wmc.chats.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmetra.wmc.NavigationActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.balloon.MessageEntryFileTransfer;
import com.calmetra.wmc.chats.balloon.MessageEntryVCard;
import com.calmetra.wmc.chats.balloon.MessageItem2;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.controller.TechSwitchController;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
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
import com.dortatra.wcl.standin.ShadowCapabilityAPI;
import com.dortatra.wcl.standin.ShadowFileTransferInfo;
import com.calmetra.wmc.chats.ui.participants.ContactInfoTest;
import com.calmetra.wmc.chats.ui.sharedcontent.ImageMediaAdapter;
import com.calmetra.wmc.chats.ui.sharedcontent.SharedContentActivity;
import com.calmetra.wmc.contacts.ui.ContactPickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import wit.com.google.android.mms.pdu.PduParser;
import wit.com.google.android.mms.pdu.SendReq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Files and contact cards in a one-to-one chat: a picked image and a picked contact are sent to the
 * engine through the chat's share button, sent pictures show as balloons and in the contact's
 * shared content, or go by MMS to a peer without chat, and received files show as their balloons.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSharesTest {

    @Before
    public void setUp() throws Exception {
        EngineTestSupport.awaitAppSetup();
    }

    /** A returning user has the app open: its start registers the account with the network. */
    public static NavigationActivity returningUser() {
        PreferencesHelper.setSplashScreenShown(RuntimeEnvironment.getApplication());
        PreferencesHelper.setWizardShown();
        return Robolectric.buildActivity(NavigationActivity.class).setup().get();
    }

    /**
     * Opens the chat with a peer that the network reports as able to chat, as a returning user's
     * tap on its conversation does, once the chat has turned to chat (IM) on the peer's capabilities.
     */
    public static SingleChatActivity openChat(URI peer) throws Exception {
        returningUser();
        ShadowCapabilityAPI.peerFeatures(peer.getUsername(), "RCSEENABLED", "RCSIM");
        SingleChatActivity activity = Robolectric.buildActivity(SingleChatActivity.class,
                IntentUtils.openChat(RuntimeEnvironment.getApplication(), peer)).setup().get();
        for (long until = System.nanoTime() + 20_000_000_000L; fragment(activity).getTechType()
                != ChatUtils.TECH_TYPE.TECH_CHAT && System.nanoTime() < until; Thread.sleep(20)) {
            EngineTestSupport.drainEngineThread();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(ChatUtils.TECH_TYPE.TECH_CHAT, fragment(activity).getTechType());
        return activity;
    }

    public static SingleChatFragment fragment(SingleChatActivity activity) {
        return (SingleChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_chat_fragment);
    }

    /** Answers the picker the chat started for a share, as Android delivers an activity result. */
    public static void pick(SingleChatActivity activity, Intent result) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void twoPickedImagesAreSentOneAfterTheOther() throws Exception {
        URI peer = COMLibApp.comLibInstance().uri().builder("+34600555666").build();
        SingleChatActivity activity = openChat(peer);
        EngineStandIn.clearEvents();

        sendPicture(activity, "beach.png");
        sendPicture(activity, "hill.png");

        assertEquals(Arrays.asList("file-send:" + peer + ":beach.png:image/png", "file-send:" + peer + ":hill.png:image/png"), ChatLocationStickerTest.events("file-send"));
        // The sent file's preview is closed
        assertTrue(fragment(activity).mCurrentInputComposerType != BaseChatFragment.InputComposer.FILE_TRANSFER);
        // Both show as balloons, and in the contact's shared content: its card leads to the two photos.
        EngineTestSupport.await(() -> Collections.frequency(balloons(activity), MessageEntryFileTransfer.class) == 2);
        ViewPager pager = sharedContent(activity, 1).findViewById(R.id.vp_pager);
        letTimePass(500, () -> photos(pager) == 2);
        assertEquals(2, photos(pager));
    }

    /** From the chat, the user opens the contact's shared content by its card, at the given page. */
    public static SharedContentActivity sharedContent(SingleChatActivity activity, int page) throws Exception {
        letTimePass(2000, () -> activity.findViewById(R.id.contact_info_shared_media).isShown());
        activity.findViewById(R.id.shared_media_card).performClick();
        SharedContentActivity shared = Robolectric.buildActivity(SharedContentActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        ((ViewPager) shared.findViewById(R.id.vp_pager)).setCurrentItem(page);
        return shared;
    }

    /** A new picture on the phone. */
    public static File picture(String name) throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return image;
    }

    /** The user shares a new picture as an image file and sends it. */
    private static void sendPicture(SingleChatActivity activity, String name) throws Exception {
        share(activity, R.string.chat_share_image_file);
        pick(activity, new Intent().setData(Uri.fromFile(picture(name))));
        // The image is sized on a worker thread, then shown in the input bar to be sent.
        EngineTestSupport.await(() -> fragment(activity).mCurrentInputComposerType == BaseChatFragment.InputComposer.FILE_TRANSFER);
        activity.findViewById(R.id.ll_chat_send_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aPictureToAPeerWithoutChatGoesOutByMmsOnThePlatform() throws Exception {
        // The default SMS app may send SMS.
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_MMS);
        returningUser();
        SingleChatActivity activity = Robolectric.buildActivity(SingleChatActivity.class,
                IntentUtils.openChat(app, COMLibApp.comLibInstance().uri().builder("+34600444555").build())).setup().get();
        // The network answers that the peer has no capabilities; the chat's tech switch settles.
        EngineTestSupport.await(() -> ((TechSwitchController) fragment(activity).getTechSwitchController()).getState() == 5);
        sendPicture(activity, "sea.png");
        // The user confirms the MMS.
        EngineTestSupport.await(() -> activity.getSupportFragmentManager().findFragmentByTag("Send MMS") != null);
        activity.getSupportFragmentManager().findFragmentByTag("Send MMS").getView().findViewById(R.id.rl_custom_dialog_button_positive).performClick();

        // The platform gets it through the SmsManager of the subscription that the SDK of a
        // single-SIM phone names (-1).
        ShadowSmsManager platform = shadowOf(SmsManager.getSmsManagerForSubscriptionId(-1));
        EngineTestSupport.await(() -> platform.getLastSentMultimediaMessageParams() != null);
        assertEquals("+34600444555", ((SendReq) new PduParser(Files.readAllBytes(new File(app.getCacheDir(), platform
                .getLastSentMultimediaMessageParams().getContentUri().getLastPathSegment()).toPath())).parse()).getTo()[0].getString());
        // Packing it into the MMS leaves the user's picture, small enough as it is, where it was.
        assertTrue(new File(app.getCacheDir(), "sea.png").exists());
    }

    /** The photos that the shared content's Images page lists. */
    private static int photos(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView grid = pager.getChildAt(i).findViewById(R.id.rv_grid);
            if (grid != null && grid.getAdapter() instanceof ImageMediaAdapter) {
                return grid.getAdapter().getItemCount();
            }
        }
        return -1;
    }

    /** The kinds of balloon that the chat shows. */
    public static List<Class<?>> balloons(SingleChatActivity activity) {
        List<Class<?>> kinds = new ArrayList<>();
        for (int i = 0; i < fragment(activity).mAdapter.getCount(); i++) {
            kinds.add(fragment(activity).mAdapter.getItem(i).getClass());
        }
        return kinds;
    }

    /** The user taps the chat's share button, then the share dialog's option of the given title. */
    public static void share(SingleChatActivity activity, int option) throws Exception {
        activity.findViewById(R.id.btn_chat_share).performClick();
        View[] item = new View[1];
        letTimePass(500, () -> {
            Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("File transfer dialog");
            return (item[0] = dialog == null ? null : withText(dialog.getView(), activity.getString(option))) != null;
        });
        while (!item[0].hasOnClickListeners()) {
            item[0] = (View) item[0].getParent();
        }
        item[0].performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lets the app's clock run while its threads work: delayed steps (searches, animations, taps) come due. */
    public static void letTimePass(long millis) throws InterruptedException {
        letTimePass(millis, () -> true);
    }

    /** As letTimePass, then on until the condition holds (up to 30 s on the monotonic clock). */
    public static void letTimePass(long millis, BooleanSupplier done) throws InterruptedException {
        for (long step = 0, until = System.nanoTime() + 30_000_000_000L; step < millis
                || !done.getAsBoolean() && System.nanoTime() < until; step += 100) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** The names the contacts list of the picker shows. */
    private static List<String> listedNames(ContactPickerActivity picker) {
        List<String> names = new ArrayList<>();
        ViewPager pages = picker.findViewById(R.id.vp_contacts_list_pager);
        RecyclerView list = pages.getChildAt(pages.getCurrentItem()).findViewById(R.id.lv_contacts_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_contact_first_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void contactFoundByNameInThePickerIsSentAsAVCard() throws Exception {
        URI peer = COMLibApp.comLibInstance().uri().builder("+34600777888").build();
        SingleChatActivity activity = openChat(peer);
        EngineStandIn.clearEvents();

        share(activity, R.string.chat_share_vcard);
        ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class,
                shadowOf(activity).peekNextStartedActivityForResult().intent).setup().get();
        // Ana and Bruno Diaz are added to the phone's address book.
        Robolectric.buildContentProvider(ContactInfoTest.AddressBook.class).create(ContactsContract.AUTHORITY);
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
        letTimePass(1000);
        ViewPager pages = picker.findViewById(R.id.vp_contacts_list_pager);
        pages.setCurrentItem(1);
        letTimePass(300, () -> listedNames(picker).size() == 2);
        assertEquals(Arrays.asList("Ana", "Bruno"), listedNames(picker));

        // The search finds Bruno by his surname; a name that no contact has finds nobody
        ((ViewGroup) picker.findViewById(R.id.ll_actionbar_actions_container)).getChildAt(0).performClick();
        ((TextView) picker.findViewById(R.id.et_actionbar_search_text)).setText("Pablo");
        letTimePass(1000, () -> listedNames(picker).isEmpty());
        assertEquals(Collections.emptyList(), listedNames(picker));
        ((TextView) picker.findViewById(R.id.et_actionbar_search_text)).setText("diaz");
        letTimePass(1000, () -> listedNames(picker).size() == 1);
        assertEquals(Collections.singletonList("Bruno"), listedNames(picker));

        // Bruno, picked, is sent with the send button
        View page = pages.getChildAt(pages.getCurrentItem());
        ((RecyclerView) page.findViewById(R.id.lv_contacts_list)).getChildAt(0).performClick();
        letTimePass(1000);
        int[] send = new int[2];
        page.findViewById(R.id.btn_primary).getLocationOnScreen(send);
        long now = SystemClock.uptimeMillis();
        page.findViewById(R.id.fab_send).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, send[0] + 5, send[1] + 5, 0));
        page.findViewById(R.id.fab_send).dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, send[0] + 5, send[1] + 5, 0));
        letTimePass(1000);
        assertTrue(picker.isFinishing());
        pick(activity, shadowOf(picker).getResultIntent());
        // The contact's photo is looked up first (on the loader's thread), then the card is sent, once.
        EngineTestSupport.await(() -> !ChatLocationStickerTest.events("file-send").isEmpty());
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();

        assertEquals(Collections.singletonList("file-send:" + peer + ":BrunoDiaz.vcf:text/x-vcard"), ChatLocationStickerTest.events("file-send"));
    }

    /** A file chosen in the cloud storage chooser, as its result bundle gives it. */
    private static Bundle chosenFile(String name, long bytes, String link) {
        Bundle file = new Bundle();
        file.putString("name", name);
        file.putLong("bytes", bytes);
        file.putParcelable("uri", Uri.parse(link));
        return file;
    }

    @Test
    public void filesChosenFromCloudStorageAreSentAsTheirLinks() throws Exception {
        URI peer = COMLibApp.comLibInstance().uri().builder("+34600888111").build();
        SingleChatActivity activity = openChat(peer);
        EngineStandIn.clearEvents();

        // The chooser (another app, started by the chat's share extension) answers with two files
        Intent chosen = new Intent().putExtra("EXTRA_CHOOSER_RESULTS", new Parcelable[]{
                chosenFile("report.pdf", 2048, "https://cloud.invalid/s/1/report.pdf"),
                chosenFile("notes.txt", 300, "https://cloud.invalid/s/2/notes.txt")});
        shadowOf(activity).callOnActivityResult(58, Activity.RESULT_OK, chosen);
        EngineTestSupport.await(() -> EngineStandIn.events().size() >= 2);

        String sends = EngineStandIn.events().toString();
        assertTrue(sends, sends.contains("https://cloud.invalid/s/1/report.pdf") && sends.contains("pdf/dropbox-url"));
        assertTrue(sends, sends.contains("https://cloud.invalid/s/2/notes.txt") && sends.contains("txt/dropbox-url"));
    }

    @Test
    public void receivedFilesShowAsTheirBalloons() throws Exception {
        URI peer = COMLibApp.comLibInstance().uri().builder("+34600999000").build();
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File photo = picture("photo.png");
        File card = new File(dir, "ana.vcf");
        try (FileWriter out = new FileWriter(card)) {
            out.write("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ana Lopez\r\nTEL:+34600111333\r\nEND:VCARD\r\n");
        }
        int photoId = keepReceived(peer, photo, "image/png");
        int cardId = keepReceived(peer, card, "text/vcard");

        ChatAdapter adapter = fragment(openChat(peer)).mAdapter;
        // The chat loads its history from the engine.
        for (long until = System.nanoTime() + 10_000_000_000L; adapter.getCount() < 2 && System.nanoTime() < until; Thread.sleep(20)) {
            EngineTestSupport.drainEngineThread();
            ShadowLooper.idleMainLooper();
        }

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
