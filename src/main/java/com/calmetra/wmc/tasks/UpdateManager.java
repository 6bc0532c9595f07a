/*
 * Schedules a periodic check for a newer app version, stores any update it accepts, and shows an
 * update dialog. For a mandatory update it also unregisters the control session and disables the
 * SMS receiver. start runs only after the terms are accepted and with a non-empty server URL. It
 * first re-shows a stored pending update and otherwise starts a Timer whose task calls
 * checkForUpdate on the timer's thread. An update that passes shouldSkipUpdate is saved to
 * preferences by presentUpdate and shown by showUpdateDialog, and the dialog buttons exit the app,
 * open the store listing, or postpone the version and restart the checks. Preferences under the
 * keys declared at the top carry the pending update, the postpone state and the last check time
 * across restarts.
 */
package com.calmetra.wmc.tasks;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.sdk.sms.SmsBroadcastReceiver;
import com.calmetra.wmc.AppService;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.notifications.NotificationHelper;
import com.calmetra.wmc.update.UpdateRequest;
import com.calmetra.wmc.update.UpdateResponse;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.Values;

import java.util.Timer;
import java.util.TimerTask;

public class UpdateManager {

    /**
     * These hold the version and the time a user chose to postpone. shouldSkipUpdate reads them,
     * and the start time is zeroed when a different app version finds a saved update.
     */
    private static final String UPDATE_IGNORE_VERSION_KEY = "update_ignore_version";
    private static final String UPDATE_IGNORE_STARTTIME_KEY = "update_ignore_starttime";
    /**
     * These hold the saved pending update. savePendingUpdate writes them, loadPendingUpdate reads
     * them, and clearPendingPrefs clears the URL, description and mandatory entries. The
     * local-version key records which app version received the update, so running another version
     * invalidates it.
     */
    private static final String UPDATE_PENDING_URL_KEY = "update_pending_url";
    private static final String UPDATE_PENDING_DESC_KEY = "update_pending_desc";
    private static final String UPDATE_PENDING_MANDATORY_KEY = "update_pending_mandatory";
    private static final String UPDATE_PENDING_VERSION_KEY = "update_pending_version";
    private static final String UPDATE_PENDING_LOCALVERSION_KEY = "update_pending_localversion";


    /**
     * Wall-clock time in ms of the last check that got a response; getInitialDelayMs uses it to
     * keep the same period across restarts.
     */
    private static final String UPDATE_MANAGER_LASTEXECUTION_KEY = "update_manager_lastexecution";

    private static final String TAG = "UpdateManager";
    /**
     * Set only by start and cleared by stop; its task runs checkForUpdate on the Timer's own
     * background thread.
     */
    private Timer timer;
    private final UpdateHttpClient client;

    private static volatile UpdateManager instance = null; // Singleton

    public static UpdateManager getInstance() {
        if (instance == null) {
            synchronized (UpdateManager.class) {
                // Create a new instance in case it wasn't created before
                if (instance == null) {
                    instance = new UpdateManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only drops the shared reference. A timer started by the old instance keeps running until
     * that instance's stop is called, and the next getInstance builds a fresh manager.
     */
    public void removeInstance() {
        instance = null;
    }

    // Constructor is always private
    private UpdateManager() {
        client = new UpdateHttpClient();
    }

    /**
     * Reads the application context rather than taking one, so listeners can call this without an
     * Activity at hand.
     */
    public void start() {
        Context context = WmcApplication.getContext();
        boolean termsAndConditionsAccepted = PreferencesHelper.getTermsAndConditionsAcceptance(context);

        if (termsAndConditionsAccepted && isUpdateEnabled()) {
            // A stored pending update is shown instead of scheduling checks, so no timer runs
            // while that dialog is up; the Later button calls start again.
            if (!showPendingUpdateIfAvailable(context)) {
                long period = getCheckIntervalMs();
                Logger.debug(TAG, "UpdateManager interval: " + period);

                long delay = getInitialDelayMs(context, period);

                Logger.info(TAG, "schedule update to: " + delay + "ms every: " + period + "ms");
                timer = new Timer();
                // Fixed-rate scheduling: with a last check 10 hours old, the first run waits 14
                // hours and then repeats every 24 hours.
                timer.scheduleAtFixedRate(createTimerTask(), delay, period);
            }
        }
    }

    /**
     * Besides answering, this sets the client's URL, so it has to run before the first timer run;
     * start calls it before scheduling. Checks are turned off only when the stored setting is
     * empty.
     */
    private boolean isUpdateEnabled() {
        // A setting may point the check at another update server.
        String hostname = PreferencesHelper.getString(WmcApplication.getContext(), "update_server_url",
                "https://updates.example/DirectAppUpdate");
        client.setUrl(hostname);
        Logger.debug(TAG, "UpdateManager url: " + hostname);

        if (TextUtils.isEmpty(hostname) == false) {
            return true;
        } else {
            Logger.info(TAG, "UpdateManager is disabled");
            return false;
        }
    }

    /**
     * <p> Load any stored pending update information and, if applies, show again the Update Available dialog.
     */
    public boolean showPendingUpdateIfAvailable(Context context) {
        boolean shown = false;

        UpdateResponse pendingUpdate = loadPendingUpdate(context);

        // success is false when the saved data belongs to another app version, and updateFound is
        // set only when a URL was saved, so a stale or cleared entry shows nothing.
        if (pendingUpdate.isSuccess() && pendingUpdate.isUpdateFound()) {
            shown = true;
            presentUpdate(context, pendingUpdate);
        }

        return shown;
    }

    private UpdateResponse loadPendingUpdate(Context context) {

        String updateUrl = PreferencesHelper.getString(context, UPDATE_PENDING_URL_KEY, null);
        String description = PreferencesHelper.getString(context, UPDATE_PENDING_DESC_KEY, null);
        String version = PreferencesHelper.getString(context, UPDATE_PENDING_VERSION_KEY, null);
        String localVersion = PreferencesHelper.getString(context, UPDATE_PENDING_LOCALVERSION_KEY, null);
        // The mandatory flag is stored as the text "true" or "false"; a missing value falls back
        // to "false".
        boolean mandatory = PreferencesHelper.getString(context, UPDATE_PENDING_MANDATORY_KEY, "false").equalsIgnoreCase("true");

        // Example: saved local version 3.2.14 with current 3.2.15 gives true, marking the stored
        // update stale. A missing local version gives false, so data saved without one is still
        // used.
        boolean isNewVersion = localVersion != null && !localVersion.equals(currentVersion());

        UpdateResponse response = new UpdateResponse(!isNewVersion);

        if (response.isSuccess() && updateUrl != null) {
            response.setUpdateFound(true);
            response.setUrl(updateUrl);
            response.setDescription(description);
            response.setMandatory(mandatory);
            response.setVersion(version);
            Logger.info(TAG, "getPendingUpdate response:" + response);
        }
        // When the saved update came from another app version, the postpone start time is zeroed
        // so shouldSkipUpdate stops using the old window; the postponed version string is kept.
        if (isNewVersion) {
            resetIgnoreTime(context);
        }

        return response;
    }

    private void resetIgnoreTime(Context context) {
        PreferencesHelper.putLong(context, UPDATE_IGNORE_STARTTIME_KEY, 0);
    }

    private String currentVersion() {
        // Builds "major.minor.build", for example 3.2.15. The same string is sent to the server
        // and compared with the saved local version, so both sides depend on this format.
        return PreferencesHelper.getVersionMajor()
                + "."
                + PreferencesHelper.getVersionMinor()
                + "."
                + PreferencesHelper.getVersionBuild();
    }

    private long getCheckIntervalMs() {
        long updateIntervalSeconds = 86400L; // one day
        long updateIntervalMs = 60 * 1000; // one minute

        // 86,400 s times 1000 gives 86,400,000 ms; the one-minute value is used only when the
        // seconds value is not positive.
        if (updateIntervalSeconds > 0) {
            updateIntervalMs = updateIntervalSeconds * 1000;
        }

        return updateIntervalMs;
    }

    private long getInitialDelayMs(Context context, long period) {
        long lastExecutionTimestamp = PreferencesHelper.getLong(context, UPDATE_MANAGER_LASTEXECUTION_KEY, 0);
        long delay = 0;

        // Zero means no check has stored a time yet, so the first check starts immediately.
        if (lastExecutionTimestamp > 0) {
            long timestamp = System.currentTimeMillis();

            // Example with a 86,400,000 ms period: a last check 36,000,000 ms ago leaves
            // 50,400,000 ms (14 h) to wait. A check 30 hours ago is at least one period old, so
            // the next one runs at once.
            delay = timestamp - lastExecutionTimestamp;

            if (delay < period) {
                delay = period - delay;
            } else {
                // the delay has elapsed
                // we will execute now
                // and schedule a new update keeping the same period
                delay = 0;
            }
        }

        return delay;
    }


    private TimerTask createTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                checkForUpdate();
            }
        };
    }

    private void checkForUpdate() {
        Context context = WmcApplication.getContext();
        // Runs on the Timer thread, so the network call below blocks that thread and not the UI.
        UpdateRequest request = buildUpdateRequest(context);

        Logger.debug(TAG, "Checking for update: " + request);

        UpdateResponse updateResponse = client.getUpdateInfo(request);
        Logger.info(TAG, "update response:" + updateResponse);

        if (updateResponse != null) {
            long timestamp = System.currentTimeMillis();
            // The time is stored after any reply, including a failed one, so a later start counts
            // the next period from this attempt.
            PreferencesHelper.putLong(context, UPDATE_MANAGER_LASTEXECUTION_KEY, timestamp);

            // Only an update that shouldSkipUpdate lets through stops the timer; presentUpdate
            // runs the same check again before showing anything.
            if (updateResponse.isSuccess() && updateResponse.isUpdateFound()
                    && !shouldSkipUpdate(context, updateResponse)) {
                // Stopping first keeps further periodic runs from presenting the dialog again; the
                // Later button restarts them.
                stop();
                presentUpdate(context, updateResponse);
            }
        }
    }

    private UpdateRequest buildUpdateRequest(Context context) {
        String appIdentifier = context.getPackageName();

        String version = currentVersion();

        String mcc = AppUtils.getMCC();
        String mnc = AppUtils.getMNC();
        // mcc, mnc and imei come from AppUtils and are passed on unchanged; UpdateHttpClient posts
        // each one as a form field.
        String imei = AppUtils.getIMEI();

        UpdateRequest request = new UpdateRequest();
        request.setAppIdentifier(appIdentifier);
        request.setAppVersion(version);
        request.setImei(imei);
        request.setMcc(mcc);
        request.setMnc(mnc);

        return request;
    }


    /**
     * cancel ends the schedule, purge drops the cancelled task, and clearing the field lets start
     * create a new Timer. A second call does nothing.
     */
    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    private void presentUpdate(Context context, UpdateResponse response) {
        // Saving before showing lets showPendingUpdateIfAvailable bring the same dialog back after
        // a restart.
        if (!shouldSkipUpdate(context, response)) {
            savePendingUpdate(context, response);
            // A mandatory update unregisters the control session and disables the SMS receiver
            // before the dialog appears.
            if (response.isMandatory()) {
                Logger.info(TAG, "Disabling COMLib, reason: mandatory update");
                ControlManager.getInstance().unregisterSession();
                disableSmsReceiver(context);
            }

            showUpdateDialog(context, response.getVersion(), response.isMandatory());
        }
    }

    /**
     * A non-mandatory update always returns true, so only mandatory ones are presented. For a
     * mandatory one, a stored postponed version decides by case-insensitive equality; otherwise
     * the postpone start time decides; with neither stored, the update is shown.
     */
    private boolean shouldSkipUpdate(Context context, UpdateResponse response) {
        boolean skipVersion = true;

        if (response.isMandatory()) {
            String updatedVersion = response.getVersion();
            String ignoredVersion = PreferencesHelper.getString(context, UPDATE_IGNORE_VERSION_KEY, null);
            long ignoreStartTime = PreferencesHelper.getLong(context, UPDATE_IGNORE_STARTTIME_KEY, 0);

            // compare the new version and ignored version
            // do not skip popup if ignored version is different from new version
            if (updatedVersion != null && ignoredVersion != null) {

                skipVersion = updatedVersion.equalsIgnoreCase(ignoredVersion);

            } else if (ignoreStartTime > 0) {    // check the ignore period
                // do not skip popup while the ignore period has not expired

                long now = System.currentTimeMillis();
                // Example: postponed at time T with a 604,800,000 ms period. Before T +
                // 604,800,000 this is false and the dialog is shown; after that it is true and the
                // update is skipped.
                skipVersion = ignoreStartTime + getIgnorePeriodMs() < now;

            } else {
                // popup was never shown before
                // we should show it now
                skipVersion = false;
            }
        } else {
            // do not show popup if it is not mandatory
            skipVersion = true;
        }

        return skipVersion;
    }

    private long getIgnorePeriodMs() {
        // 604,800 s times 1000 gives 604,800,000 ms; the one-day value is used only when the
        // seconds value is not positive.
        long ignorePeriodSeconds = 604800L; // 7 days
        long ignorePeriodMs = 24 * 60 * 60 * 1000;

        if (ignorePeriodSeconds > 0) {
            ignorePeriodMs = ignorePeriodSeconds * 1000;
        }

        return ignorePeriodMs;
    }

    private void savePendingUpdate(Context context, UpdateResponse response) {
        PreferencesHelper.putString(context, UPDATE_PENDING_URL_KEY, response.getUrl());
        PreferencesHelper.putString(context, UPDATE_PENDING_DESC_KEY, response.getDescription());
        PreferencesHelper.putString(context, UPDATE_PENDING_MANDATORY_KEY, response.isMandatory() ? "true" : "false");
        PreferencesHelper.putString(context, UPDATE_PENDING_VERSION_KEY, response.getVersion());
        // Records the app version that received this update, so loadPendingUpdate can discard the
        // entry once another version is running.
        PreferencesHelper.putString(context, UPDATE_PENDING_LOCALVERSION_KEY, currentVersion());
        Logger.debug(TAG, "set pending update:" + response);
    }

    private void disableSmsReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, SmsBroadcastReceiver.class);
        PackageManager pm = context.getPackageManager();

        // Disabling the manifest component stops it from receiving broadcasts, and DONT_KILL_APP
        // keeps the running process alive while the setting changes. The disabled state stays
        // until something enables the component again.
        pm.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    private void showUpdateDialog(Context context, String version, boolean isMandatory) {
        if (isMandatory) {
            // Clears error dialogs so the mandatory dialog is the one left on screen.
            dismissErrorDialogs();
        }

        // close any existing dialog with the same dialogId before showing it again
        DialogManager.dismissDialog("Update available");
        Logger.info(TAG, "Show update popup: mandatory update:" + isMandatory);

        DialogConfig config = buildUpdateDialog(context, version, isMandatory);
        DialogManager.createDialog(config);
    }

    /* dismiss any dialog that should not be visible when we have a mandatory update */
    private void dismissErrorDialogs() {
        DialogManager.dismissDialog("COMLib initialization error");
        DialogManager.dismissDialog("Session registration error");
        DialogManager.dismissDialog("COMLib state changed error");
    }

    /* build the update dialog configuration and its listeners */
    synchronized private DialogConfig buildUpdateDialog(Context context, String version, boolean isMandatory) {
        // The mandatory flag picks the title, the message and which extra button is added: Exit
        // for mandatory, Later otherwise. The Update button is added in both cases.
        String dialogTitle = (isMandatory) ? context.getString(R.string.update_available_mandatory_title) : context.getString(R.string.update_available_title);

        // This id matches the one showUpdateDialog dismisses first, so only one update dialog is
        // shown at a time.
        DialogConfig.Builder builder = new DialogConfig.Builder(0, 0)
                .dialogId("Update available")
                .title(dialogTitle)
                .persistent(true);

        String dialogMsg = (isMandatory) ? context.getString(R.string.update_available_mandatory_desc) : context.getString(R.string.update_available_desc);
        builder.message(dialogMsg);

        if (isMandatory) {
            builder.addButton(context.getString(R.string.update_available_exit_button), 2, exitListener(context));

        } else {
            builder.addButton(context.getString(R.string.update_available_later_button), 2, laterListener(context, version));
        }
        builder.addButton(context.getString(R.string.update_available_update_button), 0, updateListener(context));

        return builder.build();
    }

    /* on quit listener */
    private SelectionListener exitListener(final Context context) {
        SelectionListener listener = new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialog) {
                // Dismisses the dialog, cancels the registration notification and asks AppService
                // to terminate, ending the app instead of going on without the update.
                DialogManager.dismissDialog(dialog);
                NotificationHelper.cancelNotification(context, Values.NOTIFICATION_REGISTER_ID);
                Message message = Message.obtain(null, Values.MSG_TERMINATE_ACTIVITY_SERVICE);
                AppService.send(message);
            }
        };

        return listener;
    }

    /* on later listener */
    private SelectionListener laterListener(final Context context, final String version) {
        SelectionListener listener = new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialog) {
                // Records the postponed version and the current time, then clears the saved URL,
                // description and mandatory flag so the pending dialog is not shown again. Finally
                // it restarts the periodic checks.
                DialogManager.dismissDialog(dialog);

                ignoreVersion(context, version);
                clearPendingPrefs(context);
                start(); // restart the update checks
            }
        };

        return listener;
    }

    private void ignoreVersion(Context context, String version) {
        // A null version leaves any earlier postponed version in place, but the start time is
        // still refreshed.
        if (version != null) {
            PreferencesHelper.putString(context, UPDATE_IGNORE_VERSION_KEY, version);
        }

        PreferencesHelper.putLong(context, UPDATE_IGNORE_STARTTIME_KEY, System.currentTimeMillis());
    }

    /**
     * The version and local-version keys stay; with the URL now null, loadPendingUpdate reports no
     * update found.
     */
    private void clearPendingPrefs(Context context) {
        PreferencesHelper.putString(context, UPDATE_PENDING_URL_KEY, null);
        PreferencesHelper.putString(context, UPDATE_PENDING_DESC_KEY, null);
        PreferencesHelper.putString(context, UPDATE_PENDING_MANDATORY_KEY, null);
    }

    /* on update listener */
    private SelectionListener updateListener(final Context context) {
        final SelectionListener listener = new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialog) {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                try {
                    intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                } catch (Exception e) {
                    Logger.info(TAG, "Unable to open the Google Play Application");
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        };

        return listener;
    }
}
