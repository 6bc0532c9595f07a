package com.calmetra.wmc.uxreport;

import android.content.Intent;

import com.calmetra.wmc.chats.ui.ChatSharesTest;
import com.calmetra.wmc.database.adapters.ApdexReportDatabaseAdapter;
import com.calmetra.wmc.database.entities.ApdexReport;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.ReportDefinitions;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.ShadowReportAPI;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;
import com.ixvoza.messaging.PhoneDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * Usage reports (Apdex timings): opening a chat times the wait for the peer's capabilities, stored
 * as the chat opens and completed as they arrive; the daily flush sends the completed timings to the
 * engine and drops them.
 */
@RunWith(RobolectricTestRunner.class)
public class ApdexReportServiceTest {

    /** The system runs the work that the app queued for the reports' service; returns the completed timings. */
    private static List<ApdexReport> runQueuedWork() {
        for (Intent work : PhoneDevice.Jobs.take(ApdexReportIntentService.class)) {
            Robolectric.buildService(ApdexReportIntentService.class, work).create().get().onHandleWork(work);
        }
        return ApdexReportDatabaseAdapter.getInstance().readAllWithEndTime();
    }

    private static boolean isThePeersTiming(ApdexReport timing) {
        return "+34600777888".equals(timing.getEventId()) && timing.getEventKey() == ReportDefinitions.ReportKey.RKEY_UX_APDEX_1_CAP_CHAT_EXISTING;
    }

    @Test
    public void openingAChatIsTimedAndTheDailyFlushSendsTheTiming() throws Exception {
        EngineTestSupport.awaitAppSetup();
        URI peer = COMLibApp.comLibInstance().uri().builder("+34600777888").build();
        ChatSharesTest.openChat(peer);
        EngineTestSupport.await(() -> runQueuedWork().stream().anyMatch(ApdexReportServiceTest::isThePeersTiming));
        assertTrue(runQueuedWork().stream().anyMatch(ApdexReportServiceTest::isThePeersTiming));

        // Play services runs the daily flush that the app scheduled
        for (Task task : GcmNetworkManager.getInstance(RuntimeEnvironment.getApplication()).scheduled()) {
            Robolectric.buildService(Class.forName(task.getServiceName()).asSubclass(GcmTaskService.class)).create().get().onRunTask(new TaskParams(task.getTag()));
        }
        assertTrue(runQueuedWork().isEmpty());
        String sent = ShadowReportAPI.reports().get(ShadowReportAPI.reports().size() - 1);
        assertTrue(sent, sent.startsWith(ReportDefinitions.ReportID.RID_UX_APDEX + ":")
                && sent.contains(ReportDefinitions.ReportKey.RKEY_UX_APDEX_1_CAP_CHAT_EXISTING + "="));
    }
}
