package com.calmetra.wmc.webaccess;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.os.Process;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.calmetra.wmc.R;
import com.calmetra.wmc.activechat.WebAccessManager;
import com.calmetra.wmc.chats.ui.participants.ContactInfoTest;
import com.calmetra.wmc.clientsettings.ClientSettingsDownloadTest;
import com.calmetra.wmc.provisioning.ProvisioningActivity;
import com.calmetra.wmc.provisioning.ProvisioningTest;
import com.calmetra.wmc.settings.MoreSettingsTest;
import com.calmetra.wmc.settings.ui.NewSettingsActivity;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.webaccess.listeners.WebSocketListener;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.EngineStandIn;
import com.dortatra.wcl.standin.ShadowChatAPI;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.WebSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import servers.WebAccessServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web access channel's heartbeat: a "ping" from the browser is answered with "pong" and never
 * reaches the command handlers, while commands (text or binary frames) do. And the session from
 * the web access screen: the code the server makes logs a browser in (notified while the app is in
 * the background), which lists the phone's chats, sends a message and receives one (once), and
 * logs out.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelClientTest {

    private static WebAccessServer server;

    private final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> delivered = new ArrayList<>();
    private ChannelClient channel;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new WebAccessServer();
        EngineTestSupport.pointEngineSettings("webaccess", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        channel = new ChannelClient(new com.calmetra.wmc.webaccess.interfaces.IWebAccessLogger() {
            @Override
            public void debug(String tag, String message) {
            }
        }) {
            @Override
            public void sendText(String data) {
                sent.add(data);
            }

            @Override
            public void sendBinary(byte[] data) {
                sent.add(new String(data, StandardCharsets.UTF_8));
            }

            @Override
            protected String getTransportName() {
                return "test";
            }

            @Override
            public boolean isConnected() {
                return true;
            }
        };
        channel.setListener(new WebSocketListener() {
            @Override
            public void onOpen(ChannelClient client) {
            }

            @Override
            public void onTextMessage(String message, ChannelClient client) {
                delivered.add(message);
            }

            @Override
            public void onClose(int code, String reason, ChannelClient client) {
            }
        });
    }

    @After
    public void tearDown() {
        channel.disconnect();
    }

    @Test
    public void pingIsAnsweredAndCommandsAreDelivered() {
        channel.handleTextMessage("ping");
        channel.handleTextMessage("sreqhistory{}");
        channel.handleBinaryMessage("sevtlogout".getBytes(StandardCharsets.UTF_8));

        assertEquals(Collections.singletonList("pong"), sent);
        assertEquals(2, delivered.size());
        assertEquals("sreqhistory{}", delivered.get(0));
        assertEquals("sevtlogout", delivered.get(1));
    }

    @Test
    public void pongIsConsumedSilently() {
        channel.handleTextMessage("pong");
        assertTrue(delivered.isEmpty());
        assertTrue(sent.isEmpty());
    }

    /**
     * A user who has confirmed the number; the device is online; the app is the default SMS app and
     * may read what web access shows.
     */
    private static Application onlineDefaultSmsApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EngineTestSupport.awaitAppSetup();
        EngineTestSupport.drainEngineThread();
        ProvisioningTest.confirmNumber(Robolectric.buildActivity(ProvisioningActivity.class,
                IntentUtils.openProvisioningMsisdn(app, false)).setup().get(), "600111222");
        ClientSettingsDownloadTest.networkUp();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return app;
    }

    /**
     * Settings shows Web access; there "Get a code" shows the server's code (the first tap suggests
     * letting the app stay connected in the background: "Not now").
     */
    private static TextView webAccessCode(NewSettingsActivity settings) throws Exception {
        EngineTestSupport.await(() -> MoreSettingsTest.row(settings.findViewById(R.id.lv_base_list),
                settings.getString(R.string.setting_web_access_title)) != null);
        MoreSettingsTest.row(settings.findViewById(R.id.lv_base_list), settings.getString(R.string.setting_web_access_title)).performClick();
        EngineTestSupport.await(() -> settings.findViewById(R.id.rb_action) != null && settings.findViewById(R.id.rb_action).isShown());
        ContactInfoTest.tap(settings.findViewById(R.id.rb_action));
        for (Fragment dialog : settings.getSupportFragmentManager().getFragments()) {
            if (dialog instanceof DialogFragment) {
                dialog.getView().findViewById(R.id.rl_custom_dialog_button_negative).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        ContactInfoTest.tap(settings.findViewById(R.id.rb_action));
        TextView code = settings.findViewById(R.id.tv_code);
        EngineTestSupport.await(() -> !code.getText().toString().matches("0*"));
        return code;
    }

    /** The last message the browser got that starts with the prefix, or "". */
    private static String got(List<String> messages, String prefix) {
        synchronized (messages) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).startsWith(prefix)) {
                    return messages.get(i);
                }
            }
        }
        return "";
    }

    @Test
    public void browserLogsInWithTheCodeAndChatsThroughThePhone() throws Exception {
        Application app = onlineDefaultSmsApp();
        // Two peers have written.
        URI ana = COMLibApp.comLibInstance().uri().builder("+34600000001").build();
        ShadowChatAPI.receive(ana, "Hi");
        ShadowChatAPI.receive(COMLibApp.comLibInstance().uri().builder("+34600000002").build(), "Hello");

        // Settings shows Web access; there "Get a code" shows the server's code.
        ActivityController<NewSettingsActivity> screen = Robolectric.buildActivity(NewSettingsActivity.class, IntentUtils.openSettings(app)).setup();
        NewSettingsActivity settings = screen.get();
        TextView code = webAccessCode(settings);

        // The user turns on the connected notification and leaves the app; the browser enters the
        // code: the phone notifies it, and says so when the user is back.
        settings.findViewById(R.id.cb_connected_notification).performClick();
        screen.pause().stop();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(),
                Process.myPid(), new String[] {app.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        List<String> browser = Collections.synchronizedList(new ArrayList<String>());
        WebSocket socket = AsyncHttpClient.getDefaultInstance().websocket(new AsyncHttpGet(server.url()
                .replace("ws:", "http:") + "?code=" + code.getText()), "http", null).get(10, TimeUnit.SECONDS);
        socket.setStringCallback(browser::add);
        socket.send("dreqgetConfig:{\"tid\":\"b1\"}");
        String connected = app.getString(R.string.web_access_status_connected_notification_title);
        BooleanSupplier notified = () -> shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()
                .stream().anyMatch(notification -> connected.equals(String.valueOf(shadowOf(notification).getContentTitle())));
        EngineTestSupport.await(notified);
        assertTrue(notified.getAsBoolean());
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        screen.start().resume();
        TextView title = settings.findViewById(R.id.tv_content_title);
        EngineTestSupport.await(() -> title.isShown());
        assertEquals(settings.getString(R.string.web_access_page_connected_title), title.getText().toString());

        // It lists the phone's chats, sends a message to the engine and receives a peer's.
        socket.send("dreqgetConversations:{\"tid\":\"b2\",\"offset\":0,\"count\":20}");
        EngineTestSupport.await(() -> !got(browser, "dresgetConversations").isEmpty());
        String conversations = got(browser, "dresgetConversations");
        assertEquals(conversations, 2, new JSONObject(conversations.substring(conversations.indexOf(':') + 1)).getJSONArray("entries").length());
        socket.send("dreqsendMessage:{\"tid\":\"b3\",\"peer\":\"" + ana + "\",\"text\":\"From the browser\",\"tech\":\"chat\"}");
        EngineTestSupport.await(() -> EngineStandIn.events().contains("chat-send:" + ana + ":From the browser"));
        assertTrue(EngineStandIn.events().toString(), EngineStandIn.events().contains("chat-send:" + ana + ":From the browser"));
        ShadowChatAPI.receive(ana, "To the browser");
        EngineTestSupport.await(() -> got(browser, "devtmessageAdded").contains("To the browser"));
        // It comes once: an answer asked for after the engine has handed it on comes after all its events.
        EngineTestSupport.drainEngineThread();
        socket.send("dreqgetConfig:{\"tid\":\"b4\"}");
        EngineTestSupport.await(() -> got(browser, "dresgetConfig").contains("b4"));
        assertEquals(browser.toString(), 1, new ArrayList<>(browser).stream()
                .filter(m -> m.startsWith("devtmessageAdded") && m.contains("To the browser")).count());

        // The browser logs out: the session ends on the phone.
        socket.send("sevtlogout");
        EngineTestSupport.await(() -> !WebAccessManager.getInstance().isLoggedIn());
        assertFalse(WebAccessManager.getInstance().isLoggedIn());
    }

    @Test
    public void browserDeletesTheChatButTheMessageItKeeps() throws Exception {
        Application app = onlineDefaultSmsApp();
        URI ana = COMLibApp.comLibInstance().uri().builder("+34600000001").build();
        ShadowChatAPI.receive(ana, "Old");
        int kept = ShadowChatAPI.receive(ana, "Kept").getId();

        // Web access in Settings shows a code ("Not now" to the first tap's suggestion); the browser enters it.
        NewSettingsActivity settings = Robolectric.buildActivity(NewSettingsActivity.class, IntentUtils.openSettings(app)).setup().get();
        TextView code = webAccessCode(settings);
        List<String> browser = Collections.synchronizedList(new ArrayList<String>());
        WebSocket socket = AsyncHttpClient.getDefaultInstance().websocket(new AsyncHttpGet(server.url()
                .replace("ws:", "http:") + "?code=" + code.getText()), "http", null).get(10, TimeUnit.SECONDS);
        socket.setStringCallback(browser::add);
        socket.send("dreqgetConfig:{\"tid\":\"b1\"}");
        EngineTestSupport.await(() -> !got(browser, "dresgetConfig").isEmpty());

        // It deletes the whole chat but the message it keeps.
        socket.send("dreqdeleteMessages:{\"tid\":\"d1\",\"peer\":\"" + ana + "\",\"all\":true,"
                + "\"entries\":[{\"id\":" + kept + ",\"type\":\"chat\"}]}");
        EngineTestSupport.await(() -> !got(browser, "dresdeleteMessages").isEmpty());
        socket.send("sevtlogout");
        EngineTestSupport.await(() -> !WebAccessManager.getInstance().isLoggedIn());
        List<HistoryEntry> left = EngineStandIn.history(ana);
        assertEquals(browser.toString(), 1, left.size());
        assertEquals(kept, left.get(0).getHistoryId().getEntryId());
    }
}
