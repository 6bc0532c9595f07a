package com.calmetra.wmc;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.calmetra.wmc.database.entities.ApdexReport;
import com.calmetra.wmc.uxreport.ApdexReportIntentService;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.ReportDefinitions;
import com.ixvoza.messaging.PhoneDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertNotNull;

/**
 * The system's connectivity broadcast, back online: the app starts timing the arrival of the
 * messages kept for it meanwhile (work queued for its report service).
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
}
