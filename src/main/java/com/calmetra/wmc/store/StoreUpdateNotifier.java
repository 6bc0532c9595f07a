package com.calmetra.wmc.store;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.utils.Preferences;

import java.util.Calendar;

/**
 * Auxiliary class to schedule a notification to the user about the updated sticker store
 *
 */
public class StoreUpdateNotifier {

	/**
	 * Debug log tag for this class.
	 */
	private static final String TAG = "StoreUpdateNotifier";

	// Hour of the day at which the notification is scheduled
	private static final int PREFERRED_NOTIFICATION_HOUR = 20;

	/**
	 * We only want to schedule a notification if the store has any library
	 * that needs to be updated
	 *
	 * @param context Runtime context
	 */
	public static void handleUpdateAvailable(final Context context) {
		if (Preferences.getStickerStoreUpdateAvailable(context)) {
			scheduleNotification(context);
		}
	}

	/**
	 * Schedules a notification taking into account the defined time interval
	 *
	 * @param context Runtime context
	 */
	private static void scheduleNotification(final Context context) {

		final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		final Intent alarmIntent = new Intent(context, StoreUpdateNotifierService.class);
		// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call, so
		// AlarmManager.set replaces any earlier alarm instead of adding a second one.
		final PendingIntent pendingIntent = PendingIntent.getService(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		final Calendar currentCalendar = Calendar.getInstance();
		final Calendar notificationCalendar = Calendar.getInstance();
		notificationCalendar.set(Calendar.MINUTE, 0);
		notificationCalendar.set(Calendar.SECOND, 0);
		notificationCalendar.set(Calendar.MILLISECOND, 0);
		// Minutes, seconds and milliseconds are zeroed so the alarm falls exactly on the hour. For
		// example, called at 21:15, today's 20:00 has passed, so the alarm moves to 20:00
		// tomorrow.
		notificationCalendar.set(Calendar.HOUR_OF_DAY, PREFERRED_NOTIFICATION_HOUR);

		// The notification is scheduled for today at 20 hours,
		// or for tomorrow at 20 hours if that time has already passed
		if (currentCalendar.after(notificationCalendar)) {
			notificationCalendar.add(Calendar.DATE, 1);
		}

		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "scheduleNotification to " + notificationCalendar.toString());

		// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
		alarmManager.set(AlarmManager.RTC_WAKEUP, notificationCalendar.getTimeInMillis(), pendingIntent);
	}
}
