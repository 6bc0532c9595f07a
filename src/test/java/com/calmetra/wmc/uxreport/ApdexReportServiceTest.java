package com.calmetra.wmc.uxreport;

import android.content.Intent;

import com.calmetra.wmc.database.adapters.ApdexReportDatabaseAdapter;
import com.calmetra.wmc.database.entities.ApdexReport;
import com.dortatra.wcl.ReportDefinitions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Usage reports (Apdex timings): the service stores a timing when it starts, completes it when it
 * ends, and a flush sends and drops only the completed ones, keeping those still running.
 * Runs in the app as it starts (its Application from the manifest).
 */
@RunWith(RobolectricTestRunner.class)
public class ApdexReportServiceTest {

    private static final ReportDefinitions.ReportKey KEY = ReportDefinitions.ReportKey.RKEY_UX_APDEX_1_CAP_CHAT_EXISTING;

    private static Intent work(String action, ApdexReport report) {
        // The work items as ApdexReportIntentService's static entry points enqueue them.
        Intent intent = new Intent().setAction(action);
        if (report != null) {
            intent.putExtra("report", report);
        }
        return intent;
    }

    @Test
    public void flushSendsOnlyFinishedTimings() {
        ApdexReportIntentService service = Robolectric.buildService(ApdexReportIntentService.class).create().get();

        service.onHandleWork(work("create", new ApdexReport("chat-1", KEY, new Date(1000), null)));
        service.onHandleWork(work("updateEnd", new ApdexReport("chat-1", KEY, null, new Date(1350))));
        service.onHandleWork(work("create", new ApdexReport("chat-2", KEY, new Date(), null)));

        List<ApdexReport> finished = ApdexReportDatabaseAdapter.getInstance().readAllWithEndTime();
        assertEquals(1, finished.size());
        assertEquals("chat-1", finished.get(0).getEventId());
        assertEquals(350, finished.get(0).getEndTime().getTime() - finished.get(0).getStartTime().getTime());

        service.onHandleWork(work("sendReports", null));
        assertTrue(ApdexReportDatabaseAdapter.getInstance().readAllWithEndTime().isEmpty());

        // The running timing survived the flush and can still be completed.
        service.onHandleWork(work("updateEnd", new ApdexReport("chat-2", KEY, null, new Date())));
        assertEquals("chat-2", ApdexReportDatabaseAdapter.getInstance().readAllWithEndTime().get(0).getEventId());
    }
}
