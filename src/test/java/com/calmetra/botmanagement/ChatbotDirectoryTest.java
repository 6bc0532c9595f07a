package com.calmetra.botmanagement;


import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.chatbots.ChatbotsManagerProvider;
import com.calmetra.wmc.chats.ui.ChatSharesTest;
import com.calmetra.wmc.components.ActionBar;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.EngineStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import servers.ChatbotDirectoryServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A bot's message: the app asks the bot's own domain (the loopback server, over HTTPS) for its
 * information, keeps it, and names the bot's row and notification by it; its chat shows it.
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

    /** The name on the chat list's first row. */
    private static String firstRowName(RecyclerView rows) {
        rows.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(0);
        return row == null ? null : ((TextView) row.itemView.findViewById(R.id.tv_contact_name)).getText().toString();
    }

    @Test
    public void aBotsMessageIsNamedByItsInformationAndItsNotificationOpensItsChat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EngineTestSupport.awaitAppSetup();
        // the default SMS app (it notifies bots' messages only then) has loaded its bots; the user opens the chat list
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        EngineTestSupport.await(() -> ChatbotsManagerProvider.getInstance().getBotAPI().isCacheLoaded());
        RecyclerView rows = ChatSharesTest.returningUser().findViewById(R.id.lv_chats);

        // the user has cleared the notifications; the bot's message arrives
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        notifications.cancelAll();
        URI bot = COMLibApp.comLibInstance().uri().builder("sip:forecast@weather.example.net").build();
        EngineStandIn.receiveChatbotMessage(bot, "Sunny", new MediaType("text/plain"), null);
        // its notification, found by its title (others, as the promotional ones, depend on the hour)
        Supplier<Notification> named = () -> shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> "Weather Now".equals(String.valueOf(shadowOf(n).getContentTitle()))).findFirst().orElse(null);
        EngineTestSupport.await(() -> "Weather Now".equals(firstRowName(rows)) && named.get() != null);
        assertEquals("Weather Now", firstRowName(rows));
        Notification notification = named.get();
        assertNotNull(notification);

        // the chat opened from the notification shows the kept information; a tap on the name opens the
        // information screen (added a moment after the chat opens)
        int asked = server.requests().size();
        notification.contentIntent.send();
        SingleChatActivity chat = Robolectric.buildActivity(SingleChatActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ActionBar bar = chat.findViewById(R.id.ab_actionbar);
        assertEquals("Weather Now", bar.getTitle().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        bar.findViewById(R.id.ll_actionbar_container).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(chat.isSharedContentVisible());
        View info = chat.getSupportFragmentManager().findFragmentById(R.id.fl_shared_content).getView();
        assertEquals("Weather Now", ((TextView) info.findViewById(R.id.contact_title)).getText().toString());
        assertEquals("+15550199", ((TextView) info.findViewById(R.id.bot_number)).getText().toString());
        assertEquals(0xFF1565C0, ((ColorDrawable) info.findViewById(R.id.backdrop).getBackground()).getColor());
        assertEquals(asked, server.requests().size());

        // a bot whose icon can't be loaded (its domain has none) is notified under its name too
        assertNotifiedUnder(notifications, "sip:headlines@bots.example.org", "Top stories", "Daily Headlines");
        assertTrue(server.requests().contains("/icons/headlines.png"));

        // a bot whose information lists an address without a label is notified under its name too
        assertNotifiedUnder(notifications, "sip:quiz@bots.example.org", "Question 1", "Quiz Time");
    }

    /** A message from the bot arrives; a notification comes under the given name. */
    private static void assertNotifiedUnder(NotificationManager notifications, String bot, String text, String name)
            throws InterruptedException {
        EngineStandIn.receiveChatbotMessage(COMLibApp.comLibInstance().uri().builder(bot).build(), text,
                new MediaType("text/plain"), null);
        BooleanSupplier notified = () -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> name.equals(String.valueOf(shadowOf(n).getContentTitle())));
        EngineTestSupport.await(notified);
        assertTrue(notified.getAsBoolean());
    }
}
