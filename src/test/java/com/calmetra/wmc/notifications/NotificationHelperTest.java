package com.calmetra.wmc.notifications;

import android.app.NotificationManager;

import com.calmetra.wmc.betarecruitment.BetaRecruitmentBroadcastReceiver;
import com.calmetra.wmc.chats.ui.ChatSharesTest;
import com.calmetra.wmc.clientsettings.ClientSettingsDownloadTest;
import com.dortatra.wcl.EngineTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import servers.ClientSettingsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Status notifications due outside the promotional hours (12:00 to 20:30) wait for an alarm inside them.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    /** The phone's time zone where it is now the given hour (the app reads it through Calendar). */
    private static TimeZone zoneAtHour(int hour) {
        return TimeZone.getTimeZone("GMT+" + (hour + 24 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) % 24);
    }

    @Test
    public void inviteDueAtNightIsShownByTheAlarmAtNoon() throws Exception {
        // the client settings invite this phone to the beta an hour after they arrive, at night
        ClientSettingsServer settings = new ClientSettingsServer(new ByteArrayInputStream(("<clientsettings><beta-recruitment-v2>"
                + "<expiry-date>2099-01-01T00:00:00Z</expiry-date><prompt-list><elapsed-hours>1</elapsed-hours></prompt-list>"
                + "<enabled-countries><mcc>214</mcc></enabled-countries><device-filter/></beta-recruitment-v2></clientsettings>")
                .getBytes(StandardCharsets.UTF_8)));
        EngineTestSupport.pointEngineSettings("clientsettings", settings.url());
        try {
            TimeZone.setDefault(zoneAtHour(3));
            EngineTestSupport.awaitAppSetup();
            ChatSharesTest.returningUser();
            ClientSettingsDownloadTest.networkUp();
            EngineTestSupport.await(() -> EngineTestSupport.scheduledAlarm(BetaRecruitmentBroadcastReceiver.class) != null);
            EngineTestSupport.deliverAlarm(BetaRecruitmentBroadcastReceiver.class);
            NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
            assertNull(shadowOf(notifications).getNotification(1012));

            TimeZone.setDefault(zoneAtHour(13));
            assertTrue(EngineTestSupport.deliverAlarm(StatusNotificationRescheduleReceiver.class));
            EngineTestSupport.await(() -> shadowOf(notifications).getNotification(1012) != null);
            assertNotNull(shadowOf(notifications).getNotification(1012));
        } finally {
            TimeZone.setDefault(null);
            settings.stop();
        }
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
