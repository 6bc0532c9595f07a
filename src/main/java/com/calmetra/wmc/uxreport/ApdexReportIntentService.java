/*
 * Persists timing records for user-experience measurements and later turns them into one outgoing
 * report. Each static helper wraps a request in an Intent with an action and extras and enqueues
 * it, so all database work runs one job at a time on the service's background thread in
 * onHandleWork. Create, end-time and id-change requests write through the shared database adapter.
 * A send request reads every record that has an end time and builds and sends one RID_UX_APDEX
 * report through UxReportProvider via sendReports; only then does it delete the sent rows and
 * prune stale unfinished ones.
 */
package com.calmetra.wmc.uxreport;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.ixvoza.common_library.messageplus.Logger;
import com.ixvoza.lib.sec.SecLib;
import com.dortatra.wcl.ReportDefinitions;
import com.calmetra.wmc.database.adapters.ApdexReportDatabaseAdapter;
import com.calmetra.wmc.database.entities.ApdexReport;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.concurrent.TimeUnit;

public class ApdexReportIntentService extends JobIntentService {

    private static final String TAG = "ApdexReportIntentService";

    private static final String ACTION_CREATE = "create";
    private static final String ACTION_UPDATE_ID = "updateId";
    private static final String ACTION_UPDATE_END = "updateEnd";
    private static final String ACTION_SEND_REPORTS = "sendReports";

    private static final String KEY_REPORT = "report";
    private static final String KEY_OLD_ID = "oldId";
    private static final String KEY_FLUSH_SEC_LIB = "flushSecLib";

    /**
     * Every helper enqueues with job id 101, and JobIntentService expects one fixed id per service
     * class, so a new helper must reuse this id.
     */
    public static void createReport(Context context, ApdexReport report) {
        final Intent intent = new Intent(context, ApdexReportIntentService.class);
        intent.setAction(ACTION_CREATE);
        intent.putExtra(KEY_REPORT, report);
        enqueueWork(context, ApdexReportIntentService.class, 101, intent);
    }

    public static void updateReportEndTime(Context context, ApdexReport report) {
        final Intent intent = new Intent(context, ApdexReportIntentService.class);
        intent.setAction(ACTION_UPDATE_END);
        intent.putExtra(KEY_REPORT, report);
        enqueueWork(context, ApdexReportIntentService.class, 101, intent);
    }

    /**
     * The caller in this package passes "-1" as oldId and puts the new id inside report, so the
     * service knows which stored id is being replaced.
     */
    public static void updateReportId(Context context, ApdexReport report, String oldId) {
        final Intent intent = new Intent(context, ApdexReportIntentService.class);
        intent.setAction(ACTION_UPDATE_ID);
        intent.putExtra(KEY_REPORT, report);
        intent.putExtra(KEY_OLD_ID, oldId);
        enqueueWork(context, ApdexReportIntentService.class, 101, intent);
    }

    /**
     * flushSecLib travels as an extra and is acted on only after the send step has succeeded.
     */
    public static void flushReports(Context context, boolean flushSecLib) {
        final Intent intent = new Intent(context, ApdexReportIntentService.class);
        intent.setAction(ACTION_SEND_REPORTS);
        intent.putExtra(KEY_FLUSH_SEC_LIB, flushSecLib);
        enqueueWork(context, ApdexReportIntentService.class, 101, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // A null intent or a null action ends the job with no work, and an action the switch does
        // not match also falls through and does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (action == null) {
                Logger.debug(TAG, "action is null");
                return;
            }

            switch (action) {
                case ACTION_CREATE: {
                    ApdexReport report = intent.getParcelableExtra(KEY_REPORT);
                    ApdexReportDatabaseAdapter.getInstance().create(report);
                    break;
                }
                case ACTION_UPDATE_ID: {
                    ApdexReport report = intent.getParcelableExtra(KEY_REPORT);
                    String oldId = intent.getStringExtra(KEY_OLD_ID);
                    ApdexReportDatabaseAdapter.getInstance().updateLastId(report, oldId);
                    break;
                }
                case ACTION_UPDATE_END: {
                    // Any exception while reading the extra or updating the end time is dropped,
                    // and the job ends without a retry.
                    try {
                        ApdexReport report = intent.getParcelableExtra(KEY_REPORT);
                        ApdexReportDatabaseAdapter.getInstance().updateEndTime(report);
                    } catch (Exception e) {
                        break;
                    }
                    break;
                }
                case ACTION_SEND_REPORTS: {
                    // success starts as true, so an empty record list still leads to the one-day
                    // pruning and the optional SecLib flush below.
                    boolean success = true;

                    List<ApdexReport> eventsList = ApdexReportDatabaseAdapter.getInstance().readAllWithEndTime();
                    Logger.debug(TAG, "Flush Reports");
                    if (eventsList.isEmpty()) Logger.debug(TAG, "No events to report");
                    else {
                        Logger.debug(TAG, eventsList.size() + " events to report");
                        try {
                            // Sent rows are deleted only if sendReports returns normally. If it
                            // throws, they stay in the database for the next flush, and the
                            // pruning and the SecLib flush are skipped as well.
                            ApdexReportIntentService.sendReports(eventsList);
                        } catch (Exception e) {
                            success = false;
                        }
                        if (success) ApdexReportDatabaseAdapter.getInstance().deleteAllWithEndTime();
                    }

                    // The cutoff is the current time minus 86,400,000 ms; for example, a current
                    // time of 100,000,000 gives 13,600,000.
                    if (success) {
                        // Drop unfinished reports older than one day
                        ApdexReportDatabaseAdapter.getInstance()
                                .deleteOlderReportsWithoutEndTime(System.currentTimeMillis() - TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));

                        if (intent.getBooleanExtra(KEY_FLUSH_SEC_LIB, false)) {
                            Logger.debug(TAG, "Flush Sec lib");
                            SecLib.flush();
                        }
                    }

                    break;
                }
            }
        }
    }

    /**
     * Builds, sends and discards one RID_UX_APDEX report from the given records. The list must be
     * non-empty, because the start and stop keys read element 0 and the last element; onHandleWork
     * checks this before calling. Start comes from the first record's start and stop from the last
     * record's end, so the result depends on the order the adapter returns. The method is
     * synchronized on the class because every caller shares the provider's single instance under
     * the same report id, and interleaved calls would mix their keys.
     */
    public synchronized static void sendReports(List<ApdexReport> events) {
        UxReportProvider.getInstance().createReport(
                ReportDefinitions.ReportID.RID_UX_APDEX);

        // Times are formatted in UTC with a literal Z; for example, the Date at epoch 0 becomes
        // 1970-01-01T00:00:00.000Z. A new SimpleDateFormat is made on each call rather than
        // shared.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        SimpleTimeZone st = new SimpleTimeZone(0, "UTC");
        sdf.setTimeZone(st);
        UxReportProvider.getInstance().setReportKeyAsString(
                ReportDefinitions.ReportID.RID_UX_APDEX,
                ReportDefinitions.ReportKey.RKEY_UX_APDEX_START,
                sdf.format(events.get(0).getStartTime()));
        UxReportProvider.getInstance().setReportKeyAsString(
                ReportDefinitions.ReportID.RID_UX_APDEX,
                ReportDefinitions.ReportKey.RKEY_UX_APDEX_STOP,
                sdf.format(events.get(events.size() - 1).getEndTime()));

        // LinkedHashMap keeps keys in order of first appearance, so report keys are set in that
        // order. Each key gathers one string per record: the duration in milliseconds when extra
        // is empty, otherwise the extra text itself.
        Map<ReportDefinitions.ReportKey, List<String>> eventsMap = new LinkedHashMap<>();
        for (ApdexReport r : events) {
            ReportDefinitions.ReportKey key = r.getFinalEventKey();
            List<String> list = eventsMap.get(key);
            if (list == null) list = new ArrayList<>();

            // For example, a start of 1,000 ms and an end of 1,250 ms give "250", while a sizes
            // record with extra "2048" contributes "2048" instead.
            if (TextUtils.isEmpty(r.getExtra())) list.add(String.valueOf(r.getEndTime().getTime() - r.getStartTime().getTime()));
            else list.add(r.getExtra());
            eventsMap.put(key, list);

            Logger.debug(TAG, r.toString());
        }

        // Joins each key's values with commas and no trailing comma; for example, ["250","400"]
        // becomes "250,400".
        for (ReportDefinitions.ReportKey key : eventsMap.keySet()) {
            List<String> list = eventsMap.get(key);
            String value = "";
            for (int i = 0 ; i < list.size() ; ++i) {
                String s = list.get(i);
                value += s + (i < list.size() - 1 ? "," : "");
            }
            UxReportProvider.getInstance().setReportKeyAsString(
                    ReportDefinitions.ReportID.RID_UX_APDEX, key, value);
        }

        // The report is deleted right after it is sent, so each call creates, fills, sends and
        // removes its own report, in that order.
        UxReportProvider.getInstance().sendReport(
                ReportDefinitions.ReportID.RID_UX_APDEX);
        UxReportProvider.getInstance().deleteReport(
                ReportDefinitions.ReportID.RID_UX_APDEX);
    }

}
