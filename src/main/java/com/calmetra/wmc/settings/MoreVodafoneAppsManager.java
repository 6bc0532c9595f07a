/*
 * Keeps a promo URL session fresh on a weekly cycle. scheduleNextRateAlarm either calls
 * processAlarm at once or sets an alarm for MoreVodafoneAppsAlarmReceiver at the stored next-check
 * time. processAlarm stores a time one week ahead and then runs ObtainMoreVodafoneUrlTask, whose
 * finish calls scheduleNextRateAlarm(false) to arm the next alarm.
 */
package com.calmetra.wmc.settings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.util.Date;

public class MoreVodafoneAppsManager {

    private final static String TAG = "MoreVodafoneAppsManager";

    private static MoreVodafoneAppsManager instance = new MoreVodafoneAppsManager();

    private MoreVodafoneAppsManager() {
    }

    /**
     * Get instance of MoreVodafoneAppsManager
     */
    public static MoreVodafoneAppsManager getInstance() {
        return instance;
    }

    /*
     * Set next alarm for next check
     */
    public void scheduleNextRateAlarm(boolean forceSearch) {
        Logger.debug(TAG, "Scheduling next rate popup alarm");
        long nextSchedule = PreferencesHelper.getNextMoreVodafoneAppsUrlCheckDate(WmcApplication.getContext());

        // Runs immediately when the stored check time has passed, or when forced while no session
        // is saved yet; a forced call that already has a saved session still waits for its alarm.
        if ((forceSearch && PreferencesHelper.getCurrentMoreVodafoneAppsUrlSession(WmcApplication.getContext()) == null) || nextSchedule <= System.currentTimeMillis()) {
            Logger.debug(TAG, "Processing alarm immediatly, Next Check Date: " + nextSchedule);
            processAlarm();
        } else {
            Logger.debug(TAG, "Next Schedule Date: " + new Date(nextSchedule));
            Intent i = new Intent(WmcApplication.getContext(), MoreVodafoneAppsAlarmReceiver.class);
            // Request code 0 with FLAG_UPDATE_CURRENT makes each call replace the same pending
            // broadcast, so only one check alarm is pending at a time.
            PendingIntent contactsIntent = PendingIntent.getBroadcast(WmcApplication.getContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarms = (AlarmManager) WmcApplication.getContext().getSystemService(Context.ALARM_SERVICE);
            try {
                alarms.set(AlarmManager.RTC, nextSchedule, contactsIntent);
            } catch (SecurityException e) {
                Logger.warn(TAG, "SecurityException - unable to set alarm " + e.getMessage());
            }
        }
    }

    /**
     * Get week from now
     */
    private long weekFromNow() {
        // one week in milliseconds
        return System.currentTimeMillis() + 604800000L;
    }

    /**
     * Process the alarm received
     */
    public void processAlarm() {
        // The next date is stored before the task starts, so the reschedule in taskFinished finds
        // it in the future and sets an alarm instead of calling processAlarm again, even when the
        // request failed.
        long nextCheckDate = weekFromNow();
        PreferencesHelper.setNextMoreVodafoneAppsUrlCheckDate(WmcApplication.getContext(), nextCheckDate);

        Logger.debug(TAG, "Processing alarm, nextCheckDate: " + nextCheckDate);

        ObtainMoreVodafoneUrlTask task = new ObtainMoreVodafoneUrlTask(new TaskFinishedListener() {
            @Override
            public void taskFinished() {
                instance.scheduleNextRateAlarm(false);
            }

        });
        task.execute();
    }
}
