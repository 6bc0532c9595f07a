package com.calmetra.botmanagement;


import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import servers.ChatbotDirectoryServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's chatbot manager, whose directory URL comes from the account's configuration (the
 * engine's stand-in, pointed at the loopback directory server; no screen of the app searches the
 * directory); the information of a bot, which the app asks the bot's own domain for (the
 * loopback server, over HTTPS, whatever its domain), names its chat, shows on its information
 * screen and is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatbotDirectoryTest {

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

    /** The user opens the chat with the bot of the given service id. */
    private static SingleChatActivity openChat(String id) {
        return Robolectric.buildActivity(SingleChatActivity.class, IntentUtils.openChat(
                RuntimeEnvironment.getApplication(), COMLibApp.comLibInstance().uri().builder(id).build())).setup().get();
    }

    /** The bot's chat shows its name; a tap on the name opens its information screen (added a moment after the chat opens). */
    private static void chatShowsInformation(String id, String name, String number, int colour) throws Exception {
        SingleChatActivity chat = openChat(id);
        ActionBar bar = (ActionBar) chat.findViewById(R.id.ab_actionbar);
        EngineTestSupport.await(() -> name.equals(bar.getTitle().toString()));
        assertEquals(name, bar.getTitle().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        bar.findViewById(R.id.ll_actionbar_container).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(chat.isSharedContentVisible());
        View info = chat.getSupportFragmentManager().findFragmentById(R.id.fl_shared_content).getView();
        assertEquals(name, ((TextView) info.findViewById(R.id.contact_title)).getText().toString());
        assertEquals(number, ((TextView) info.findViewById(R.id.bot_number)).getText().toString());
        assertEquals(colour, ((ColorDrawable) info.findViewById(R.id.backdrop).getBackground()).getColor());
    }

    @Test
    public void aBotsChatShowsTheInformationItsDomainGivesAndKeepsIt() throws Exception {
        EngineTestSupport.awaitAppSetup();
        ChatbotsManagerImpl manager = ChatbotsManagerProvider.getInstance();
        // the app opens; the engine hands the account's configuration to the manager on its thread
        ChatSharesTest.returningUser();
        EngineTestSupport.drainEngineThread();
        ChatbotAPI appApi = manager.getBotAPI();
        EngineTestSupport.await(appApi::isCacheLoaded);

        String id = "sip:pizza@bots.example.org";
        // its chat, and a bot's at another domain, ask for their information and show it
        chatShowsInformation(id, "Pizza Corner", "+15550100", 0xFFC62828);
        chatShowsInformation("sip:forecast@weather.example.net", "Weather Now", "+15550199", 0xFF1565C0);

        // the chat of a bot that the directory doesn't know asks for its information and gets none
        SingleChatActivity unknown = openChat("sip:nobody@bots.example.org");
        EngineTestSupport.await(() -> server.requests().toString().contains("nobody"));
        ShadowLooper.idleMainLooper();
        assertEquals("nobody", ((ActionBar) unknown.findViewById(R.id.ab_actionbar)).getTitle().toString());

        // the information is kept: the bot's chat opening again asks nothing
        long asked = server.requests().stream().filter(request -> request.contains("id=sip%3Apizza")).count();
        chatShowsInformation(id, "Pizza Corner", "+15550100", 0xFFC62828);
        assertEquals(asked, server.requests().stream().filter(request -> request.contains("id=sip%3Apizza")).count());
    }
}
