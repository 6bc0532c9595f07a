package com.calmetra.botmanagement;


import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calmetra.botmanagement.cb.IChatbotsSearchCallback;
import com.calmetra.botmanagement.cb.IGetChatbotInformationCallback;
import com.calmetra.botmanagement.entities.Chatbot;
import com.calmetra.logger.ILogger;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.chatbots.ChatbotsManagerImpl;
import com.calmetra.wmc.chatbots.ChatbotsManagerProvider;
import com.calmetra.wmc.chats.ui.ChatSharesTest;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.utils.IntentUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import servers.ChatbotDirectoryServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Searching the chatbot directory through the app's chatbot manager, whose directory URL comes
 * from the account's configuration (the engine's stand-in, pointed at the loopback directory
 * server); the information of a bot found, which the app asks the bot's own domain for (the
 * loopback server, over HTTPS), names its chat, shows on its information screen and is kept.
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

    /** The bot's information from the app's API, or null. */
    private static Chatbot fetch(ChatbotAPI appApi, String serviceId) throws Exception {
        final CompletableFuture<Chatbot> result = new CompletableFuture<>();
        appApi.getChatbot(serviceId, new IGetChatbotInformationCallback() {
            public void onGetChatbotInformationSuccess(Chatbot chatbot) {
                result.complete(chatbot);
            }

            public void onGetChatbotInformationFailed(String id) {
                result.complete(null);
            }
        });
        EngineTestSupport.await(result::isDone);
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void theAppsManagerSearchesTheDirectoryItsConfigurationNames() throws Exception {
        EngineTestSupport.awaitAppSetup();
        ChatbotsManagerImpl manager = ChatbotsManagerProvider.getInstance();
        // the app opens; the engine hands the account's configuration to the manager on its thread
        ChatSharesTest.returningUser();
        EngineTestSupport.drainEngineThread();
        ChatbotAPI appApi = manager.getBotAPI();
        EngineTestSupport.await(appApi::isCacheLoaded);

        final CompletableFuture<List<Chatbot>> results = new CompletableFuture<>();
        appApi.search("pizza", 10, 0, false, new IChatbotsSearchCallback() {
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
        String id = found.get(0).getServiceId();
        assertEquals("sip:pizza@bots.example.org", id);

        // its chat asks for its information and shows its name
        SingleChatActivity chat = Robolectric.buildActivity(SingleChatActivity.class, IntentUtils.openChat(
                RuntimeEnvironment.getApplication(), COMLibApp.comLibInstance().uri().builder(id).build())).setup().get();
        ActionBar bar = (ActionBar) chat.findViewById(R.id.ab_actionbar);
        EngineTestSupport.await(() -> "Pizza Corner".equals(bar.getTitle().toString()));
        assertEquals("Pizza Corner", bar.getTitle().toString());
        // a tap on the name opens its information screen (added a moment after the chat opens)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        bar.findViewById(R.id.ll_actionbar_container).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(chat.isSharedContentVisible());
        View info = chat.getSupportFragmentManager().findFragmentById(R.id.fl_shared_content).getView();
        assertEquals("Pizza Corner", ((TextView) info.findViewById(R.id.contact_title)).getText().toString());
        assertEquals("+15550100", ((TextView) info.findViewById(R.id.bot_number)).getText().toString());
        assertEquals(0xFFC62828, ((ColorDrawable) info.findViewById(R.id.backdrop).getBackground()).getColor());
        assertNull(fetch(appApi, "sip:nobody@bots.example.org"));

        // the information is not asked again
        int requests = server.requests().size();
        assertEquals("Pizza Corner", fetch(appApi, id).getName());
        Thread.sleep(300);
        assertEquals(requests, server.requests().size());
    }
}
