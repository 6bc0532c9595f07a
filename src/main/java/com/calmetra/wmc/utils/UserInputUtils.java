/*
 * Throttles the provisioning notification using timestamps kept in PreferencesHelper and a single
 * AlarmManager alarm. canShowProvisioningNotification allows the first request. While the
 * first-time flag is set it allows one more after an hour, and after that one per five days. When
 * it refuses, it schedules the alarm; UserInputAlarmReceiver later clears the stored alarm time
 * and calls triggerNotification. The alarm's absolute trigger time is stored so onBootCompleted
 * can re-arm it, and restartProvisioningNotificationAlarm resets the cycle.
 */
package com.calmetra.wmc.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.R;
import com.calmetra.wmc.notifications.NotificationHelper;

public class UserInputUtils {

    public static boolean canShowProvisioningNotification(Context context) {
        boolean isOk = true;
        // A zero timestamp means no request has been recorded, as after
        // restartProvisioningNotificationAlarm, so this call is allowed.
        if (PreferencesHelper.getLastMsisdnRequestTimestamp(context) == 0) {
            Logger.debug("UserInputUtils", "canShowProvisioningNotification | very fist time");
            PreferencesHelper.setLastMsisdnRequestTimestamp(context, System.currentTimeMillis());
            cancelProvisioningAlarm(context);
        } else if (PreferencesHelper.isLastMsisdnRequestedFirstTime(context)) {
            // The first-time flag is cleared on this check whichever way it goes, so every later
            // check falls to the five-day branch.
            PreferencesHelper.disableLastMsisdnRequestedFirstTime(context);
            // 1 hour
            if (System.currentTimeMillis() - PreferencesHelper.getLastMsisdnRequestTimestamp(context) >
                    3600000L) {
                Logger.debug("UserInputUtils", "canShowProvisioningNotification | after 1h");
                PreferencesHelper.setLastMsisdnRequestTimestamp(context, System.currentTimeMillis());
                cancelProvisioningAlarm(context);
            } else {
                Logger.debug("UserInputUtils", "canShowProvisioningNotification | not yet 1h");
                // The alarm is set an hour from now, not from the recorded request. For example, a
                // request at 0 and a check at 20 min give an alarm at 80 min.
                setProvisioningAlarm(context, 3600000L, false);
                isOk = false;
            }
        } else {
            // 5 days
            if (System.currentTimeMillis() - PreferencesHelper.getLastMsisdnRequestTimestamp(context) >
                    432000000L) {
                Logger.debug("UserInputUtils", "canShowProvisioningNotification | after 5 days");
                PreferencesHelper.setLastMsisdnRequestTimestamp(context, System.currentTimeMillis());
                cancelProvisioningAlarm(context);
            } else {
                Logger.debug("UserInputUtils", "canShowProvisioningNotification | not yet 5 days");
                // 432000000 ms is five days; if an alarm is already pending, setProvisioningAlarm
                // keeps it.
                setProvisioningAlarm(context, 432000000L, false);
                isOk = false;
            }
        }
        return isOk;
    }

    public static void restartProvisioningNotificationAlarm(Context context) {
        Logger.debug("UserInputUtils", "restartProvisioningNotificationAlarm");
        PreferencesHelper.setLastMsisdnRequestTimestamp(context, 0);
        PreferencesHelper.enableLastMsisdnRequestedFirstTime(context);
        cancelProvisioningAlarm(context);
    }

    public static void triggerNotification(Context context) {
        Logger.debug("UserInputUtils", "triggerNotification");
        NotificationHelper.addProvisioningOnGoingNotification(
                context, context.getString(R.string.actionbar_rollout_register_available),
                IntentUtils.openProvisioningMsisdn(context, false), true);
    }

    public static void onBootCompleted(Context context) {
        Logger.debug("UserInputUtils", "onBootCompleted");
        long timestamp = PreferencesHelper.getProvisioningAlarmTimestamp(context);
        // Alarms do not survive a reboot, so the stored absolute time is turned back into a delay.
        // A time already past gives a negative delay, and AlarmManager fires a past trigger time
        // at once. force bypasses the already-set guard, which the stored timestamp would
        // otherwise hit.
        if (timestamp > 0) {
            // the stored timestamp is absolute; the alarm takes a delay from now
            setProvisioningAlarm(context, timestamp - System.currentTimeMillis(), true);
        }
    }

    /**
     * The timestamp argument is a delay added to the current time; the absolute result is what
     * gets stored and scheduled.
     */
    private static void setProvisioningAlarm(Context context, long timestamp, boolean force) {
        if (!force && PreferencesHelper.getProvisioningAlarmTimestamp(context) > 0) {
            Logger.debug("UserInputUtils", "setAlarm | alarm already set");
        } else {
            Logger.debug("UserInputUtils", "setAlarm | force = " + force);
            long finalTimestamp = System.currentTimeMillis() + timestamp;
            PreferencesHelper.setProvisioningAlarmTimestamp(context, finalTimestamp);
            // Request code 0 and the same receiver intent must match cancelProvisioningAlarm so
            // that cancel finds this alarm; FLAG_UPDATE_CURRENT reuses one PendingIntent.
            PendingIntent pIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent(context, UserInputAlarmReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            try {
                // RTC does not wake the device, so the broadcast arrives once the device is next
                // awake. A SecurityException is only logged, leaving the stored timestamp set.
                alarmManager.set(AlarmManager.RTC, finalTimestamp, pIntent);
            } catch (SecurityException e) {
                Logger.warn("UserInputUtils", "SecurityException - unable to set alarm " + e.getMessage());
            }
        }
    }

    private static void cancelProvisioningAlarm(Context context) {
        Logger.debug("UserInputUtils", "cancelAlarm");
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, UserInputAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pIntent);
        PreferencesHelper.setProvisioningAlarmTimestamp(context, 0);
    }
}
