package com.calmetra.wmc;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.calmetra.wmc.chats.ui.ChatSharesTest;
import com.calmetra.wmc.database.entities.ApdexReport;
import com.calmetra.wmc.uxreport.ApdexReportIntentService;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.ReportDefinitions;
import com.ixvoza.messaging.PhoneDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The system's connectivity broadcast, back online: the app starts timing the arrival of the
 * messages kept for it meanwhile (work queued for its report service). The service that the app
 * starts checks for an update.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServiceBroadcastReceiverTest {

    @Test
    public void backOnlineTheAppStartsTimingTheMessagesKeptMeanwhile() throws Exception {
        EngineTestSupport.awaitAppSetup();
        // as the system sends it, with the network that connected
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
        ShadowLooper.idleMainLooper();

        ApdexReport timing = null;
        for (Intent work : PhoneDevice.Jobs.take(ApdexReportIntentService.class)) {
            ApdexReport report = work.getParcelableExtra("report");
            if ("create".equals(work.getAction())
                    && report.getEventKey() == ReportDefinitions.ReportKey.RKEY_UX_APDEX_19_SF_AFTER_RECOVERY) {
                timing = report;
            }
        }
        assertNotNull(timing);
    }

    /** A returning user opens the app; the system runs the service that the app starts, whose update check goes to this machine. */
    public static void runAppService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EngineTestSupport.awaitAppSetup();
        ChatSharesTest.returningUser();
        Intent service = shadowOf(app).getNextStartedService();
        while (service != null && !AppService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(app).getNextStartedService();
        }
        assertNotNull("the app started no service", service);
        PreferencesHelper.putString(app, "update_server_url", servers.media.MediaServer.start().baseUrl() + "/update");
        Robolectric.buildService(AppService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void theAppsServiceFindsThisVersionNoLongerSupported() throws Exception {
        runAppService();
        // the user closes the security warning; the update server lists this version below the oldest supported
        ShadowDialog.getShownDialogs().stream().map(d -> (View) d.findViewById(R.id.rl_custom_dialog_button_positive))
                .filter(ok -> ok != null).forEach(View::performClick);
        String required = RuntimeEnvironment.getApplication().getString(R.string.update_available_mandatory_title);
        EngineTestSupport.await(() -> required.equals(shownTitle()));
        assertEquals(required, shownTitle());
    }

    private static String shownTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_custom_dialog_title)).getText().toString();
    }
}
