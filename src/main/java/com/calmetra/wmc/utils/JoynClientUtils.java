package com.calmetra.wmc.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.R;
import com.calmetra.wmc.SplashScreenActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.uxreport.UxReportEvents;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Utility class to handle other available joyn clients.
 */
public class JoynClientUtils {

    /**
     * Check if there are other joyn clients installed in the device.
     *
     * @param context context calling this method
     * @return <p>true</p> if there is a joyn client installed;<p>false</p> otherwise
     */
    public static boolean hasMultipleJoynClients(Context context) {
        // True as soon as one other app declares the "gsma.joyn.client" key, whatever its value.
        return getInstalledJoynClients(context).size() > 0;
    }

    /**
     * Check if there are enabled joyn clients in the device.
     *
     * @param context context calling this method
     * @return <p>true</p> if there is a joyn client enabled;<p>false</p> otherwise
     */
    public static boolean hasMultipleJoynClientsEnabled(Context context) {
        // True only when another client declares the key as true and its preferences hold "true".
        return !TextUtils.isEmpty(getMultipleJoynClientEnabledName(context, true));
    }

    /**
     * Returns a list with all other joyn clients installed in the device.
     *
     * @param context context calling this method
     * @return list of installed joyn clients
     */
    public static List<ApplicationInfo> getInstalledJoynClients(Context context) {
        PackageManager pm = context.getPackageManager();
        // GET_META_DATA is needed for info.metaData to be filled in. Without it no app would be
        // recognised.
        List<ApplicationInfo> list = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        List<ApplicationInfo> jClientsList = new LinkedList<>();
        for (ApplicationInfo info : list) {
            if (info.packageName.equals(context.getPackageName())) {
                continue; // skip this package
            }
            Bundle bundle = info.metaData;
            if (bundle != null) {
                // Check if this app is a joyn client
                Boolean isJoynClient = (Boolean) bundle.get("gsma.joyn.client");
                // Presence alone is enough here, so a value of false still lists the app.
                if (isJoynClient != null) {
                    jClientsList.add(info);
                }
            }
        }

        return jClientsList;
    }

    /**
     * Returns the other joyn client name that is enabled in the device.
     *
     * @param context  context calling this method
     * @param asPkgName if <p>true</p>, it returns the package name; otherwise, it returns the application label of the joyn client
     * @return enabled joyn client name; empty if not found
     */
    public static String getMultipleJoynClientEnabledName(Context context, boolean asPkgName) {
        // Every matching client overwrites clientName, so when several are enabled the last one in
        // list order wins.
        List<ApplicationInfo> list = getInstalledJoynClients(context);
        String clientName = "";
        for (ApplicationInfo info : list) {
            if (info.packageName.equals(context.getPackageName())) {
                continue; // skip this package
            }
            Bundle bundle = info.metaData;
            if (bundle != null) {
                // Check if this app is a joyn client
                Boolean isJoynClient = (Boolean) bundle.get("gsma.joyn.client");
                // Only clients that declare the key as true are checked further.
                if (isJoynClient != null && isJoynClient) {
                    String prefs = "";
                    String joynClientPreferences = bundle.getString("gsma.joyn.preferences", "");

                    File prefsFile = null;
                    // Preference files are tried in this order. The first is the name declared in
                    // "gsma.joyn.preferences". The second is
                    // "<package>.gsma.joyn.preferences.xml". The last is
                    // "gsma.joyn.preferences.xml". Each later one is used only when the earlier is
                    // missing or unreadable.
                    if (!TextUtils.isEmpty(joynClientPreferences)) {
                        prefsFile = new File(info.dataDir + "/shared_prefs/" + joynClientPreferences + ".xml");
                    }

                    if (prefsFile == null || !prefsFile.exists() || !prefsFile.isFile() || !prefsFile.canRead()) {
                        prefsFile = new File(info.dataDir + "/shared_prefs/" + info.packageName + ".gsma.joyn.preferences.xml");
                    }

                    if (!prefsFile.exists() || !prefsFile.isFile() || !prefsFile.canRead()) {
                        prefsFile = new File(info.dataDir + "/shared_prefs/gsma.joyn.preferences.xml");
                    }

                    // If none of the files is readable, prefs stays empty and the client is not
                    // counted.
                    if (prefsFile.isFile() && prefsFile.canRead()) {
                        try {
                            InputStream is = new BufferedInputStream(new FileInputStream(prefsFile));
                            try {
                                prefs = CapabilityXmlParser.findParamValue(is, "map", "boolean");
                            } finally {
                                is.close();
                            }
                            prefsFile.deleteOnExit();
                        } catch (IOException e) {
                            Logger.error("MultipleClients", e.getMessage());
                        } catch (XmlPullParserException e) {
                            Logger.error("MultipleClients", e.getMessage());
                        }
                    }

                    // The parser may yield null. The comparison with "true" ignores case.
                    if (prefs != null && prefs.equalsIgnoreCase("true")) {
                        clientName = asPkgName ? info.packageName : context.getPackageManager().getApplicationLabel(info).toString();
                    }

                }
            }
        }
        return clientName;
    }

    /**
     * Launches the settings from the enabled joyn client
     *
     * @param context context calling this method
     */
    public static void launchOtherClientSettings(Context context) {
        List<ApplicationInfo> list = getInstalledJoynClients(context);
        // An empty name matches no package, so nothing is launched when no other client is
        // enabled.
        String clientName = getMultipleJoynClientEnabledName(context, true);

        for (ApplicationInfo info : list) {
            if (!info.packageName.equals(clientName)) {
                continue;
            }
            Bundle bundle = info.metaData;
            if (bundle != null) {
                // Get the settings activity of the enabled client
                String activity = (String) bundle.get("gsma.joyn.settings.activity");
                if (activity == null) {
                    continue;
                }
                try {
                    // Found a joyn client, launch its activity
                    Intent intent = new Intent(activity);
                    // NEW_TASK is required because this can run with the application context
                    // rather than an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    context.startActivity(intent);
                } catch (Exception e) {
                    Logger.error("MultipleClients", e.getMessage());
                }
                // The loop stops after the first client that has a settings activity, even if
                // starting it failed.
                break;
            }
        }
    }

    /**
     * Creates the joyn multiple client dialog.
     *
     * @param context context calling this method
     * @return the dialog configuration
     */
    public static DialogConfig createMultipleClientsDialog(Context context) {
        // Each lookup scans every installed app and re-reads its preference files, and this is
        // done twice.
        String message = context.getString(R.string.dialog_multiple_clients).replace("{name_of_the_other_joyn_client}", getMultipleJoynClientEnabledName(context, false));
        String disableButton = context.getString(R.string.dialog_disable_other_client).replace("{name_of_the_other_joyn_client}", getMultipleJoynClientEnabledName(context, false));

        return new DialogConfig.Builder(0, 2)
                .dialogId("Multiple joyn clients")
                .title(context.getString(R.string.m_app_name))
                .message(message)
                .persistent(true)
                .addButton(disableButton, 0, multipleClientsDialogAction(context))
                .addButton(context.getString(R.string.dialog_not_now), 2, multipleClientsDismissAction(context))
                .build();
    }

    /**
     * Selection listener for dismissing the multiple client dialog
     *
     * @param context context calling this method
     * @return selection listener
     */
    public static SelectionListener multipleClientsDismissAction(final Context context) {
        // "Not now" turns this app's RCS state off, stops the checker and, when the splash screen
        // is on top, reopens it.
        return new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                // Dismiss dialog
                DialogManager.dismissDialog(dialogFragment);
                // This setting uses the application context, not the given one.
                ContactSettings.setRcseState(WmcApplication.getContext(), false);
                // Cancel the periodic checker
                cancelPeriodicallyChecker(context);
                // Launch splash screen
                if (AppUtils.isTopActivity(context, SplashScreenActivity.class.getName())) {
                    ContactSettings.setSplashScreenShown(context);
                    context.startActivity(IntentUtils.openSplashScreen(context));
                }
                UxReportEvents.sendLifecycleAnotherRcsServiceCheckAction("continue-with-current-client");
            }
        };
    }

    /**
     * Selection Listener for launching launching the other joyn client
     *
     * @param context context calling this method
     * @return selection listener
     */
    public static SelectionListener multipleClientsDialogAction(final Context context) {
        return new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                DialogManager.dismissDialog(dialogFragment);
                if (AppUtils.isTopActivity(context, SplashScreenActivity.class.getName())) {
                    ContactSettings.setSplashScreenShown(context);
                }

                if (context != null) {
                    ContactSettings.tryToRegisterOnNextResume(context, true);
                }

                // Start the other application settings
                JoynClientUtils.launchOtherClientSettings(WmcApplication.getContext());
                // Schedule checker for when user chooses to launch other client
                schedulePeriodicallyChecker(context);
                UxReportEvents.sendLifecycleAnotherRcsServiceCheckAction("continue-with-this-client");
            }
        };
    }

    /**
     * Schedule a periodic task to check if the user needs to launch settings from the other joyn client.
     *
     * @param context context calling this method
     */
    private static void schedulePeriodicallyChecker(Context context) {
        // Get the current time
        long currentTime = SystemClock.elapsedRealtime();

        // Schedule a periodically alarm to check if need to launch the other joyn client
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent receiver = new Intent(context, MultipleClientsCheckerService.class);
        // The start time is measured on the elapsed-realtime clock, like the alarm, so changes to
        // the wall clock do not affect it.
        receiver.putExtra("com.ixvoza.messaging.intent.extra.MULTIPLE_CLIENT_CHECKER_START", currentTime);

        // Uses the same intent and request code 0 as cancelPeriodicallyChecker, so the cancel
        // matches this PendingIntent. FLAG_UPDATE_CURRENT replaces the start-time extra on each
        // new schedule.
        PendingIntent op = PendingIntent.getService(context, 0, receiver, PendingIntent.FLAG_UPDATE_CURRENT);
        // The first run is 30 s from now and then every 30 s until cancelled. Since API 19,
        // repeating alarms are inexact, so the spacing can drift.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 30000, // 30 seconds from now
                30000, // 30 seconds
                op);
    }

    /**
     * Cancels the periodically task that check if the user needs to lauch settings from the other joyn client.
     *
     * @param context context calling this method
     */
    public static void cancelPeriodicallyChecker(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent receiver = new Intent(context, MultipleClientsCheckerService.class);
        PendingIntent op = PendingIntent.getService(context, 0, receiver, PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancels future alarms and also stops the service if it is running now.
        am.cancel(op);
        context.stopService(receiver);
    }

    /**
     * Handle the existence of multiple enabled joyn clients in the device.
     *
     * @param context context calling this method
     * @return <p>true</p> if there are multiple enabled joyn clients in the device;<p>false</p> otherwise
     */
    public static boolean handleMultipleClients(Context context) {
        // The dialog is created only when another enabled client is found. The same result is
        // returned.
        boolean multipleClientsEnabled = JoynClientUtils.hasMultipleJoynClientsEnabled(context);

        if (multipleClientsEnabled) {
            DialogManager.createDialog(JoynClientUtils.createMultipleClientsDialog(context));
        }

        return multipleClientsEnabled;
    }

    /**
     * Set the rcse state on the first time the application is run.
     *
     * @param context context calling this method
     */
    public static void setFirstTimeRcsState(Context context) {
        // If there is not a preferences file, this must be the first time run
        if (!ContactSettings.sharePreferenceFileExists(context)) {
            // Set default value first
            ContactSettings.putInt(context, "first_run", 0);
            // See if we need to show other client enabled dialog
            boolean multipleClientsEnabled = JoynClientUtils.hasMultipleJoynClientsEnabled(context);

            // Check if this is the system user
            boolean systemUser = UserManagerUtils.isSystemUser(context);

            // Check if terms and conditions were accepted
            boolean tAndCsAccepted = ContactSettings.getTermsAndConditionsAcceptance(context);

            // RCS starts enabled only when no other client is enabled, this is the system user,
            // the terms are accepted and canEnableRcseService(true) allows it. This is evaluated
            // only while no preferences file exists yet.
            boolean state = !multipleClientsEnabled && systemUser && tAndCsAccepted
                    && AppUtils.canEnableRcseService(true);

            ContactSettings.setRcseState(context, state);
        }
    }
}
