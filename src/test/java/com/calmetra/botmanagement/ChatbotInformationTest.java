package com.calmetra.botmanagement;


import com.calmetra.botmanagement.cb.IChatbotsSubscribedListCallback;
import com.calmetra.botmanagement.cb.IGetChatbotInformationCallback;
import com.calmetra.botmanagement.db.DatabaseHelper;
import com.calmetra.botmanagement.db.DbChatbot;
import com.calmetra.botmanagement.entities.Chatbot;
import com.calmetra.logger.Logger;
import com.dortatra.wcl.EngineTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import servers.ChatbotDirectoryServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Chatbot information fetched from the information service, kept in the cache and the chatbots
 * database, and the subscribed list.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatbotInformationTest {

    private ChatbotDirectoryServer server;
    private ChatbotAPI api;

    @Before
    public void setUp() throws Exception {
        server = new ChatbotDirectoryServer();
        Logger.set(ChatbotDirectoryTest.QUIET);
        // the database session is process-wide: start each test from an empty table
        DatabaseHelper.dbChatbotsDao(RuntimeEnvironment.getApplication()).deleteAll();
        ChatbotConfiguration configuration = new ChatbotConfiguration.Builder()
                .setChatbotDirectoryUrl(server.baseUrl())
                .setChatbotInfoUrl(server.baseUrl())
                .setLanguage("en")
                .setPreferencesFile("bot_user_preferences")
                .setClientVendor("STTL")
                .setClientVersion("1.0")
                .setChatbotVersion("1")
                .setChatbotTtl(3600000L)
                .setGeneralCacheTtl(3600000L)
                .setBaseCatalogTtl(3600000L)
                .setBaseCatalogPath(RuntimeEnvironment.getApplication().getCacheDir() + "/bots_base_catalog.json")
                .setCustomDiscoveryEnabled(true)
                .setAuthenticationUsername("user")
                .setAuthenticationPassword("secret")
                .setRequestsTimeout(10L)
                .setUseCustomChatbotInfoUrl(false)
                .build();
        api = new ChatbotAPI(RuntimeEnvironment.getApplication(), configuration);
        EngineTestSupport.await(api::isCacheLoaded);
        assertTrue(api.isCacheLoaded());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Chatbot fetch(String serviceId) throws Exception {
        final CompletableFuture<Chatbot> result = new CompletableFuture<>();
        api.getChatbot(serviceId, new IGetChatbotInformationCallback() {
            public void onGetChatbotInformationSuccess(Chatbot chatbot) {
                result.complete(chatbot);
            }

            public void onGetChatbotInformationFailed(String id) {
                result.complete(null);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    private static DbChatbot stored(String serviceId) throws Exception {
        EngineTestSupport.await(() -> DatabaseHelper.dbChatbotsDao(RuntimeEnvironment.getApplication()).load(serviceId) != null);
        return DatabaseHelper.dbChatbotsDao(RuntimeEnvironment.getApplication()).load(serviceId);
    }

    @Test
    public void informationIsFetchedCachedAndStored() throws Exception {
        Chatbot pizza = fetch("sip:pizza@bots.example.org");
        assertNotNull(pizza);
        assertEquals("Pizza Corner", pizza.getName());
        assertEquals("+15550100", pizza.getPhoneNumber());
        assertEquals("#C62828", pizza.getThemeColor());
        assertEquals(2, pizza.getInformationStatus());
        assertTrue(pizza.getExpirationDate() > System.currentTimeMillis());

        DbChatbot row = stored("sip:pizza@bots.example.org");
        assertNotNull("chatbot written to the database", row);
        assertEquals("Pizza Corner", row.getName());
        assertEquals(pizza.getEtag(), row.getEtag());

        // a second lookup is answered from the cache, without another request
        int requests = server.requests().size();
        assertEquals("Pizza Corner", fetch("sip:pizza@bots.example.org").getName());
        assertEquals(requests, server.requests().size());
    }

    @Test
    public void unknownChatbotFailsAndIsKeptAsBasicEntry() throws Exception {
        assertEquals(null, fetch("sip:nobody@bots.example.org"));
        assertNotNull(stored("sip:nobody@bots.example.org"));
        assertEquals(0, api.getChatbot("sip:nobody@bots.example.org").getInformationStatus());
    }

    @Test
    public void subscribedListIsDownloaded() throws Exception {
        final CompletableFuture<List<Chatbot>> result = new CompletableFuture<>();
        api.subscribeMyChatbotsRequestEvents(new IChatbotsSubscribedListCallback() {
            public void onSubscribedListRequestSuccess(List<Chatbot> subscribed, int offset) {
                result.complete(subscribed);
            }

            public void onSubscribedListRequestFailed(int offset) {
                result.completeExceptionally(new AssertionError("subscribed list failed"));
            }
        });
        api.downloadMyChatbots(10, 0, true);
        assertEquals(2, result.get(10, TimeUnit.SECONDS).size());
        assertEquals(2, api.getMyChatbots().size());
        assertTrue(api.isMyChatbot("sip:headlines@bots.example.org"));
        assertNotNull(stored("sip:trains@bots.example.org"));
    }
}
