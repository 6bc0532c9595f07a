package com.calmetra.botmanagement;


import com.calmetra.botmanagement.cb.IChatbotsCategoriesCallback;
import com.calmetra.botmanagement.cb.IChatbotsFromCategoryCallback;
import com.calmetra.botmanagement.cb.IChatbotsSearchByNickname;
import com.calmetra.botmanagement.cb.IChatbotsSearchCallback;
import com.calmetra.botmanagement.db.DatabaseHelper;
import com.calmetra.botmanagement.entities.Chatbot;
import com.calmetra.botmanagement.entities.ChatbotCategory;
import com.calmetra.logger.ILogger;
import com.calmetra.logger.Logger;
import com.calmetra.wmc.chatbots.ChatbotsManagerImpl;
import com.calmetra.wmc.chatbots.ChatbotsManagerProvider;
import com.dortatra.wcl.Configuration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import servers.ChatbotDirectoryServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Browsing and searching the chatbot directory through ChatbotAPI, against the loopback
 * directory server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatbotDirectoryTest {

    public static ILogger QUIET_LOGGER() {
        return QUIET;
    }

    static final ILogger QUIET = new ILogger() {
        public void d(String tag, String process, String message) { }
        public void w(String tag, String process, String message) { }
        public void i(String tag, String process, String message) { }
        public void e(String tag, String process, String message) { }
        public void t(String tag, String process, String message) { }
    };

    private ChatbotDirectoryServer server;
    private ChatbotAPI api;

    /** The API as ChatbotsManagerImpl makes it, with the service URLs pointed at the server. */
    static ChatbotAPI startApi(ChatbotDirectoryServer server) throws Exception {
        Logger.set(QUIET);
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
        ChatbotAPI api = new ChatbotAPI(RuntimeEnvironment.getApplication(), configuration);
        for (int i = 0; i < 100 && !api.isCacheLoaded(); i++) {
            Thread.sleep(50);
        }
        assertTrue(api.isCacheLoaded());
        return api;
    }

    @Before
    public void setUp() throws Exception {
        server = new ChatbotDirectoryServer();
        api = startApi(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void browsesCategoriesAndTheirChatbots() throws Exception {
        final CompletableFuture<List<ChatbotCategory>> categories = new CompletableFuture<>();
        api.subscribeCategoriesRequestEvents(new IChatbotsCategoriesCallback() {
            public void onCategoriesRequestSuccess(List<ChatbotCategory> list, int offset, int limit, int total) {
                categories.complete(list);
            }

            public void onCategoriesRequestFailed() {
                categories.completeExceptionally(new AssertionError("categories failed"));
            }
        });
        api.downloadCategories(true);
        List<ChatbotCategory> found = categories.get(10, TimeUnit.SECONDS);
        assertEquals(3, found.size());
        assertEquals(3, api.getCategories().size());

        final CompletableFuture<List<Chatbot>> food = new CompletableFuture<>();
        api.subscribeChatbotsFromCategoryRequestEvents(new IChatbotsFromCategoryCallback() {
            public void onChatbotsFromCategoryRequestSuccess(List<Chatbot> chatbots, int categoryId, int offset) {
                food.complete(chatbots);
            }

            public void onChatbotsFromCategoryRequestFailed(int categoryId, int offset) {
                food.completeExceptionally(new AssertionError("category failed"));
            }
        });
        api.downloadChatbotsFromCategory(1, 10, 0, true);
        List<String> names = new ArrayList<>();
        for (Chatbot chatbot : food.get(10, TimeUnit.SECONDS)) {
            names.add(chatbot.getName());
        }
        assertTrue(names.contains("Pizza Corner") && names.contains("Coffee Stop"));
        assertEquals(2, names.size());
        assertEquals(2, api.getChatbotsFromCategory(1).size());
        assertTrue(server.requests().toString().contains("category=1"));
    }

    @Test
    public void searchesByKeywordAndByNickname() throws Exception {
        final CompletableFuture<List<Chatbot>> results = new CompletableFuture<>();
        api.search("train", 10, 0, false, new IChatbotsSearchCallback() {
            public void onSearchResultSuccess(String keyword, List<Chatbot> chatbots) {
                results.complete(chatbots);
            }

            public void onSearchResultFailed(String keyword) {
                results.completeExceptionally(new AssertionError("search failed"));
            }
        });
        List<Chatbot> found = results.get(10, TimeUnit.SECONDS);
        assertEquals(1, found.size());
        assertEquals("sip:trains@bots.example.org", found.get(0).getServiceId());
        // search results go into the chatbot cache
        assertTrue(api.isCachedChatbot("sip:trains@bots.example.org"));

        final CompletableFuture<Chatbot> byNickname = new CompletableFuture<>();
        api.searchByNickname("coffeestop", new IChatbotsSearchByNickname() {
            public void onSearchResultSuccess(String nickname, Chatbot chatbot) {
                byNickname.complete(chatbot);
            }

            public void onSearchResultFailed(String nickname) {
                byNickname.completeExceptionally(new AssertionError("nickname failed"));
            }
        });
        Chatbot coffee = byNickname.get(10, TimeUnit.SECONDS);
        assertEquals("Coffee Stop", coffee.getName());
        assertEquals("sip:coffee@bots.example.org", coffee.getServiceId());
        assertEquals(2, coffee.getInformationStatus());
    }

    @Test
    public void theAppsManagerSearchesTheDirectoryItsConfigurationNames() throws Exception {
        ChatbotsManagerImpl manager = ChatbotsManagerProvider.getInstance();
        // the account's configuration, as the engine hands it on a change
        Map<String, List<String>> values = new HashMap<>();
        values.put("/application/messaging/chatbot/chatbotdirectory", Collections.singletonList(server.baseUrl()));
        Configuration configuration = new Configuration();
        configuration.setConfig(values);
        manager.onConfigChangedEvent(configuration, false);
        ChatbotAPI appApi = manager.getBotAPI();
        for (int i = 0; i < 100 && !appApi.isCacheLoaded(); i++) {
            Thread.sleep(50);
        }

        final CompletableFuture<List<Chatbot>> results = new CompletableFuture<>();
        appApi.search("coffee", 10, 0, false, new IChatbotsSearchCallback() {
            public void onSearchResultSuccess(String keyword, List<Chatbot> chatbots) {
                results.complete(chatbots);
            }

            public void onSearchResultFailed(String keyword) {
                results.completeExceptionally(new AssertionError("search failed"));
            }
        });
        List<Chatbot> found = results.get(10, TimeUnit.SECONDS);
        assertEquals(1, found.size());
        assertEquals("sip:coffee@bots.example.org", found.get(0).getServiceId());

        // the app keeps custom discovery off: browsing by category is refused without a request
        int requests = server.requests().size();
        appApi.downloadCategories(true);
        Thread.sleep(300);
        assertEquals(requests, server.requests().size());
    }
}
