/*
 * Shows a one-time welcome dialog and schedules a recurring welcome notification while the terms
 * are unaccepted and the system-app flow applies. The dialog path clears a preference so that it
 * runs only once. The notification path keeps a stage number and a due time in preferences. Each
 * time the next alarm is created, the stage moves from -1 through day, week and month, giving gaps
 * of 1, 7 and then 30 days, and it stays at month after that. Both alarm methods build the same
 * service PendingIntent, so each new alarm replaces any earlier pending one.
 */
package com.calmetra.wmc.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.notifications.StatusNotificationManager;

import java.util.Calendar;
import java.util.Date;

public class FirstTimeWelcomeNotifier {
    private static final String TAG = "FirstTimeWelcomeNotifier";

    /**
     * Next First time welcome dialog days
     */
    public final static int NEXT_FIRST_TIME_WELCOME_NOTIFICATION_DAY = 0;
    public final static int NEXT_FIRST_TIME_WELCOME_NOTIFICATION_WEEK = 1;
    public final static int NEXT_FIRST_TIME_WELCOME_NOTIFICATION_MONTH = 2;

    public static boolean handleFirstTimeWelcome(final Activity activity, ICustomDialogAction dialogAction) {
        // The dialog is offered only while the terms are unaccepted, the system-app flow applies
        // and the show-once flag is still set.
        if (!Preferences.getTermsAndConditionsAcceptance(activity) && Utils.shouldUseSystemAppFlow(activity)
                && Preferences.getShouldShowFirstTimeWelcomeDialog(activity)) {
            DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("First time welcome dialog")
                    .title(activity.getString(R.string.first_time_welcome_title))
                    .message(activity.getString(R.string.first_time_welcome_message))
                    .persistent(true)
                    .addButton(activity.getString(R.string.dialog_set_up), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                            new ICustomDialogAction() {
                                @Override
                                public void onSelection(DialogFragment dialog) {
                                    activity.startActivity(IntentCreator.openTerms(activity));
                                    DialogManager.dismissDialog(dialog);
                                }
                            })
                    .addButton(activity.getString(R.string.dialog_remind_me_later), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                            new ICustomDialogAction() {
                                @Override
                                public void onSelection(DialogFragment dialog) {
                                    DialogManager.dismissDialog(dialog);
                                }
                            });
            if (dialogAction != null) {
                builder.setDismissAction(dialogAction);
            }
            DialogManager.createDialog(builder.build());
            // Cleared right after the dialog is queued, so later calls return false whichever
            // button the user picks.
            Preferences.setShouldShowFirstTimeWelcomeDialog(activity, false);
            return true;
        }
        return false;
    }

    /**
     * Handles the scheduling of the first time welcome notification
     */
    public static void comLibInitialized(Context context) {
        if (Utils.shouldUseSystemAppFlow(context) && !Preferences.getTermsAndConditionsAcceptance(context)) {
            int alarmType = Preferences.getFirstTimeWelcomeNotificationType(context);
            long currentTime = System.currentTimeMillis();
            long alarmTime = Preferences.getFirstTimeWelcomeNotificationTime(context);
            // A stage of -1, below the day stage, posts the notification at once; otherwise it is
            // posted only once the stored due time has strictly passed.
            if (alarmType == -1 || currentTime > alarmTime) {
                StatusNotificationManager.addWelcomeNotification(context);
                createNextFirstTimeWelcomeNotificationAlarm(context);
            } else {
                // Not yet due, so the alarm is re-armed at its stored time rather than pushed
                // later.
                resetAlarmForFirstTimeWelcomeNotificationAlarm(context);
            }
        }
    }

    /**
     * Re-creates the alarm for the existing first time welcome notification
     */
    public static void resetAlarmForFirstTimeWelcomeNotificationAlarm(Context context) {
        long alarmTime = Preferences.getFirstTimeWelcomeNotificationTime(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent broadcastIntent = new Intent(context, FirstTimeWelcomeNotifierService.class);
        // Request code 0 with the same service intent matches the PendingIntent built in
        // createNextFirstTimeWelcomeNotificationAlarm, so this set replaces that alarm rather than
        // adding a second one.
        PendingIntent broadcastPendingIntent = PendingIntent.getService(context, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, broadcastPendingIntent);
    }

    public static void createNextFirstTimeWelcomeNotificationAlarm(Context context) {
        int alarmType = Preferences.getFirstTimeWelcomeNotificationType(context);
        // Advances and stores the stage, except at the month stage, which repeats. The
        // pre-increment also updates the local value that the switch reads, e.g. a stored 0
        // becomes 1 and gives 7 days.
        if (alarmType != NEXT_FIRST_TIME_WELCOME_NOTIFICATION_MONTH) {
            Preferences.setFirstTimeWelcomeNotificationType(context, ++alarmType);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent broadcastIntent = new Intent(context, FirstTimeWelcomeNotifierService.class);
        PendingIntent broadcastPendingIntent = PendingIntent.getService(context, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        int mNextDay;
        switch (alarmType) {
            case NEXT_FIRST_TIME_WELCOME_NOTIFICATION_DAY:
                // 1st day from today
                mNextDay = 1;
                break;
            case NEXT_FIRST_TIME_WELCOME_NOTIFICATION_WEEK:
                // 7th day from today
                mNextDay = 7;
                break;
            case NEXT_FIRST_TIME_WELCOME_NOTIFICATION_MONTH:
                // 30th day from today
                mNextDay = 30;
                break;
            // Any stage outside 0 to 2 schedules zero days ahead, that is, the current time.
            default:
                mNextDay = 0;
                break;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Adds calendar days and keeps the current time of day, e.g. stage 1 is due 7 days from
        // now at the same clock time.
        calendar.add(Calendar.DATE, mNextDay);
        long alarmTime = calendar.getTime().getTime();
        // Saved so that comLibInitialized can compare it with the clock and re-arm the alarm.
        Preferences.setFirstTimeWelcomeNotificationTime(context, alarmTime);

        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm is due.
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, broadcastPendingIntent);
    }
}
