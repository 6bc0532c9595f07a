package com.calmetra.wmc.clientsettings;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.calmetra.wmc.chats.ui.ChatSharesTest;
import com.calmetra.wmc.settings.ClientSettingsBroadcastReceiver;
import com.calmetra.wmc.settings.ClientSettingsManager;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.dortatra.wcl.ReportDefinitions;
import com.dortatra.wcl.standin.ShadowReportAPI;
import com.ixvoza.callplus.R;
import com.ixvoza.callplus.phone.activity.PhoneActivity;
import com.ixvoza.callplus.utils.devices.DeviceCapsUtils;
import com.ixvoza.messaging.PhoneDevice;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import com.dortatra.wcl.EngineTestSupport;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

import servers.ClientSettingsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Client settings pushed from the network: back online, the app downloads the settings XML from the
 * URL that the account's configuration names (the engine's stand-in, pointed at the loopback server)
 * and every settings manager reloads from it, again when the check it scheduled finds a newer version.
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

    @Test
    public void downloadedSettingsReachTheManagers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the app starts; the engine hands the account's configuration, with the settings URL, on its thread
        EngineTestSupport.awaitAppSetup();
        ChatSharesTest.returningUser();
        EngineTestSupport.drainEngineThread();
        ShadowLooper.idleMainLooper();
        assertEquals(server.url(), ClientSettingsManager.getInstance(app).getSettingsXmlUrl());
        assertFalse(ChatbotsSettingsManager.getInstance().hasSmsFallback());
        // back online, the app downloads the settings it never had and schedules the next check
        networkUp();
        EngineTestSupport.await(() -> ChatbotsSettingsManager.getInstance().hasSmsFallback()
                && EngineTestSupport.scheduledAlarm(ClientSettingsBroadcastReceiver.class) != null);

        assertEquals("GET /clientsettings.xml", server.requests().get(0));
        assertTrue(ChatbotsSettingsManager.getInstance().hasSmsFallback());
        assertTrue(PreferencesHelper.getClientSettingsXMLLastUpdate(app) > 0);

        // A newer version is loaded when the system delivers the check that the app scheduled.
        server.setXml(new ByteArrayInputStream(("<clientsettings><chatbots><version>1.10</version>"
                + "<sms_fallback>false</sms_fallback></chatbots></clientsettings>").getBytes(StandardCharsets.UTF_8)));
        assertTrue(EngineTestSupport.deliverAlarm(ClientSettingsBroadcastReceiver.class));
        EngineTestSupport.await(() -> !ChatbotsSettingsManager.getInstance().hasSmsFallback()
                && EngineTestSupport.scheduledAlarm(ClientSettingsBroadcastReceiver.class) != null);
        assertFalse(ChatbotsSettingsManager.getInstance().hasSmsFallback());

        // The engine has left the dump of a crash, and a newer version turns crash dump reporting on:
        // the system runs the check of the dumps that the app queues, and the dump reaches the engine
        // compressed, so that it reads back as it was.
        String dump = "signal 11 (SIGSEGV), fault addr 0x0\n#00 pc 0001a2b4 libcomlib.so\n";
        File logs = new File(app.getFilesDir(), "logs");
        logs.mkdirs();
        Files.write(new File(logs, "crash1.dmp").toPath(), dump.getBytes(StandardCharsets.UTF_8));
        server.setXml(new ByteArrayInputStream(("<settings><chatbots><version>1.20</version><sms_fallback>false</sms_fallback>"
                + "</chatbots><features><crashDumpReporting><enabled>1</enabled><max-dumps>1</max-dumps>"
                + "<elapsed-hours>24</elapsed-hours></crashDumpReporting></features></settings>").getBytes(StandardCharsets.UTF_8)));
        assertTrue(EngineTestSupport.deliverAlarm(ClientSettingsBroadcastReceiver.class));
        List<Intent> work = new ArrayList<>();
        EngineTestSupport.await(() -> work.addAll(PhoneDevice.Jobs.take(CrashDumpReportingService.class)));
        for (Intent check : work) {
            Robolectric.buildService(CrashDumpReportingService.class, check).create().get().onHandleWork(check);
        }
        String report = ShadowReportAPI.reports().stream()
                .filter(r -> r.startsWith(ReportDefinitions.ReportID.RID_UX_CRASH_DUMP + ":")).findFirst().orElse(null);
        assertTrue(String.valueOf(ShadowReportAPI.reports()), report != null);
        byte[] sent = Base64.getDecoder().decode(
                report.replaceFirst("(?s).*" + ReportDefinitions.ReportKey.RKEY_UX_CRASH_DUMP + "=([^,}]*).*", "$1"));
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(sent))) {
            assertEquals(dump, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        EngineTestSupport.await(() -> EngineTestSupport.scheduledAlarm(ClientSettingsBroadcastReceiver.class) != null);

        // A newer version blacklists the phone app on the models that end as this phone's
        // ("robolectric"); the dial-pad code that switches the whitelist off, typed again to switch
        // it back on, applies the lists: the app's phone is turned off.
        server.setXml(new ByteArrayInputStream(("<settings><chatbots><version>1.30</version><sms_fallback>true</sms_fallback>"
                + "</chatbots><default-phone-app-blacklist><version>1</version><devices><device model=\"*lectric\" firmware=\"*\""
                + " minSdkVersion=\"*\"/></devices></default-phone-app-blacklist></settings>").getBytes(StandardCharsets.UTF_8)));
        assertTrue(EngineTestSupport.deliverAlarm(ClientSettingsBroadcastReceiver.class));
        EngineTestSupport.await(() -> ChatbotsSettingsManager.getInstance().hasSmsFallback());
        TextView digits = Robolectric.buildActivity(PhoneActivity.class).setup().get().findViewById(R.id.digits);
        digits.setText("*794824944835478#");
        EngineTestSupport.await(DeviceCapsUtils::isIgnoreDefaultPhoneAppWhitelist);
        digits.setText("*794824944835478#");
        EngineTestSupport.await(() -> !DeviceCapsUtils.areWeEnabledAsDefaultPhoneApp());
        assertFalse(DeviceCapsUtils.areWeEnabledAsDefaultPhoneApp());
    }
}
