package com.calmetra.wmc.notifications;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.calmetra.wmc.utils.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Status notifications that had to wait are handed to the reschedule receiver by an alarm set
 * inside the promotional hours (12:00 to 20:30). Runs with the app's own Application.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    @Test
    public void pendingNotificationIsHandedToTheRescheduleReceiverByAnAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        PreferencesHelper.putBoolean(app, "pending_beta_recruitment_notification", true);

        NotificationHelper.schedulePendingNotifications();

        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertNotNull(alarm);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(StatusNotificationRescheduleReceiver.class.getName(), fired.getComponent().getClassName());
        assertTrue(fired.getStringArrayListExtra("com.ixvoza.messaging.intent.extra.NOTIFICATION")
                .contains("pending_beta_recruitment_notification"));

        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(alarm.getTriggerAtMs());
        int minuteOfDay = when.get(Calendar.HOUR_OF_DAY) * 60 + when.get(Calendar.MINUTE);
        assertTrue(minuteOfDay >= 12 * 60 && minuteOfDay <= 20 * 60 + 30);
    }

    @Test
    public void lateEveningMovesToNoonOfTheNextDayAndMorningToNoonOfTheSameDay() {
        Calendar evening = new GregorianCalendar(2099, Calendar.DECEMBER, 31, 21, 15, 42);
        NotificationHelper.setBestNotificationSchedule(evening);
        assertEquals(new GregorianCalendar(2100, Calendar.JANUARY, 1, 12, 0, 42).getTime(), evening.getTime());

        Calendar morning = new GregorianCalendar(2099, Calendar.JUNE, 1, 9, 10, 5);
        NotificationHelper.setBestNotificationSchedule(morning);
        assertEquals(new GregorianCalendar(2099, Calendar.JUNE, 1, 12, 0, 5).getTime(), morning.getTime());
    }
}
