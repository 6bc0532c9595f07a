package com.calmetra.wmc.kitkat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.utils.Preferences;

import java.util.Calendar;
import java.util.Date;

/**
 * Tracks the default SMS app across launches and schedules a reminder when it has moved away from
 * this app.
 */
public class KitKatUpgradeNotifier {
    private static final String TAG = "KitKatUpgradeNotifier";

    /**
     * Handles the user's choice of default SMS application when the app is opened
     * <p>
     * - If the ap is the default SMS app, saves that
     * - Otherwise, checks whether the user's last choice changed
     * - In case there is no last choice or it changed, schedules a notification
     * - Otherwise, does nothing.
     *
     * @param context
     */
    public static void handleKitKatDefaultSmsApp(Context context) {
        if (KitKatHelper.supportsKitKat()) {
            String lastSmsAppName = Preferences.getLastStartupKitKatDefaultApp(context);
            String currSmsAppName = KitKatHelper.getDefaultSmsAppPackageName(context);

            if (!KitKatHelper.isDefaultSmsApp(context)) {
                // Only after the wizard has been shown, and only when there is no saved choice or
                // it differs from the current one.
                if (Preferences.hasWizardBeenShown(context) && (lastSmsAppName == null || !currSmsAppName.equals(lastSmsAppName))) {
                    // No history or changes made
                    scheduleNotification(context);
                    Preferences.setLastStartupKitKatDefaultApp(context, currSmsAppName);
                }
                // Otherwise the current default app is the previous default app, so do nothing.
            } else {
                // While this app is the default, its package is recorded, so a later switch away
                // counts as a change.
                Preferences.setLastStartupKitKatDefaultApp(context, currSmsAppName);
            }
        }
    }

    /**
     * Resets the user's last saved choice when the app version changes
     *
     * @param context
     */
    public static void handleApplicationUpgrade(Context context) {
        String oldVersion = Preferences.getLastAppVersionCheckedDefaultSms(context);
        String currentVersion = Preferences.getVersionName();

        // Clearing the saved choice after a version change makes the next launch schedule a
        // reminder if this app is not the default.
        if (currentVersion != null &&
            (oldVersion.isEmpty() || !oldVersion.equalsIgnoreCase(currentVersion))) {
            Preferences.setLastStartupKitKatDefaultApp(context, null);
        }
        // The current version is stored even when unchanged or null.
        Preferences.setLastAppVersionCheckedDefaultSms(context, currentVersion);
    }

    /**
     * Schedules a notification to be posted if the user's original choice for default sms application has changed
     * This gives the user the change to reassign the default SMS app to vodafone
     *
     * @param context
     */
    private static void scheduleNotification(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, KitKatUpgradeNotifierService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a new alarm
        // replaces a pending one instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Calendar calendar = Calendar.getInstance();
        final Date now = new Date();
        calendar.setTime(now);
        calendar.add(Calendar.MINUTE, 15);

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "scheduleNotification to " + calendar.toString());
        // RTC_WAKEUP fires at wall-clock time 15 minutes from now, waking the device if asleep.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }
}
