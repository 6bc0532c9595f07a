/*
 * Drives the first-run welcome flow while the terms are unaccepted: a one-time dialog that leads
 * to the terms screen, and a chain of reminder alarms aimed at FirstTimeWelcomeNotifierService.
 * The reminder step and its due time are kept in ContactSettings. comLibInitialized either
 * advances to the next step once that time has passed, or re-arms the alarm for it. Both alarm
 * methods build the same intent with request code 0 and FLAG_UPDATE_CURRENT, so a new alarm
 * replaces any pending one instead of adding another.
 */
package com.calmetra.wmc.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.R;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;

import java.util.Calendar;
import java.util.Date;

/**
 * Class responsible to request first time welcome dialog
 */

public class FirstTimeWelcomeHelper {

    /**
     * Handle first time welcome dialog
     *
     * @param activity activity calling this method
     * @param action   selection listener to run when the dialog is dismissed
     * @return <p>true</p> if a dialog is created;<p>false</p> otherwise
     */
    public static boolean handleFirstTimeWelcome(final Activity activity, SelectionListener action) {
        boolean showFirstTimeWelcome = false;
        // The dialog is offered only while the terms are unaccepted and the system app flow
        // applies; otherwise nothing is shown and false is returned.
        if (!ContactSettings.getTermsAndConditionsAcceptance(activity) && AppUtils.shouldUseSystemAppFlow(activity)) {
            if (ContactSettings.getShouldShowFirstTimeWelcomeDialog(activity)) {
                DialogConfig.Builder configBuilder = new DialogConfig.Builder(0, 2)
                        .dialogId("First time welcome dialog")
                        .title(activity.getString(R.string.first_time_welcome_title))
                        .message(activity.getString(R.string.first_time_welcome_message))
                        .persistent(true)
                        .addButton(activity.getString(R.string.dialog_set_up), 0, new SelectionListener() {
                            @Override
                            public void onSelection(DialogFragment dialogFragment) {
                                activity.startActivity(IntentUtils.openTerms(activity, false));
                                DialogManager.dismissDialog(dialogFragment);
                            }
                        })
                        .addButton(activity.getString(R.string.dialog_remind_me_later), 2, new SelectionListener() {
                            @Override
                            public void onSelection(DialogFragment dialogFragment) {
                                DialogManager.dismissDialog(dialogFragment);
                            }
                        });

                // A null action is skipped, so the dialog is then built without a dismiss action.
                if (action != null) {
                    configBuilder.setDismissAction(action);
                }

                // The show flag is cleared right after the dialog is created, so this method does
                // not offer it again, whichever button is pressed.
                DialogManager.createDialog(configBuilder.build());

                // set flag indicating that the dialog was already shown
                ContactSettings.setShouldShowFirstTimeWelcomeDialog(activity, false);
                showFirstTimeWelcome = true;
            }
        }
        return showFirstTimeWelcome;
    }

    public static void comLibInitialized(Context context) {
        // Schedule first time WELCOME dialog notification
        if (AppUtils.shouldUseSystemAppFlow(context)) {
            // Reminders are scheduled only before the splash screen has been opened and while the
            // terms are unaccepted.
            if (!ContactSettings.hasSplashScreenBeenOpened(context) && !ContactSettings.getTermsAndConditionsAcceptance(context)) {
                // Get current notification type
                int type = ContactSettings.getFirstTimeWelcomeNotificationType(context);

                // Should recreate type?
                if (type == -1 || (System.currentTimeMillis() > ContactSettings.getFirstTimeWelcomeNotificationTime(context))) {
                    // A type of -1 (no step yet) or a stored time already in the past starts the
                    // next step.
                    FirstTimeWelcomeHelper.createNextFirstTimeWelcomeNotificationAlarm(context);
                } else {
                    // Otherwise the alarm is re-armed for the stored, still future time, and the
                    // step stays as it is.
                    resetAlarmForFirstTimeWelcomeNotificationAlarm(context);
                }
            }
        }
    }

    public static void resetAlarmForFirstTimeWelcomeNotificationAlarm(Context context) {
        long time = ContactSettings.getFirstTimeWelcomeNotificationTime(context);

        // create pending alarm
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarm = new Intent(context, FirstTimeWelcomeNotifierService.class);
        PendingIntent pi = PendingIntent.getService(context, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            // A SecurityException from the alarm service is logged and swallowed, so no alarm is
            // set.
            am.set(AlarmManager.RTC_WAKEUP, time, pi);
        } catch (SecurityException e) {
            Logger.warn("FirstTimeWelcomeNotifier", "SecurityException - unable to set alarm " + e.getMessage());
        }
    }

    public static void createNextFirstTimeWelcomeNotificationAlarm(Context context) {
        int type = ContactSettings.getFirstTimeWelcomeNotificationType(context);
        // The type advances by one and stops at 2, so the last step repeats: -1 becomes 0 (1 day),
        // 0 becomes 1 (7 days), 1 becomes 2 (30 days), and 2 stays 2 (30 days again).
        if (type != 2) {
            ContactSettings.setFirstTimeWelcomeNotificationType(context, ++type);
        }

        // get delay
        int delay = 0;
        // Any other type value matches no case and keeps a delay of 0, so the alarm is set for the
        // current time.
        switch (type) {
            case 0:
                delay = 1;
                break;

            case 1:
                delay = 7;
                break;

            case 2:
                delay = 30;
                break;
        }

        // create pending alarm
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarm = new Intent(context, FirstTimeWelcomeNotifierService.class);
        PendingIntent pi = PendingIntent.getService(context, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT);

        // calculate time
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DAY_OF_MONTH, delay);
        long time = cal.getTime().getTime();
        // The due time is stored before the alarm is set, so comLibInitialized can compare it with
        // the clock even if setting the alarm fails.
        ContactSettings.setFirstTimeWelcomeNotificationTime(context, time);

        // set alarm
        try {
            am.set(AlarmManager.RTC_WAKEUP, time, pi);
        } catch (SecurityException e) {
            Logger.warn("FirstTimeWelcomeNotifier", "SecurityException - unable to set alarm " + e.getMessage());
        }
    }
}
