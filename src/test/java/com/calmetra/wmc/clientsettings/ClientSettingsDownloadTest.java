package com.calmetra.wmc.clientsettings;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.calmetra.wmc.chats.ui.ChatSharesTest;
import com.calmetra.wmc.settings.ClientSettingsManager;
import com.calmetra.wmc.utils.PreferencesHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import com.dortatra.wcl.EngineTestSupport;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import servers.ClientSettingsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Client settings pushed from the network: the refresh the alarm receiver asks for downloads the
 * settings XML from the URL that the account's configuration names (the engine's stand-in, pointed
 * at the loopback server) and every settings manager reloads
 * from it, again when a newer version is published.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientSettingsDownloadTest {

    private static ClientSettingsServer server;

    /** The settings server runs before the app starts, and the engine's configuration names it. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = new ClientSettingsServer();
        EngineTestSupport.pointEngineSettings("clientsettings", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The system announces the device's network; the engine's network manager takes it. */
    public static void networkUp() throws InterruptedException {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        ShadowLooper.idleMainLooper();
        EngineTestSupport.drainEngineThread();
    }

    private void refreshAndWait(BooleanSupplier loaded) throws InterruptedException {
        ClientSettingsManager.getInstance(RuntimeEnvironment.getApplication()).loadSettingsXMLFromServer();
        // the background task downloads the settings, then the managers load them
        EngineTestSupport.await(loaded);
    }

    @Test
    public void downloadedSettingsReachTheManagers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the app starts; the engine hands the account's configuration, with the settings URL, on its thread
        EngineTestSupport.awaitAppSetup();
        ChatSharesTest.returningUser();
        EngineTestSupport.drainEngineThread();
        ShadowLooper.idleMainLooper();
        assertEquals(server.url(), ClientSettingsManager.getInstance(app).getSettingsXmlUrl());
        PreferencesHelper.setClientSettingsXMLLastUpdate(app, -1);
        assertFalse(ChatbotsSettingsManager.getInstance().hasSmsFallback());
        networkUp();

        refreshAndWait(() -> ChatbotsSettingsManager.getInstance().hasSmsFallback()
                && PreferencesHelper.getClientSettingsXMLLastUpdate(app) > 0);

        assertEquals("GET /clientsettings.xml", server.requests().get(0));
        assertTrue(ChatbotsSettingsManager.getInstance().hasSmsFallback());
        assertTrue(PreferencesHelper.getClientSettingsXMLLastUpdate(app) > 0);

        // A newer version is loaded.
        server.setXml(new ByteArrayInputStream(("<clientsettings><chatbots><version>1.10</version>"
                + "<sms_fallback>false</sms_fallback></chatbots></clientsettings>").getBytes(StandardCharsets.UTF_8)));
        refreshAndWait(() -> !ChatbotsSettingsManager.getInstance().hasSmsFallback());
        assertFalse(ChatbotsSettingsManager.getInstance().hasSmsFallback());
    }
}
