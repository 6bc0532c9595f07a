package com.calmetra.botmanagement;


import com.calmetra.botmanagement.cb.IChatbotsSearchCallback;
import com.calmetra.botmanagement.entities.Chatbot;
import com.calmetra.logger.ILogger;
import com.calmetra.wmc.chatbots.ChatbotsManagerImpl;
import com.calmetra.wmc.chatbots.ChatbotsManagerProvider;
import com.dortatra.wcl.EngineTestSupport;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import servers.ChatbotDirectoryServer;

import static org.junit.Assert.assertEquals;

/**
 * Searching the chatbot directory through the app's chatbot manager, whose directory URL comes
 * from the account's configuration (the engine's stand-in, pointed at the loopback directory
 * server).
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

    private static ChatbotDirectoryServer server;

    /** The directory server runs before the app starts, and the engine's configuration names it. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = new ChatbotDirectoryServer();
        EngineTestSupport.pointEngineSettings("chatbots", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void theAppsManagerSearchesTheDirectoryItsConfigurationNames() throws Exception {
        EngineTestSupport.awaitAppSetup();
        ChatbotsManagerImpl manager = ChatbotsManagerProvider.getInstance();
        // the engine hands the account's configuration to the manager on its thread
        EngineTestSupport.drainEngineThread();
        ChatbotAPI appApi = manager.getBotAPI();
        EngineTestSupport.await(appApi::isCacheLoaded);

        final CompletableFuture<List<Chatbot>> results = new CompletableFuture<>();
        appApi.search("coffee", 10, 0, false, new IChatbotsSearchCallback() {
            public void onSearchResultSuccess(String keyword, List<Chatbot> chatbots) {
                results.complete(chatbots);
            }

            public void onSearchResultFailed(String keyword) {
                results.completeExceptionally(new AssertionError("search failed"));
            }
        });
        EngineTestSupport.await(results::isDone);
        List<Chatbot> found = results.get(10, TimeUnit.SECONDS);
        assertEquals(1, found.size());
        assertEquals("sip:coffee@bots.example.org", found.get(0).getServiceId());
    }
}
