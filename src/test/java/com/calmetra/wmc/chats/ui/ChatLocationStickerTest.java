package com.calmetra.wmc.chats.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.balloon.PlainLocationRenderer;
import com.calmetra.wmc.chats.balloon.FileTransferStickerView;
import com.calmetra.wmc.emoticons.EmoticonsGridAdapter;
import com.calmetra.wmc.emoticons.StickerStoreCatalogueTest;
import com.calmetra.wmc.location.LocationActivity;
import com.calmetra.wmc.location.LocationActivityTest;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.EngineStandIn;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import servers.media.MediaServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Locations and stickers in a one-to-one chat: the share button's location option opens the location
 * screen and the place or current position (that its send button hands back) is sent to the engine
 * once the user taps send, the position shown as a location balloon; an emoticon tapped in the
 * emoticon panel's first page goes into the message, the panel as high as the keyboard once it has
 * shown, and a cancelled press of its delete button deletes nothing; a sticker tapped in the
 * emoticon panel's sticker page (of a pack downloaded from the sticker store) is sent to the engine
 * at once, marked as a sticker, and shown as its balloon.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatLocationStickerTest {

    private static MediaServer server;

    /** The sticker store runs before the app starts, and the engine's configuration names it. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = MediaServer.start();
        EngineTestSupport.pointEngineSettings("media", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void setUp() throws Exception {
        EngineTestSupport.awaitAppSetup();
    }

    /** The events of the given kind handed to the engine. */
    static List<String> events(String prefix) {
        List<String> found = new ArrayList<>();
        for (String event : EngineStandIn.events()) {
            if (event.startsWith(prefix + ":")) {
                found.add(event);
            }
        }
        return found;
    }

    /**
     * In a chat with the peer, the user picks a location share option; the location screen hands
     * back the given result or, given none, its user taps send once it shows where the phone's GPS
     * finds it; the user sends what the input bar then shows.
     */
    private static SingleChatActivity shareLocation(URI peer, int option, Intent result) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The map picture and address services are pointed at this machine: none serves the map, the media server the addresses.
        PreferencesHelper.putString(app, "static_map_server_url", "http://127.0.0.1:9/staticmap");
        PreferencesHelper.putString(app, "geocode_server_url", server.baseUrl() + "/geocode/json?latlng=[latlng]");
        SingleChatActivity activity = ChatSharesTest.openChat(peer);
        EngineStandIn.clearEvents();

        ChatSharesTest.share(activity, R.string.chat_share_location);
        ChatWallpaperPickerActivityTest.choose(activity, "Location share options", option);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (result == null) {
            LocationActivity screen = Robolectric.buildActivity(LocationActivity.class, started.intent).setup().get();
            LocationActivityTest.sendCurrentLocation(screen);
            result = shadowOf(screen).getResultIntent();
        }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        // The location's map and address are looked up on a worker thread, then shown in the input bar.
        EngineTestSupport.await(() -> ChatSharesTest.fragment(activity).mCurrentInputComposerType == BaseChatFragment.InputComposer.FILE_TRANSFER);
        activity.findViewById(R.id.ll_chat_send_button).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void placePickedOnTheMapIsSentToThePeer() throws Exception {
        URI peer = COMLibApp.comLibInstance().uri().builder("+34600123123").build();
        // The place as the location screen hands it back (the map stand-in can't move its pin).
        Intent place = new Intent()
                .putExtra("com.ixvoza.messaging.intent.extra.LOCATION_TYPE", 1)
                .putExtra("com.ixvoza.messaging.intent.extra.LOCATION_NAME", "Harbour")
                .putExtra("com.ixvoza.messaging.intent.extra.LOCATION_LATITUDE", 38.7077)
                .putExtra("com.ixvoza.messaging.intent.extra.LOCATION_LONGITUDE", -9.1365)
                .putExtra("com.ixvoza.messaging.intent.extra.PREFERRED_TECH", "CHAT");
        shareLocation(peer, R.string.location_place_on_map, place);

        assertEquals("[location-send:" + peer + ":Harbour:38.7077,-9.1365]", events("location-send").toString());
    }

    @Test
    public void currentLocationIsSentToThePeerAndShown() throws Exception {
        URI peer = COMLibApp.comLibInstance().uri().builder("+34600456456").build();
        SingleChatActivity activity = shareLocation(peer, R.string.location_current_location, null);

        assertEquals("[mylocation-send:" + peer + ":38.7077,-9.1365:12.5]", events("mylocation-send").toString());
        // Shown as a location balloon in the chat.
        EngineTestSupport.await(() -> ChatSharesTest.balloons(activity).contains(PlainLocationRenderer.class));
        assertTrue(ChatSharesTest.balloons(activity).toString(), ChatSharesTest.balloons(activity).contains(PlainLocationRenderer.class));
        // The contact's shared locations name it from the address service, asked once: shown again, it comes from the cache.
        for (int shown = 0; shown < 2; shown++) {
            Activity shared = ChatSharesTest.sharedContent(activity, 4);
            ChatSharesTest.letTimePass(500, () -> shared.findViewById(R.id.tv_location_name) != null
                    && "Lisbon".equals(((TextView) shared.findViewById(R.id.tv_location_name)).getText().toString()));
            assertEquals("Lisbon", ((TextView) shared.findViewById(R.id.tv_location_name)).getText().toString());
        }
        assertEquals(1, server.requests().stream().filter(request -> request.contains("/geocode/")).count());
    }

    /**
     * The user taps the given cell of the emoticon panel's page whose grid has the given id, once it
     * shows in full (the screen draws a frame each time round, which moves a scrolling page on).
     */
    private static void tapCell(SingleChatActivity activity, int gridId, int cell) throws InterruptedException {
        // The page's cells fade in a moment after it shows.
        View window = activity.getWindow().getDecorView();
        Canvas screen = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        View shown = null;
        Rect seen = new Rect();
        for (long until = System.nanoTime() + 30_000_000_000L; shown == null && System.nanoTime() < until; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            window.draw(screen);
            for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
                View grid = page.getView() == null ? null : page.getView().findViewById(gridId);
                View item = grid == null ? null : ((RecyclerView) grid).getChildAt(cell);
                if (page instanceof EmoticonsGridAdapter.EmoticonsPageFragment && page.isAdded() && item != null
                        && item.getGlobalVisibleRect(seen) && seen.height() == item.getHeight()) {
                    shown = item;
                }
            }
        }
        assertNotNull("the emoticon panel shows no such cell", shown);
        shown.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The soft keyboard shows in the chat: the system lays the chat's window out shorter by the
     * keyboard's height (the chat resizes for it), then the keyboard hides again.
     */
    private static void showKeyboard(SingleChatActivity activity, int height) {
        View window = activity.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(window.getHeight() - height, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, window.getWidth(), window.getHeight() - height);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void emoticonsTappedInThePanelGoIntoTheMessage() throws Exception {
        SingleChatActivity activity = ChatSharesTest.openChat(COMLibApp.comLibInstance().uri().builder("+34600654654").build());

        // Before any keyboard has shown, the panel opens on its emoticon page, and two taps put two emoticons in.
        activity.findViewById(R.id.btn_chat_emoticons_button).performClick();
        tapCell(activity, R.id.emoticons_grid, 0);
        tapCell(activity, R.id.emoticons_grid, 1);
        assertEquals(":) :( ", ((TextView) activity.findViewById(R.id.et_chat_input_message)).getText().toString());

        // Once a keyboard has shown and hidden (the user taps the button twice: keyboard, then
        // panel), the panel opened next is as high as that keyboard, and its emoticons go in.
        for (int keyboard : new int[] {180, 230}) {
            showKeyboard(activity, keyboard);
            activity.findViewById(R.id.btn_chat_emoticons_button).performClick();
            activity.findViewById(R.id.btn_chat_emoticons_button).performClick();
            tapCell(activity, R.id.emoticons_grid, 0);
            assertEquals(keyboard, activity.findViewById(R.id.eg_emoticons_grid).getHeight());
        }
        assertEquals(":) :( :) :) ", ((TextView) activity.findViewById(R.id.et_chat_input_message)).getText().toString());
        // In the next chat too.
        activity = ChatSharesTest.openChat(COMLibApp.comLibInstance().uri().builder("+34600654655").build());
        activity.findViewById(R.id.btn_chat_emoticons_button).performClick();
        tapCell(activity, R.id.emoticons_grid, 1);
        assertEquals(230, activity.findViewById(R.id.eg_emoticons_grid).getHeight());
        assertEquals(":( ", ((TextView) activity.findViewById(R.id.et_chat_input_message)).getText().toString());
        // The user presses the panel's delete button and the touch is taken from it (cancelled): nothing is deleted.
        View delete = activity.findViewById(R.id.emoticons_delete_wrapper);
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(":( ", ((TextView) activity.findViewById(R.id.et_chat_input_message)).getText().toString());
    }

    @Test
    public void stickerTappedInThePanelIsSentToThePeer() throws Exception {
        // The user downloads the store's first pack (animals: cat, dog, owl), then opens a chat.
        StickerStoreCatalogueTest.download(StickerStoreCatalogueTest.openStore(server), 0);
        URI peer = COMLibApp.comLibInstance().uri().builder("+34600321321").build();
        SingleChatActivity activity = ChatSharesTest.openChat(peer);
        EngineStandIn.clearEvents();

        // The user opens the emoticon panel, turns to its stickers and taps the pack's sticker.
        activity.findViewById(R.id.btn_chat_emoticons_button).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.iv_stickers_button).performClick();
        tapCell(activity, R.id.stickers_grid, 0);

        // Sent at once, marked as a sticker.
        assertEquals("[file-send:" + peer + ":cat.png:image/png]", events("file-send").toString());
        List<HistoryEntry> kept = EngineStandIn.history(peer);
        FileTransferInfo sent = ((HistoryEntryData<FileTransferInfo>) kept.get(kept.size() - 1)).getData();
        assertEquals("basic-sticker", sent.getFileType().getSubtype());
        EngineTestSupport.await(() -> ChatSharesTest.balloons(activity).contains(FileTransferStickerView.class));
        assertTrue(ChatSharesTest.balloons(activity).toString(), ChatSharesTest.balloons(activity).contains(FileTransferStickerView.class));
    }
}
