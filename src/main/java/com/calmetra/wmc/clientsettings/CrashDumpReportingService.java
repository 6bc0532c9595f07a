package com.calmetra.wmc.clientsettings;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Base64;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.uxreport.UxReportEvents;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * JobIntentService that uploads crash dump files from the app's logs folder, limited by the crash
 * dump config from client settings.
 */
public class CrashDumpReportingService extends JobIntentService {

    private static final String TAG = "CrashDumpReportingService";

    /**
     * Enqueues work for this service with the check dumps action.
     */
    public static void checkDumps(Context context) {
        Intent intent = new Intent(context, CrashDumpReportingService.class);
        intent.setAction(ACTION_CHECK_DUMPS);
        // JobIntentService needs the same job id for all work of this service class, distinct from
        // the ids of other such services.
        enqueueWork(context, CrashDumpReportingService.class, 102, intent);
    }

    private static final String ACTION_CHECK_DUMPS = "com.calmetra.wmc.clientsettings.action.CHECK_DUMPS";

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CHECK_DUMPS.equals(action)) {
                checkAndSendDumps();
            }
        }
    }

    /**
     * Runs at most once per elapsed-hours window. Sends the newest dumps first up to the max
     * count, stores the send time even if nothing was sent, then deletes every dump found, sent or
     * not.
     */
    private void checkAndSendDumps() {
        int dumpsSent = 0;
        // Get config values
        CrashDumpConfig config = ClientSettingsApi.getInstance().getCrashDumpConfig();
        // First, check if it is possible to send a dump
        if (canSendDump(config)) {
            // Get dump files
            File[] dumps = AppUtils.getFiles(getApplicationContext().getFilesDir().getAbsolutePath() + "/logs/", "dmp");
            if (dumps != null && dumps.length > 0) {
                Logger.debug(TAG, "handleActionCheckDumps | dumps length = " + dumps.length);
                // Sort in descending order
                Arrays.sort(dumps, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        // Newest first, so the max-dumps limit keeps the most recent crashes.
                        if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                            return -1;
                        } else if (((File) o1).lastModified() < ((File) o2).lastModified()) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });
                // Read as many dumps as allowed by the client config
                for (File dump : dumps) {
                    // Dumps that fail or exceed the size limit do not count toward maxDumps.
                    if (reportDump(config.getMaxDumpSize(), dump)) {
                        dumpsSent++;
                    }
                    // Equality check only, so with maxDumps of 0 or less the loop tries every
                    // dump.
                    if (dumpsSent == config.getMaxDumps()) {
                        break;
                    }
                }
                // Save dump sent timestamp
                PreferencesHelper.setLastCrashDumpSentTimestamp(AppContextHolder.getContext(), System.currentTimeMillis());
                // Delete all files after parsing
                deleteDumpFiles(dumps);
            } else {
                Logger.debug(TAG, "handleActionCheckDumps | no dumps found!");
            }
        }
    }

    /**
     * Hours are converted in long arithmetic, e.g. 24 gives 86,400,000 ms. An elapsedHours of 0
     * always allows sending.
     */
    private boolean canSendDump(CrashDumpConfig config) {
        // Parse Timestamp difference
        long lastTimestamp = PreferencesHelper.getLastCrashDumpSentTimestamp(AppContextHolder.getContext());
        // Calculate timestamp between last dump and now
        long difference = System.currentTimeMillis() - lastTimestamp;

        // Parse elapsed hours to milliseconds
        boolean canSend = difference >= (config.getElapsedHours() * 60L * 60 * 1000);
        Logger.debug(TAG, "canSendDump | canSend = " + canSend + " | lastTimestamp = " + lastTimestamp
                + " | difference = " + difference + " | configElapsedHours = " + config.getElapsedHours());

        return canSend;
    }

    private boolean reportDump(int maxDumpSize, File dump) {
        boolean dumpSent = false;
        try {
            String fileContents = AppUtils.getStringFromFile(dump.getAbsolutePath());

            byte[] compressedBytes = AppUtils.compressString(fileContents);

            // The compressed bytes are sent as Base64 text, so they can be decoded and
            // decompressed. The size limit below counts the bytes of this text, not
            // compressedBytes; a maxDumpSize of 0 or less disables the limit.
            String fileToSend = Base64.encodeToString(compressedBytes, Base64.NO_WRAP);
            Logger.debug(TAG, "reportDump | string to send = " + fileToSend);

            // Check if dump respects max bytes size
            if (maxDumpSize <= 0 || fileToSend.getBytes().length <= maxDumpSize) {
                sendDumpToUxReport(fileToSend);
                dumpSent = true;
            } else {
                Logger.debug(TAG, "reportDump | compressed dump too big | size = " + fileToSend.getBytes().length
                        + " | maxSize = " + maxDumpSize);
            }
        }
        catch (Exception e) {
            // Any read or compression error leaves the dump unsent, and it is still deleted with
            // the others.
            Logger.error(TAG, "reportDump", e);
        }
        return dumpSent;
    }

    private void sendDumpToUxReport(String data) {
        UxReportEvents.sendDumpEvent(data);
    }

    private void deleteDumpFiles(File[] dumps) {
        for (File dump : dumps) {
            if (!dump.delete())
                Logger.debug(TAG, "deleteAllDumpFiles | unable to delete dump file = " + dump.getAbsolutePath());
        }
    }
}
