package com.calmetra.wmc.emoticons;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.calmetra.wmc.NavigationActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.ChatSharesTest;
import com.calmetra.wmc.chats.ui.ChatWallpaperPickerActivityTest;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.clientsettings.ClientSettingsDownloadTest;
import com.calmetra.wmc.components.FloatingActionButton;
import com.calmetra.wmc.components.StickerLibrary;
import com.calmetra.wmc.plugin.PluginDetails;
import com.calmetra.wmc.plugin.PluginsInfoManager;
import com.calmetra.wmc.store.object.StoreItemSticker;
import com.calmetra.wmc.store.ui.StickerStoreActivity;
import com.calmetra.wmc.store.ui.StickerStoreAdapter;
import com.calmetra.wmc.store.ui.StickerStoreDetailsActivity;
import com.calmetra.wmc.store.ui.StoreActivity;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import servers.media.MediaServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sticker store: the app reads the store's catalogue from the URL that the account's
 * configuration names (the engine's stand-in, pointed at the loopback store), the store screen
 * opened from the chat list's menu lists its packs, and a pack the user downloads from its page is
 * fetched with its stickers, the page coming to rest; the store screen opened from its notification lists them too. The plug-in
 * catalogue that the configuration names is read as the app starts: each plug-in with its version
 * and description, whose logos are made absolute against the catalogue host.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerStoreCatalogueTest {

    private static MediaServer server;

    /** The store runs before the app starts, and the engine's configuration names it. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = MediaServer.start();
        EngineTestSupport.pointEngineSettings("media", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    /**
     * A returning user opens the app on its chat list (the app reads the store's catalogue from the
     * given server, which the engine's configuration names), then the store from the list's menu.
     */
    public static StickerStoreActivity openStore(MediaServer server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferencesHelper.setSplashScreenShown(app);
        PreferencesHelper.setWizardShown();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EngineTestSupport.awaitAppSetup();
        ClientSettingsDownloadTest.networkUp();
        NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        EngineTestSupport.await(() -> server.requests().contains("GET /stickers/faces/thumb_store.png")
                && StickerManager.getInstance().getDownloadState() != 1);

        // "Sticker store" in the chat list's menu (the bar's MORE icon)
        ArrayList<View> more = new ArrayList<>();
        navigation.findViewById(R.id.ab_actionbar).findViewsWithText(more, "MORE", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ((View) more.get(0).getParent()).performClick();
        ChatWallpaperPickerActivityTest.choose(navigation, "Chat list action bar actions", R.string.stickers_store_title);
        Intent opened = shadowOf(navigation).getNextStartedActivity();
        assertEquals(StickerStoreActivity.class.getName(), opened.getComponent().getClassName());
        StickerStoreActivity store = Robolectric.buildActivity(StickerStoreActivity.class, opened).setup().get();
        // the screen refreshes the catalogue as it opens
        RecyclerView grid = store.findViewById(R.id.rv_grid);
        EngineTestSupport.await(() -> StickerManager.getInstance().getDownloadState() != 1 && grid.getAdapter().getItemCount() > 0);
        return store;
    }

    /** The store's cell of the pack at the given position, laid out in the store's grid. */
    private static View pack(StickerStoreActivity store, int position) {
        RecyclerView grid = store.findViewById(R.id.rv_grid);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 1600);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The user taps the download button of the store's pack at the given position; returns once it is downloaded. */
    public static void download(StickerStoreActivity store, int position) throws Exception {
        ChatWallpaperPickerActivityTest.tap(((FloatingActionButton) pack(store, position).findViewById(R.id.fab)).getFloatingButton());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The app marks the pack downloaded on its worker thread before it makes the pack's tab,
        // by which the emoticon panel lists it, and tells the panels: the download ends with the tab.
        EngineTestSupport.await(() -> {
            List<StickerLibrary> packs = StickerManager.getInstance().getDownloadedStickerLibraries();
            return packs.size() == 1 && StickerManager.getInstance().getStickersLibraryTab(packs.get(0).getId()) != null;
        });
        assertEquals(1, StickerManager.getInstance().getDownloadedStickerLibraries().size());
    }

    @Test
    public void theStoreListsTheServersPacksAndDownloadsOne() throws Exception {
        StickerStoreActivity store = openStore(server);
        // the account's configuration, which the app's cache holds once the account has started:
        // a 2 MB song shared in a chat is over its file transfer limit (1 MB, else 5 MB)
        SingleChatActivity chat = ChatSharesTest.openChat(COMLibApp.comLibInstance().uri().builder("+34600555666").build());
        File song = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.mp3");
        Files.write(song.toPath(), new byte[2 << 20]);
        ChatSharesTest.share(chat, R.string.chat_share_file);
        ChatSharesTest.pick(chat, new Intent().setData(Uri.fromFile(song)));
        EngineTestSupport.await(() -> "song.mp3".equals(((TextView) chat.findViewById(R.id.tv_input_composer_text1)).getText().toString()));
        chat.findViewById(R.id.ll_chat_send_button).performClick();
        EngineTestSupport.await(() -> chat.getSupportFragmentManager().findFragmentByTag("File size allowed") != null);
        assertNotNull(chat.getSupportFragmentManager().findFragmentByTag("File size allowed"));
        EngineTestSupport.await(() -> PluginsInfoManager.getInstance().getPluginByMimeType("application/vnd.example.poll") != null);
        PluginDetails poll = PluginsInfoManager.getInstance().getPluginByMimeType("application/vnd.example.poll");
        assertNotNull(server.requests().toString(), poll);
        assertEquals("poll", poll.getId());
        assertEquals("1.2", poll.getVersion());
        assertEquals("Polls", poll.getStoreTitle());
        assertEquals(server.baseUrl() + "/plugins/poll/store_logo.png", poll.getStoreLogo());

        List<String> packs = new ArrayList<>();
        // The screen shows its local list, then the one its own refresh of the catalogue brings
        EngineTestSupport.await(() -> {
            packs.clear();
            for (StickerLibrary pack : ((StickerStoreAdapter) ((RecyclerView) store.findViewById(R.id.rv_grid)).getAdapter()).getItems()) {
                packs.add(pack.getId());
            }
            return packs.toString().equals("[animals, faces]");
        });
        assertEquals("[animals, faces]", packs.toString());
        // and so does the store screen opened from its notification, on its "All" page
        StoreActivity notified = Robolectric.buildActivity(StoreActivity.class,
                IntentCreator.openStickersStore(RuntimeEnvironment.getApplication())).setup().get();
        EngineTestSupport.await(() -> {
            packs.clear();
            ListAdapter all = ((DragSortListView) notified.findViewById(R.id.vp_store).findViewWithTag(0).findViewById(R.id.lv_store)).getInputAdapter();
            for (int i = 0; all != null && i < all.getCount(); i++) {
                if (all.getItem(i) instanceof StoreItemSticker) {
                    packs.add(((StoreItemSticker) all.getItem(i)).getStickerLibrary().getId());
                }
            }
            return packs.size() == 2;
        });
        assertEquals("[animals, faces]", packs.toString());

        // The user opens the first pack's page from its picture and downloads it there.
        pack(store, 0).findViewById(R.id.iv_sticker_image).performClick();
        StickerStoreDetailsActivity page = Robolectric.buildActivity(StickerStoreDetailsActivity.class,
                shadowOf(store).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View button = ((FloatingActionButton) page.findViewById(R.id.fab)).getFloatingButton();
        ChatWallpaperPickerActivityTest.tap(button);
        // The page shows the download's progress, then its button bounces once and comes to rest: the
        // page settles, no frame left to draw (run frame by frame, as an endless animation never idles).
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int waits = 0, tasks = 0; waits < 1500 && tasks < 500 && !(main.isIdle() && "Downloaded".equals(button.getContentDescription())
                && StickerManager.getInstance().getDownloadedStickerLibraries().size() == 1); ) {
            if (main.isIdle()) {
                Thread.sleep(20);
                waits++;
            } else {
                main.runOneTask();
                tasks++;
            }
        }
        assertEquals("Downloaded", button.getContentDescription());
        assertTrue("the pack's page never settles", main.isIdle());
        assertEquals(1f, button.getScaleX(), 0f);
        assertEquals("animals", StickerManager.getInstance().getDownloadedStickerLibraries().get(0).getId());
        assertTrue(server.requests().toString(), server.requests().contains("GET /stickers/animals/owl.png"));
        assertTrue(server.requests().toString(), !server.requests().contains("GET /stickers/faces/wink.png"));

        // The user starts the other pack's download on its page and leaves the app while it runs:
        // back on the page, its button tells that the pack is downloaded.
        pack(store, 1).findViewById(R.id.iv_sticker_image).performClick();
        ActivityController<StickerStoreDetailsActivity> other = Robolectric.buildActivity(StickerStoreDetailsActivity.class,
                shadowOf(store).getNextStartedActivityForResult().intent).setup();
        main.idleFor(Duration.ofMillis(500));
        ChatWallpaperPickerActivityTest.tap(((FloatingActionButton) other.get().findViewById(R.id.fab)).getFloatingButton());
        other.pause().stop();
        EngineTestSupport.await(() -> StickerManager.getInstance().getDownloadedStickerLibraries().size() == 2);
        other.start().resume();
        assertEquals("Downloaded", ((FloatingActionButton) other.get().findViewById(R.id.fab)).getFloatingButton().getContentDescription());
    }
}
