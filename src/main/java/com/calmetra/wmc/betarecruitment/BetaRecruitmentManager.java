package com.calmetra.wmc.betarecruitment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.emoticons.stickerparser.DownloadException;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.settings.ClientSettingsManager;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.StorageUtils;
import com.calmetra.wmc.uxreport.UxReportEvents;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This class takes care of parsing and configuring beta recruitment data
 *
 */
public class BetaRecruitmentManager {

    private static final String TAG = "BetaRecruitmentManager";

    /**
     * Volatile so the double-checked null test in getInstance never sees a half-built instance.
     */
    private static volatile BetaRecruitmentManager instance = null;

    /**
     * Fields without modifiers are written directly by BetaRecruitmentParser during a parse.
     */
    boolean enabledCountry;

    boolean allowedDevice;

    int confirmationTimeout;

    List<Integer> promptList;

    /**
     * Starts as construction time, so the manager reads as expired (disabled) until an expiry-date
     * is parsed. A later unparseable date keeps the previous value.
     */
    Date expiryDate = new Date();

    String notificationTitle;

    String notificationBody;

    String notificationTerms;

    String bannerUrl;

    String targetUrl;

    String version;

    int minSupportedVersion;

    int maxSupportedVersion;

    /**
     * Set only after a parse completes without an exception. Static, so it is shared with the
     * receiver's check.
     */
    private static boolean initialized = false;

    // Flag of pending storage permission
    private boolean storagePermissionPending;

    private String trigger;
    private String userAction;

    /**
     * Singleton constructor
     */
    private BetaRecruitmentManager() {
        // Add locale change listener

        AppContextHolder.getContext().getApplicationContext().registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                updateBetaRecruitmentManager();
            }
        }, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

    }

    /**
     * @return BetaRecruitmentManager singleton instance
     */
    public static BetaRecruitmentManager getInstance() {
        if (instance == null) {
            synchronized (BetaRecruitmentManager.class) {
                if (instance == null) {
                    instance = new BetaRecruitmentManager();
                }
            }
        }
        return instance;
    }

    /**
     * Checks if beta recruitment is enabled
     *
     * @return true if beta recruitment is enabled or false otherwise
     */
    public boolean isBetaRecruitmentEnabled() {
        // A bound of -1 means no limit. Example: min 100, max -1, app version 120 gives true for
        // this part.
        boolean expired = new Date().after(expiryDate);
        return allowedDevice && enabledCountry && !expired
                && (minSupportedVersion == -1 || AppUtils.getAppVersionCode() >= minSupportedVersion)
                && (maxSupportedVersion == -1 || AppUtils.getAppVersionCode() <= maxSupportedVersion);
    }

    /**
     * Checks whether the beta recruitment XML at the given path has a higher version than the
     * XML we are currently using.
     *
     * @param path Path of the new XML file
     * @return true if the new XML has a higher version than the XML we are currently
     * using
     */
    public boolean isNewerXMLVersion(String path) {
        boolean newerVersion = false;
        String otherVersion = null;
        try (FileInputStream in = new FileInputStream(path)) {
            // A read or parse failure leaves otherVersion null, which only yields true when no
            // version is held yet.
            otherVersion = BetaRecruitmentParser.getInstance().parseVersion(in);
        } catch (XmlPullParserException | IOException e) {
            Logger.debug(TAG, "error parsing base XML file");
        }

        // No version parsed yet, so any file counts as newer, even one whose version could not be
        // read.
        if (version == null) {
            newerVersion = true;
        } else if (otherVersion != null) {
            final String[] currentVersion = version.split("\\.");
            final String[] tempVersion = otherVersion.split("\\.");
            int idx = 0;

            // Skip all items that are equal to compute an index
            while (idx < currentVersion.length && idx < tempVersion.length && currentVersion[idx].equals(tempVersion[idx])) {
                ++idx;
            }

            // Numeric item comparison
            if (idx < currentVersion.length && idx < tempVersion.length) {
                Integer intCurrentVersion = Integer.valueOf(currentVersion[idx]);
                Integer intTempVersion = Integer.valueOf(tempVersion[idx]);
                newerVersion = intCurrentVersion.compareTo(intTempVersion) < 0;
            }
            // Different number of TOKENS comparison
            else {
                // Reached when one list is a prefix of the other. "1.2" against "1.2.1" gives diff
                // -1, so it is newer. Equal versions give false.
                int diff = currentVersion.length - tempVersion.length;
                // The new Version has more tokens than the older one.
                if (diff < 0) {
                    newerVersion = true;
                }
            }
            Logger.debug(TAG, "isNewerXMLVersion - current version: " + version
                    + ", other version: " + otherVersion
                    + ", result: " + newerVersion);

            Logger.debug(TAG, "remote xml version is higher: "
                    + newerVersion);
        }
        return newerVersion;
    }

    /**
     * Updates beta recruitment manager with new data
     */
    public void updateBetaRecruitmentManager() {
        Context context = AppContextHolder.getContext();
        File betaXMLFile = StorageUtils.getClientSettingsInternalFile(context,
                ClientSettingsManager.settingsUrl);
        try (FileInputStream in = new FileInputStream(betaXMLFile)) {
            // Writes the parsed values into this singleton before the enabled check reads them.
            BetaRecruitmentParser.getInstance().parse(in);
            initialized = true;
            boolean enabled = isBetaRecruitmentEnabled();
            // Must run before the stored flag is overwritten below. The first-enabled time is set
            // only on a disabled-to-enabled change, so the prompt schedule keeps its anchor across
            // re-parses.
            if (enabled && !PreferencesHelper.isBetaRecruitmentEnabled(context)) {
                PreferencesHelper.setBetaRecruitmentFirstTimeEnabled(context,
                        System.currentTimeMillis());
            }

            if (enabled) {
                // storage permission missing, we need it only for Banner download
                if (!PermissionHelper.hasPermission(context, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
                    this.storagePermissionPending = true;
                } else {
                    this.storagePermissionPending = false;
                    downloadBanner();
                }
            }

            // Stored after the comparison above so the next parse sees this result as the previous
            // state.
            PreferencesHelper.setBetaRecruitmentEnabled(context, enabled);
            scheduleNextPrompt(); // Needs to be called here to make sure it is scheduled if
            // necessary
        } catch (XmlPullParserException | IOException e) {
            Logger.debug(TAG, "Reason: error parsing base XML file");
        }
    }

    /**
     * Notification that storage permission became available. Use this only when beta recruitment
     * item is pending
     */
    public void storagePermissionAvailable() {
        // Only acts once per pending request, and only while recruitment is still enabled.
        if (this.storagePermissionPending && this.isBetaRecruitmentEnabled()) {
            this.storagePermissionPending = false;
            this.downloadBanner();
        }
    }

    /**
     * Schedules next alarm to display the invite notification if beta recruitment is enabled
     */
    void scheduleNextPrompt() {
        if (!isBetaRecruitmentEnabled()) {
            return;
        }
        Context context = AppContextHolder.getContext();
        long startTime =
                PreferencesHelper.getBetaRecruitmentFirstTimeEnabled(context);
        Calendar experienceStart = Calendar.getInstance();
        experienceStart.setTimeInMillis(startTime);
        Calendar now = Calendar.getInstance();

        // promptList is sorted ascending by the parser, so the earliest qualifying prompt wins.
        // Example: start T, list [24, 72], last prompt 24, now T+30h: 24 fails both tests and 72
        // is scheduled at T+72. A prompt whose time has passed but was never recorded is scheduled
        // in the past, and AlarmManager fires it at once.
        for (int firstPromptElapsedTime : promptList) {
            // Schedule the first prompt that is still in the future or was not shown yet
            experienceStart.add(Calendar.HOUR_OF_DAY, firstPromptElapsedTime);
            if (experienceStart.after(now) ||
                    PreferencesHelper.getBetaRecruitmentLastNotificationPromptTime(context) < firstPromptElapsedTime) {
                scheduleAlarm(experienceStart.getTimeInMillis(), firstPromptElapsedTime);
                break;
            }
            // Calendar.add mutates, so reset to the anchor before adding the next offset.
            experienceStart.setTimeInMillis(startTime);
        }
    }

    /**
     * Schedules alarm to trigger the invite notification
     *
     * @param scheduledTimeInMillis Time in milliseconds when the alarm should be fired
     * @param elapsedHoursToSchedule Hours elapsed to schedule next alarm
     */
    private void scheduleAlarm(final long scheduledTimeInMillis, final int elapsedHoursToSchedule) {
        Context context = AppContextHolder.getContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, BetaRecruitmentBroadcastReceiver.class);
        alarmIntent.putExtra("com.ixvoza.messaging.intent.extra.BETA_INVITE_NOTIFICATION",
                elapsedHoursToSchedule);
        // The same request code and target each time means every call updates one PendingIntent,
        // so a new alarm replaces the previous one and carries the new extra.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar scheduleTime = Calendar.getInstance();
        scheduleTime.setTimeInMillis(scheduledTimeInMillis);
        Logger.debug(TAG, "Schedule Beta Recruitment invite notification to " + scheduleTime
                .getTime());
        try {
            alarmManager.set(AlarmManager.RTC_WAKEUP, scheduleTime.getTimeInMillis(),
                    pendingIntent);
        } catch (SecurityException e) {
            // No retry here. The next scheduleNextPrompt call is the only other chance to set the
            // alarm.
            Logger.warn(TAG, "SecurityException - unable to set alarm " + e.getMessage());
        }
    }

    private void downloadBanner() {
        // Runs off the calling thread because storeFileFromURL downloads. Skipped when there is no
        // URL or the banner is already stored.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(bannerUrl) &&
                        !FileStore.exists(new FileStorePath(bannerUrl, FileStorePath.View.ORIGINAL))) {
                    try {
                        AppUtils.storeFileFromURL(bannerUrl);
                        Logger.debug(TAG, "Banner download completed");
                    } catch (DownloadException e) {
                        Logger.debug(TAG, "Unable to download banner");
                    }
                }
            }
        }).start();
    }

    /**
     * Gets the banner URL
     */
    public String getBannerUrl() {
        return bannerUrl;
    }

    /**
     * Gets the notification title value
     */
    public String getNotificationTitle() {
        // Null or empty is normalized to "" and kept, so callers never receive null.
        if (TextUtils.isEmpty(notificationTitle)) {
            notificationTitle = "";
        }
        return notificationTitle;
    }

    /**
     * Gets the notification body value
     */
    public String getNotificationBody() {
        if (TextUtils.isEmpty(notificationBody)) {
            notificationBody = "";
        }
        return notificationBody;
    }

    /**
     * Gets target url to load when clicking on the notification
     */
    public String getTargetUrl() {
        if (TextUtils.isEmpty(targetUrl)) {
            targetUrl = "";
        }
        return targetUrl;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Set SMAPI trigger to be sent when a user invite action happens
     * @param trigger Trigger
     */
    public void setTrigger(final String trigger) {
        this.trigger = trigger;
    }

    /**
     * Set SMAPI user action to be sent when a user invite action happens
     * @param userAction User action
     */
    public void setUserAction(final String userAction) {
        this.userAction = userAction;
    }

    /**
     * Send Beta Recruitment invitation SMAPI event and reset the stored data for SMAPI firing
     */
    public void setBetaRecruitmentSMAPIEvent() {
        // trigger and userAction are null if never set, and "" after a previous send.
        Logger.debug(TAG, "SMAPI event ->  prompt-type: invite-v2 trigger:  " + trigger
                + " user-action: " + userAction);
        UxReportEvents.sendBetaInvitePromptEvent("invite-v2", trigger, userAction);
        // Cleared after sending so the next event does not repeat stale values.
        this.trigger = "";
        this.userAction = "";
    }
}
