/*
 * Runs the daily flush task that ApdexReportManager schedules, and reschedules that task when the
 * scheduler reinitializes its tasks.
 */
package com.calmetra.wmc.uxreport;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.ixvoza.common_library.messageplus.Logger;

public class ApdexReportTaskService extends GcmTaskService {

    private static final String TAG = "ApdexReportTaskService";

    @Override
    public void onInitializeTasks() {
        super.onInitializeTasks();

        Logger.debug(TAG, "onInitializeTasks");
        ApdexReportManager.getInstance().schedulePeriodicFlush();
    }

    /**
     * Reports success as soon as the flush is enqueued, without a SecLib flush, so send failures
     * are never seen here.
     */
    @Override
    public int onRunTask(TaskParams taskParams) {
        Logger.debug(TAG, "onRunTask " + taskParams.getTag());
        ApdexReportManager.getInstance().flushReports(false);
        return GcmNetworkManager.RESULT_SUCCESS;
    }

}
