package com.calmetra.wmc.plugin;


import com.calmetra.wmc.plugin.parser.PluginParser;
import com.calmetra.wmc.plugin.parser.PluginXmlParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.List;

import servers.media.MediaServer;

import static org.junit.Assert.assertEquals;

/**
 * Discovering plug-ins as PluginsInfoManager does: the catalogue lists each plug-in with its
 * version and description document, and the description gives its mime type, titles and logos,
 * with relative links made absolute against the catalogue host.
 * Runs in the app as it starts (its Application from the manifest).
 */
@RunWith(RobolectricTestRunner.class)
public class PluginCatalogueTest {

    private MediaServer server;

    @Before
    public void setUp() throws Exception {
        server = MediaServer.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void readsTheCatalogueThenAPlugin() throws Exception {
        String host = server.baseUrl() + "/plugins";
        List<PluginDetails> catalogue = PluginXmlParser.getInstance().parse(host, new URL(host + "/plugins.xml").openStream());

        assertEquals(1, catalogue.size());
        PluginDetails entry = catalogue.get(0);
        assertEquals("poll", entry.getId());
        assertEquals("1.2", entry.getVersion());
        assertEquals(host + "/poll.xml", entry.getUrl());

        PluginDetails poll = PluginParser.getInstance().parsePlugin("poll", host, new URL(entry.getUrl()).openStream());
        assertEquals("application/vnd.example.poll", poll.getMimetype());
        assertEquals("Polls", poll.getStoreTitle());
        assertEquals(host + "/poll/store_logo.png", poll.getStoreLogo());
        // A refresh compares the stored description's version with the catalogue's.
        assertEquals(entry.getVersion(), PluginParser.getInstance().parseVersion(new URL(entry.getUrl()).openStream()));
    }
}
