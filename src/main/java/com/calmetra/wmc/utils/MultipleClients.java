package com.calmetra.wmc.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.SplashScreenActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.uxreport.UXReport;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Detects other installed RCS clients that declare "gsma.joyn.client" meta-data. It asks the user
 * which client to keep and polls while the other one is disabled.
 */
public class MultipleClients {
    private static final String TAG = "MultipleClients";

    /**
     * CHECKER_FREQUENCY is both the first delay and the repeat interval of the checker alarm.
     */
    public static final int CHECKER_FREQUENCY = 30 * 1000; // 30sec
    public static final int CHECKER_MAX_TIME = 5 * 60 * 1000; // 5 min

    /**
     * Checks if there are other joyn clients installed
     *
     * @param context The application context
     * @return boolean
     */
    public static boolean hasMultipleJoynClients(Context context) {
        // True when any other app merely declares the key, whatever its value. This app is never
        // counted.
        return getInstalledJoynClients(context).size() > 0;
    }

    /**
     * Checks if there are multiple joyn clients enabled
     *
     * @param context The application context
     * @return boolean: true if enabled, false otherwise
     */
    public static boolean hasMultipleJoynClientsEnabled(Context context) {
        // "Enabled" means the other app declares true and its own preference file reads "true".
        return !TextUtils.isEmpty(getMultipleJoynClientEnabledName(context, true));
    }

    /**
     * Gets the other joyn clients installed
     *
     * @param context The application context
     * @return List of ApplicationInfo
     */
    public static List<ApplicationInfo> getInstalledJoynClients(Context context) {
        List<ApplicationInfo> listJoynApps = new LinkedList<>();

        // Without GET_META_DATA, metaData is null for every entry and no client would be found.
        List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(context.getPackageName())) {
                continue;
            }
            if (packageInfo.metaData != null) {
                // The mere presence of the key counts, even if its value is false. A non-Boolean
                // value throws ClassCastException.
                Boolean attribute = (Boolean) packageInfo.metaData.get("gsma.joyn.client");
                if (attribute != null) {
                    listJoynApps.add(packageInfo);
                }
            }
        }

        return listJoynApps;
    }

    /**
     * Gets the name of other RCSe client that is enabled
     *
     * @param context The application context
     * @param fullName Flag to return full package name
     * @return The name of the other enabled RCS client
     */
    public static String getMultipleJoynClientEnabledName(Context context, boolean fullName) {
        // Returns "" when no other client is enabled. If several are enabled, the last one in the
        // list wins.
        String enabledAppName = "";

        // Get all joyn clients installed
        List<ApplicationInfo> listJoynApps = getInstalledJoynClients(context);

        for (ApplicationInfo application : listJoynApps) {
            if (application.packageName.equals(context.getPackageName())) {
                continue;
            }
            // Unlike getInstalledJoynClients, the declared value here must be true.
            if (    application.metaData != null &&
                    application.metaData.get("gsma.joyn.client") != null &&
                    ((Boolean) application.metaData.get("gsma.joyn.client") == true)) {

                // Get preference from other joyn client
                String preference = "";

                // Reads the other app's preference file directly. If it is missing or unreadable,
                // preference stays "" and the app counts as not enabled.
                File sharedprefs = new File(application.dataDir + "/shared_prefs/gsma.joyn.preferences.xml");
                if (sharedprefs.isFile() && sharedprefs.canRead()) {
                    try {
                        InputStream in = new BufferedInputStream(new FileInputStream(sharedprefs));

                        try {
                            preference = XmlParser.readXmlConfiguration(in, "map", "boolean");
                        } finally {
                            in.close();
                        }
                        sharedprefs.deleteOnExit();
                    } catch (IOException e) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, e.getMessage());
                    } catch (XmlPullParserException e) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, e.getMessage());
                    }
                }

                // Check if RCS-e is enabled
                if (preference != null && preference.equalsIgnoreCase("true")) {
                    if (fullName) {
                        enabledAppName = application.packageName;
                    } else {
                        PackageManager mPackageManager = context.getPackageManager();
                        enabledAppName = mPackageManager.getApplicationLabel(application).toString();
                    }
                }
            }
        }

        return enabledAppName;
    }

    /**
     * Launches the settings from the other RCSe client that is enabled
     *
     * @param context The application context
     */
    public static void launchOtherClientSettings(Context context) {

        // Get all joyn clients installed
        List<ApplicationInfo> listJoynApps = getInstalledJoynClients(context);

        // When no other client is enabled this is "", no package matches, and nothing is launched.
        String otherPackage = getMultipleJoynClientEnabledName(context, true);

        for (ApplicationInfo packageInfo : listJoynApps) {
            if (!packageInfo.packageName.equals(otherPackage)) {
                continue;
            }
            if (packageInfo.metaData == null) {
                continue;
            }
            // The settings meta-data value is used as an intent action string.
            String attribute = (String) packageInfo.metaData.get("gsma.joyn.settings.activity");
            if (attribute == null) {
                continue;
            }
            try {
                Intent intent = new Intent(attribute);
                // Needed because the caller may pass the application context, which cannot start
                // an activity without a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The other client's settings screen leaves no back-stack entry once the user
                // moves away.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                context.startActivity(intent);
            } catch (Exception e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, e.getMessage());
            }
            // Only the first matching package is launched.
            break;
        }

    }

    /**
     * This method returns the dialog parameters to handle Multiple joyn clients scenario
     * <p/>
     * Multiple joyn clients scenario happens when another joyn client is
     * enabled. When such scenario is detected a Dialog must be displayed in
     * order that user can decide how to proceed.
     *
     * @param context The activity
     */
    public static DialogParams createMultipleClientsDialog(final Activity context) {
        String message = context.getString(R.string.dialog_multiple_clients);
        // If no other client is enabled by now, the placeholder is replaced with "".
        message = message.replace("{name_of_the_other_joyn_client}", getMultipleJoynClientEnabledName(context, false));

        String btn1Text = context.getString(R.string.dialog_disable_other_client);
        btn1Text = btn1Text.replace("{name_of_the_other_joyn_client}", getMultipleJoynClientEnabledName(context, false));
        String btn2Text = context.getString(R.string.dialog_not_now);


        DialogParams dialog = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Multiple joyn clients")
                .title(context.getString(R.string.app_name))
                .message(message)
                .persistent(true)
                .addButton(
                        btn1Text,
                        CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                        multipleClientsDialogAction(context))
                .addButton(
                        btn2Text,
                        CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                        multipleClientsDismissAction(context)
                ).build();

        return dialog;

    }

    /**
     * This method returns a DialogAction to handle Multiple joyn clients scenario.
     *
     * @param context The activity
     */
    public static ICustomDialogAction multipleClientsDismissAction(final Activity context) {
        // "Not now": this client's RCS state is turned off, the checker is stopped, and the splash
        // screen is reopened if it is on top.
        return new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {

                DialogManager.dismissDialog(dialog);

                // Disable Rcse state
                Preferences.setRcseState(WmcApplication.getContext(), false);

                // stop checker
                MultipleClients.cancelPeriodicallyChecker(context);

                // Reopen the splash screen if it is the top activity
                if (Utils.isTopActivity(context, SplashScreenActivity.class.getName())) {
                    Preferences.setSplashScreenShown(context);
                    context.startActivity(IntentCreator.openSplashScreen(context));
                }

                UXReport.sendLifecycleAnotherRcsServiceCheckAction("continue-with-current-client");
            }
        };
    }

    /**
     * This method returns a DialogAction to handle Multiple joyn clients scenario.
     *
     * @param context The application context
     */
    public static ICustomDialogAction multipleClientsDialogAction(final Context context) {

        // "Disable other client": registration is retried on the next resume, the other client's
        // settings are opened, and polling starts.
        return new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {

                DialogManager.dismissDialog(dialog);

                // Register client on next onResume
                if (Utils.isTopActivity(context, SplashScreenActivity.class.getName())) {
                    Preferences.setSplashScreenShown(context);
                }
                if (context != null) {
                    Preferences.tryToRegisterOnNextResume(context, true);
                }

                // Open the other joyn client's settings
                launchOtherClientSettings(WmcApplication.getContext());

                // launch periodically checker
                MultipleClients.createPeriodicallyChecker(context);

                UXReport.sendLifecycleAnotherRcsServiceCheckAction("continue-with-this-client");
            }
        };
    }


    /**
     * The first check runs 30 s from now, then every 30 s. The start time uses elapsedRealtime,
     * the same clock as the alarm, so wall-clock changes do not affect it. WAKEUP wakes the
     * device.
     */
    private static void createPeriodicallyChecker(Context context) {
        // Create checker
        long checkStartTime = SystemClock.elapsedRealtime();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent broadcastIntent = new Intent(context, MultipleClientsCheckerService.class);
        broadcastIntent.putExtra("com.ixvoza.messaging.intent.extra.MULTIPLE_CLIENT_CHECKER_START", checkStartTime);
        // FLAG_UPDATE_CURRENT replaces the extra, so calling this again restarts the start time on
        // the same single alarm.
        PendingIntent broadcastPendingIntent = PendingIntent.getService(context, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + CHECKER_FREQUENCY, CHECKER_FREQUENCY, broadcastPendingIntent);
    }

    public static void cancelPeriodicallyChecker(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, MultipleClientsCheckerService.class);
        // Extras are not part of PendingIntent matching, so this intent without the extra still
        // finds the checker alarm.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
        // Also stops a check that is running right now.
        context.stopService(intent);
    }

    public static boolean handleMultipleClients(final Activity activity) {
        // Returns true only when the dialog was queued.
        if (MultipleClients.hasMultipleJoynClientsEnabled(activity.getApplicationContext())) {
            // There are other RCS clients enabled. Ask the user to disable them
            DialogManager.createDialog(MultipleClients.createMultipleClientsDialog(activity));
            return true;
        }
        return false;
    }
}
