/*
 * Runs an app-rating prompt schedule kept in preferences. Each alarm leads processAlarm to count
 * outgoing history items, adjust the stored RateTry stage and call scheduleNextRateAlarm, which
 * sets the next alarm from the stored date and, from SECOND_TRY on, notifies subscribed
 * RateListeners through triggerRate. LAST_TRY sets the don't-show-again flag, which, like
 * onRateApp, ends all further scheduling, and system apps skip the whole flow.
 */
package com.calmetra.wmc.rate;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.api.HistoryAPI;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.util.Calendar;
import java.util.concurrent.CopyOnWriteArrayList;

public enum RateManager {
    INSTANCE;

    private final long   baseTime            = 0;

    /**
     * List containing the subscribers of the Rate Manager
     */
    private CopyOnWriteArrayList<RateListener> rateListeners;

    RateManager() {
        rateListeners = new CopyOnWriteArrayList<>();
    }

    /**
     * A stored date still in the future means an alarm is pending, so nothing is scheduled or
     * triggered; otherwise the current stage picks the delay, the stage to save next and whether
     * to prompt.
     */
    public void scheduleNextRateAlarm() {

        if (AppUtils.isSystemApp(AppContextHolder.getContext())) {
            return;
        }

        if (PreferencesHelper.getBoolean(AppContextHolder.getContext(), "google_play_rate_dont_show_again", false)) {
            Logger.debug("RateManager", "Not showing again...");
            return;
        }

        Logger.debug("RateManager", "Scheduling next rate popup alarm");

        boolean needToSchedule = true;
        boolean needToTrigger = false;

        long lastScheduleAlarm =
                PreferencesHelper.getLong(AppContextHolder.getContext(), "google_play_rate_next_schedule_date", 0);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(lastScheduleAlarm);
        Logger.debug("RateManager", "Next Schedule Date: " + c.getTime());


        long currentTimeMillis = System.currentTimeMillis();
        Logger.debug("RateManager", "currentTimeMillis: " + currentTimeMillis);

        // The stored date is 0 before the first schedule, so the first call always takes the else
        // branch.
        if (lastScheduleAlarm > currentTimeMillis) {
            // don't schedule again, we already have a schedule alarm defined
            needToSchedule = false;
        } else {
            // do the calculations
            RateTry currentTry = PreferencesHelper.getGooglePlayRateTry(AppContextHolder.getContext());
            Logger.debug("RateManager", "currentTry: " + currentTry);
            // FIRST_RUN and FIRST_RETRY keep their stage and never prompt, and only processAlarm
            // moves FIRST_RETRY to SECOND_TRY; from SECOND_TRY on, each case adds its own stage's
            // delay but saves the following stage and prompts.
            switch (currentTry) {
                case FIRST_RUN:
                    lastScheduleAlarm = calculateNextTime(lastScheduleAlarm, RateTry.FIRST_RUN);
                    PreferencesHelper.setGooglePlayRateTry(AppContextHolder.getContext(), RateTry.FIRST_RUN);
                    break;

                case FIRST_RETRY:
                    lastScheduleAlarm = calculateNextTime(lastScheduleAlarm, RateTry.FIRST_RETRY);
                    PreferencesHelper.setGooglePlayRateTry(AppContextHolder.getContext(), RateTry.FIRST_RETRY);
                    break;

                case SECOND_TRY:
                    lastScheduleAlarm = calculateNextTime(lastScheduleAlarm, RateTry.SECOND_TRY);
                    PreferencesHelper.setGooglePlayRateTry(AppContextHolder.getContext(), RateTry.THIRD_TRY);
                    needToTrigger = true;
                    break;

                case THIRD_TRY:
                    lastScheduleAlarm = calculateNextTime(lastScheduleAlarm, RateTry.THIRD_TRY);
                    PreferencesHelper.setGooglePlayRateTry(AppContextHolder.getContext(), RateTry.FOURTH_TRY);
                    needToTrigger = true;
                    break;

                case FOURTH_TRY:
                    lastScheduleAlarm = calculateNextTime(lastScheduleAlarm, RateTry.FOURTH_TRY);
                    PreferencesHelper.setGooglePlayRateTry(AppContextHolder.getContext(), RateTry.FIFTH_TRY);
                    needToTrigger = true;
                    break;

                case FIFTH_TRY:
                    lastScheduleAlarm = calculateNextTime(lastScheduleAlarm, RateTry.FIFTH_TRY);
                    PreferencesHelper.setGooglePlayRateTry(AppContextHolder.getContext(), RateTry.LAST_TRY);
                    needToTrigger = true;
                    break;

                // LAST_TRY never reaches calculateNextTime, so its -1 field and delta are never
                // used.
                case LAST_TRY:
                    PreferencesHelper.putBoolean(AppContextHolder.getContext(), "google_play_rate_dont_show_again",
                            true);
                    needToSchedule = false;
                    needToTrigger = true;
                    break;
            }
        }

        if (needToSchedule) {
            Calendar c2 = Calendar.getInstance();
            c2.setTimeInMillis(lastScheduleAlarm);
            Logger.debug("RateManager", "Will schedule next alarm to: " + c2.getTime());

            Intent intent = new Intent(AppContextHolder.getContext(), RateAlarmReceiver.class);
            // Request code 0 with the same intent yields the same PendingIntent each time, so
            // setting it replaces any alarm already pending for this receiver.
            PendingIntent pIntent = PendingIntent.getBroadcast(AppContextHolder.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager mgr = (AlarmManager) AppContextHolder.getContext().getSystemService(Context.ALARM_SERVICE);
            try {
                // RTC does not wake the device; an alarm that comes due during sleep fires when
                // the device next wakes.
                mgr.set(AlarmManager.RTC, lastScheduleAlarm, pIntent);
            } catch (SecurityException ex) {
                Logger.warn("RateManager", "SecurityException - unable to set alarm " + ex.getMessage());
            }
            // The date is saved even when set throws, so later calls see a future date and skip
            // scheduling until it passes.
            PreferencesHelper.putLong(AppContextHolder.getContext(), "google_play_rate_next_schedule_date",
                    lastScheduleAlarm);
        }

        // Triggering comes after scheduling, so a prompt still goes out when no alarm is set, as
        // on LAST_TRY.
        if (needToTrigger) {
            Logger.debug("RateManager", "Will trigger rate!");
            triggerRate();
        }
    }

    /**
     * Subscribes to the Rate Manager in order to receive rate trigger events
     *
     * @param listener Rate Manager listener
     */
    public void subscribeRateManager(RateListener listener) {
        // The contains check stops a listener from being added, and so notified, twice.
        if (!rateListeners.contains(listener)) {
            Logger.debug("RateManager", "Subscribing: " + listener);
            rateListeners.add(listener);
        }
    }

    /**
     * Unsubscribes from the Rate Manager
     *
     * @param listener Rate Manager listener
     */
    public void unsubscribeRateManager(RateListener listener) {
        if (rateListeners.contains(listener)) {
            Logger.debug("RateManager", "Unubscribing: " + listener);
            rateListeners.remove(listener);
        }
    }

    public void triggerRate() {
        PreferencesHelper.putBoolean(AppContextHolder.getContext(), "google_play_rate_show", true);

        // The copy-on-write list iterates over a snapshot, so a listener may unsubscribe inside
        // triggerRate.
        for (RateListener listener : rateListeners) {
            listener.triggerRate();
        }
    }

    /**
     * Starts from lastTimestamp, or from now when it is 0, moves to 20:00:00 that day and adds the
     * stage delay; for example, a FIRST_RUN call at 09:15 with no stored date gives 20:00 seven
     * days later.
     */
    private long calculateNextTime(long lastTimestamp, RateTry currentRateTry) {
        Calendar now = Calendar.getInstance();
        if (lastTimestamp > 0) {
            now.setTimeInMillis(lastTimestamp);
        }
        now.set(Calendar.HOUR_OF_DAY, 20);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);

        now.add(currentRateTry.getCalendarField(), currentRateTry.getDelta());

        return now.getTimeInMillis();
    }

    private HistoryFilter createHistoryFilter() {
        HistoryFilter filter = new HistoryFilter();
        filter.setTypes(16387);

        return filter;
    }

    /**
     * Gets the outgoing counter and checks if it's an "Highly Engaged User" (at least one outgoing item).
     * If the user is not an HEU, the retry pattern is reset to FIRST_RETRY; if the user is an HEU coming from
     * FIRST_RETRY, the next one will be SECOND_TRY. The next rate alarm is then scheduled.
     */
    public void processAlarm() {
        // These checks match scheduleNextRateAlarm, so no history query is made for system apps or
        // after opt-out.
        if (AppUtils.isSystemApp(AppContextHolder.getContext())) {
            return;
        }

        if (PreferencesHelper.getBoolean(AppContextHolder.getContext(), "google_play_rate_dont_show_again", false)) {
            Logger.debug("RateManager", "Not showing again...");
            return;
        }

        // check the messages/calls sent
        COMLibApp.comLibCoreInstance().apis().history().getOutgoingCount(new HistoryAPI.OutgoingCountCallback() {
            @Override
            public void onFinished(int count) {

                Logger.debug("RateManager", "Count: " + count);

                // check if is HeavyEngaged User
                boolean isHeavyEngagedUser = (count > 0L);

                // A user with no outgoing items goes back to FIRST_RETRY from any stage, so the
                // next schedule comes one day later and brings no prompt.
                if (!isHeavyEngagedUser) {
                    // not an HEU, reset the current rate pattern to FIRST_RETRY
                    Logger.debug("RateManager", "Not an Highly Engaged User");

                    PreferencesHelper.setGooglePlayRateTry(AppContextHolder.getContext(), RateTry.FIRST_RETRY);

                } else {
                    RateTry currentTry = PreferencesHelper.getGooglePlayRateTry(AppContextHolder.getContext());
                    // Only FIRST_RETRY is promoted; an engaged user still at FIRST_RUN gets
                    // another seven-day schedule.
                    if (currentTry == RateTry.FIRST_RETRY) {
                        // if it's an HEU and we went through the FIRST_RETRY (first schedule), the next one will be SECOND_TRY
                        PreferencesHelper.setGooglePlayRateTry(AppContextHolder.getContext(), RateTry.SECOND_TRY);
                    }
                }

                // Called inside the asynchronous count callback, after the stage update that it
                // reads.
                RateManager.INSTANCE.scheduleNextRateAlarm();
            }
        }, createHistoryFilter());
    }

    /**
     * The flag makes RateAlarmReceiver, processAlarm and scheduleNextRateAlarm return early, so an
     * alarm already set still fires but leads nowhere.
     */
    public void onRateApp() {
        Logger.debug("RateManager", "Do not show again...");
        PreferencesHelper.putBoolean(AppContextHolder.getContext(), "google_play_rate_dont_show_again", true);
    }

    /**
     * Each stage pairs a Calendar field with the amount that calculateNextTime adds to it.
     */
    public enum RateTry {
        FIRST_RUN(Calendar.DAY_OF_MONTH, 7),
        FIRST_RETRY(Calendar.DAY_OF_MONTH, 1),
        SECOND_TRY(Calendar.DAY_OF_MONTH, 14),
        THIRD_TRY(Calendar.MONTH, 1),
        FOURTH_TRY(Calendar.MONTH, 3),
        FIFTH_TRY(Calendar.MONTH, 3),
        LAST_TRY(-1, -1);

        private int calendarField;
        private int delta;

        RateTry(int calendarField, int delta) {
            this.calendarField = calendarField;
            this.delta = delta;
        }

        public int getCalendarField() {
            return calendarField;
        }

        public int getDelta() {
            return delta;
        }
    }
}
