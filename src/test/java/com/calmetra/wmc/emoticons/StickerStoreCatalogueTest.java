package com.calmetra.wmc.emoticons;


import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.calmetra.wmc.R;
import com.calmetra.wmc.components.Sticker;
import com.calmetra.wmc.components.StickerLibrary;
import com.calmetra.wmc.emoticons.stickerparser.LibraryParser;
import com.calmetra.wmc.emoticons.stickerparser.XmlLibraryParser;
import com.calmetra.wmc.store.ui.StoreActivity;
import com.calmetra.wmc.utils.IntentCreator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import servers.media.MediaServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sticker store's catalogue as StickerManager reads it: the list of packs from the store's
 * libraries document, then a pack's details and stickers from its own document, with relative
 * links made absolute against the store host; the store screen opens from its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerStoreCatalogueTest {

    private MediaServer server;
    private String host;

    @Before
    public void setUp() throws Exception {
        server = MediaServer.start();
        host = server.baseUrl() + "/stickers";
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void storeScreenOpensFromItsNotification() {
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class,
                IntentCreator.openStickersStore(RuntimeEnvironment.getApplication())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(store.isFinishing());
        assertNotNull(((ViewPager) store.findViewById(R.id.vp_store)).getAdapter());
    }

    private InputStream get(String url) throws Exception {
        return new URL(url).openStream();
    }

    @Test
    public void listsThePacksThenReadsOnePack() throws Exception {
        List<StickerLibrary> packs = XmlLibraryParser.getInstance().parse(host, get(host + "/libraries.xml"));

        assertEquals(2, packs.size());
        assertEquals("animals", packs.get(0).getId());
        assertEquals("2", packs.get(0).getVersion());
        assertEquals(host + "/animals.xml", packs.get(0).getLibraryUrl());

        StickerLibrary animals = LibraryParser.getInstance().parseLibrary("animals", host, get(packs.get(0).getLibraryUrl()));
        assertEquals("animals", animals.getId());
        assertEquals("Animals", animals.getTitle());
        assertEquals(3, animals.getStickers().size());
        Sticker owl = (Sticker) animals.getStickers().get(2);
        assertEquals("owl", owl.getName());
        assertTrue(owl.getStickerUrl("image").startsWith(host + "/animals/owl.png"));
        assertEquals(host + "/animals/thumb_store.png", animals.getThumbnailStore());
        assertEquals(200, ((HttpURLConnection) new URL(host + "/animals/owl.png").openConnection()).getResponseCode());
        assertEquals(404, ((HttpURLConnection) new URL(host + "/animals/smile.png").openConnection()).getResponseCode());
    }
}
