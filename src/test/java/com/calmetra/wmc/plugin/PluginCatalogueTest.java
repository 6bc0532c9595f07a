package com.calmetra.wmc.plugin;


import com.calmetra.wmc.NavigationActivity;
import com.calmetra.wmc.clientsettings.ClientSettingsDownloadTest;
import com.calmetra.wmc.emoticons.StickerStoreCatalogueTest;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.dortatra.wcl.EngineTestSupport;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.media.MediaServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Discovering plug-ins: PluginsInfoManager reads the catalogue that the account's configuration
 * names (the engine's stand-in, pointed at the loopback catalogue), which lists each plug-in with
 * its version and description document, and the description gives its mime type, titles and
 * logos, with relative links made absolute against the catalogue host.
 * Runs in the app as it starts (its Application from the manifest).
 */
@RunWith(RobolectricTestRunner.class)
public class PluginCatalogueTest {

    private static MediaServer server;

    /** The catalogue runs before the app starts, and the engine's configuration names it. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = MediaServer.start();
        EngineTestSupport.pointEngineSettings("media", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Test
    public void theConfiguredCatalogueGivesItsPlugins() throws Exception {
        // A returning user opens the app on its chat list, with the network up.
        PreferencesHelper.setSplashScreenShown(RuntimeEnvironment.getApplication());
        PreferencesHelper.setWizardShown();
        EngineTestSupport.awaitAppSetup();
        ClientSettingsDownloadTest.networkUp();
        Robolectric.buildActivity(NavigationActivity.class).setup();
        StickerStoreCatalogueTest.settle(() -> PluginsInfoManager.getInstance().getPluginByMimeType("application/vnd.example.poll") != null);

        PluginDetails poll = PluginsInfoManager.getInstance().getPluginByMimeType("application/vnd.example.poll");
        assertNotNull(server.requests().toString(), poll);
        assertEquals("poll", poll.getId());
        assertEquals("1.2", poll.getVersion());
        assertEquals("Polls", poll.getStoreTitle());
        assertEquals(server.baseUrl() + "/plugins/poll/store_logo.png", poll.getStoreLogo());
    }
}
