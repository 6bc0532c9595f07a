/*
 * Runs the batch "tell a friend" invite flow. It loads its settings from the client settings XML
 * through BatchInvitesParser, keeps a per-number invite state in BatchInvitesDatabaseAdapter,
 * picks candidate numbers from call history and the contact cache, shows an invite dialog and
 * sends the invite SMS through the MNO message API. Three alarm chains, told apart by request
 * codes 1, 2 and 3 and all aimed at BatchInvitesBroadcastReceiver, drive the tell-a-friend status
 * fetch retries, the next invite attempt and the reminder notification. The state codes used are 0
 * (no entry), 1 (shown in the dialog), 2 (selected), 3 (invited) and 4 (send failed).
 */
package com.calmetra.wmc.tellafriend;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Toast;

import com.ixvoza.common_library.contacts.cb.IContactCacheLoadedCallback;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.PhoneNumber;
import com.ixvoza.common_library.messageplus.Logger;
import com.ixvoza.lib.sec.utils.CloseUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.CapabilitiesDefinitions;
import com.dortatra.wcl.HistoryMostUsedContactsFilter;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.CapabilityAPI;
import com.dortatra.wcl.api.HistoryAPI;
import com.dortatra.wcl.api.MNOMessageAPI;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.R;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.config.ConfigurationCache2;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.database.adapters.BatchInvitesDatabaseAdapter;
import com.calmetra.wmc.database.adapters.TellAFriendAdapter;
import com.calmetra.wmc.database.entities.ContactInvite;
import com.calmetra.wmc.database.entities.MsisdnState;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.notifications.NotificationHelper;
import com.calmetra.wmc.settings.ClientSettingsManager;
import com.calmetra.wmc.uxreport.UxReportEvents;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Process-wide singleton, reached only through getInstance. Its constructor subscribes to
 * capability polling and registers connectivity and locale receivers on the application context,
 * so one instance keeps receiving them for the life of the process.
 */
public class BatchInvitesManager implements CapabilityAPI.EventPollingProgressCallback {

    private static final String TAG = "BatchInvitesManager";

    /**
     * Current phase of the tell-a-friend retry state machine: 0 is the short fixed delay, 1 is the
     * doubling back-off and 2 is the hourly wait. It is static and read or written only while
     * retryLock is held.
     */
    private static int retryPhase = 0;
    /**
     * Number of retries already scheduled in the current phase. switchRetryPhase resets it to 0,
     * and scheduleTellAFriendRetry compares it with each phase's limit.
     */
    private static long retryCount = 0;
    /**
     * Delay in milliseconds for the retry being scheduled. Phase 1 doubles it on each call after
     * the first, so its value carries over from one call to the next.
     */
    private static long retryDelayMillis = 0;

    // Singleton instance
    private static volatile BatchInvitesManager instance = null;

    /**
     * Set to true only after updateBatchInvites parses the settings file without error, and never
     * reset. showBatchInvitesDialog checks it before it relies on the parsed templates.
     */
    private static boolean initialized = false;

    /**
     * Guards the three static retry fields. Java monitors are reentrant, so
     * scheduleTellAFriendRetry can call switchRetryPhase and itself recursively while it already
     * holds this lock.
     */
    private final Object retryLock = new Object();

    // Attributes mapped with the configuration file values
    boolean enabled;
    /**
     * Below this count getNumbersAvailableForInvite returns an empty list and
     * isNotificationAvailable returns false.
     */
    int minBatchSize;
    /**
     * Upper bound on the numbers picked per batch. A value of -1 turns the limit off in
     * getNumbersAvailableForInvite.
     */
    int maxBatchSize;
    /**
     * Once the stored dismiss count reaches this value, no reminder notification is scheduled and
     * isNotificationAvailable returns false.
     */
    int dismissMaximum;
    /**
     * Number of names the dialog and buildInviteMessage write out before they collapse the rest
     * into a "more friends" text. It must be above 0 for a notification to be available.
     */
    int popupNamesMaximum;
    /**
     * Hour offsets counted from the first app open. scheduleBatchInvitesNotification walks them in
     * list order and schedules the first one that is greater than the last prompt stored in
     * preferences.
     */
    List<Integer> notificationHours = new ArrayList<Integer>();
    /**
     * The default window is 12:00 to 20:30. These four values go to
     * NotificationHelper.setBestNotificationSchedule when a "best" rather than minimum time is
     * requested.
     */
    int notificationStartHour = 12;
    int notificationStartMinute = 0;
    int notificationEndHour = 20;
    int notificationEndMinute = 30;
    /**
     * Invite SMS text. Its "[1]" placeholder is replaced with the configured invite link, and when
     * it is null sendInvites sends no SMS.
     */
    String inviteSmsTemplate;
    /**
     * Plain-text template whose "[1]" buildInviteMessage fills with the list of contact names.
     */
    String contactNamesTemplate;
    /**
     * Dialog text template whose "[1]" becomes the bold names. In the many-names case it must also
     * contain "<u>" and "</u>" markers, which showBatchInvitesDialog turns into an underline.
     */
    String dialogTemplate;

    /**
     * Dotted version of the settings currently loaded. isNewerXMLVersion compares it part by part,
     * and a null value makes any readable version count as newer.
     */
    String currentXmlVersion;

    /**
     * Counts the one-hour retry alarms scheduled after failed sends. scheduleNextInvite stops at
     * 3, and only the connectivity receiver resets it to 0.
     */
    private int nextInviteAttempts = 0;
    /**
     * Size of the last batch shown in the dialog, reported as "requested" in analytics. -1 marks a
     * batch started from the settings menu.
     */
    private int lastContactsRequested = 0;
    /**
     * Last known IP connectivity. The connectivity receiver compares against it so that it acts
     * only on an offline-to-online change.
     */
    private boolean ipNetworkConnected;

    private BatchInvitesManager() {
        Logger.debug(TAG, "Initialized batch invites manager");
        Context appContext = AppContextHolder.getContext();
        // Progress events from options polling reach onEventPollingProgress, which starts the
        // tell-a-friend status check.
        COMLibApp.comLibInstance().apis().capability().subscribePollingProgressEvent(this, CapabilitiesDefinitions.CapabilitiesTech.TECH_OPTIONS);
        // Taken as the baseline so that the first connectivity broadcast does not count as a
        // reconnection when the network was already up.
        ipNetworkConnected = PlatformService.getInstance().network().isIPNetworkConnected();

        IntentFilter batchInvitesLocalChanged = new IntentFilter();
        batchInvitesLocalChanged.addAction(Intent.ACTION_LOCALE_CHANGED);
        batchInvitesLocalChanged.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Connectivity receiver. On a switch from disconnected to connected it clears the
        // failed-send attempt count, schedules the next invite 30 seconds ahead (the succeeded
        // path) and restarts the status fetch retry chain.
        appContext.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                                                                @Override
                                                                public void onReceive(Context context, Intent intent) {
                                                                    boolean nowIpNetworkConnected = PlatformService.getInstance().network().isIPNetworkConnected();
                                                                    if (nowIpNetworkConnected && !BatchInvitesManager.this.ipNetworkConnected) {
                                                                        nextInviteAttempts = 0;
                                                                        scheduleNextInvite(true, 0);
                                                                        scheduleTellAFriendRetry();
                                                                    }
                                                                    // Stored after the check, so later broadcasts that
                                                                    // still report a connection trigger no extra
                                                                    // scheduling.
                                                                    BatchInvitesManager.this.ipNetworkConnected = nowIpNetworkConnected;
                                                                }
                                                            },
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // On a locale change the settings file is parsed again, and every alarm that
        // updateBatchInvites sets is rescheduled from the new values.
        appContext.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                                                                @Override
                                                                public void onReceive(Context context, Intent intent) {
                                                                    updateBatchInvites();
                                                                }
                                                            },
                new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    /**
     * Returns the unique BatchInvitesManager instance
     *
     * @return BatchInvitesManager instance
     */
    public static BatchInvitesManager getInstance() {
        // Double-checked locking. The volatile field lets the unsynchronised first check see a
        // fully built instance, and the second check under the class lock ensures the constructor,
        // with its receiver registrations, runs at most once.
        if (instance == null) {
            synchronized (BatchInvitesManager.class) {
                if (instance == null) {
                    instance = new BatchInvitesManager();
                }
            }
        }
        return instance;
    }

    /**
     * Callback from the capability polling subscription. Only a progress value of zero starts the
     * contact status check, and all other values are ignored.
     */
    @Override
    public void onEventPollingProgress(CapabilitiesDefinitions.CapabilitiesTech capabilityTech, long pollingID, long milliSeconds) {
        if (milliSeconds == 0) {
            checkContactsTellAFriendStatus();
        }
    }

    /**
     * Reloads the configuration and resets every schedule. It reads the client settings file,
     * parses it into this instance, marks the manager initialized, sets the next-invite alarm 30
     * seconds ahead, schedules the reminder at its minimum time, moves the retry machine to phase
     * 0 and schedules a retry. If parsing or reading fails, nothing is scheduled and the flags
     * keep their values.
     */
    public void updateBatchInvites() {
        Context appContext = AppContextHolder.getContext();

        File configClientSettingsFile = StorageUtils.getClientSettingsInternalFile(
                appContext, ClientSettingsManager.settingsUrl);

        FileInputStream clientSettingsInputStream = null;
        try {
            clientSettingsInputStream = new FileInputStream(
                    configClientSettingsFile);

            BatchInvitesParser.getInstance().parse(clientSettingsInputStream);
            BatchInvitesManager.initialized = true;
            scheduleNextInvite(true, 0);
            scheduleBatchInvitesNotification(false);
            // switchRetryPhase does nothing when the phase is already 0, so a retry count already
            // built up in phase 0 is kept rather than cleared.
            switchRetryPhase(0);
            scheduleTellAFriendRetry();
        } catch (XmlPullParserException e) {
            Logger.debug(TAG, "No batch invites available | Reason: error parsing base XML file");
        } catch (IOException e) {
            Logger.debug(TAG, "No batch invites available | Reason: error parsing base XML file (IOE)");
        } finally {
            CloseUtils.close(clientSettingsInputStream);
        }
    }

    /**
     * Reports whether the settings file at the given path carries a version above
     * currentXmlVersion. The versions are split on dots, the first unequal part decides
     * numerically, and when one is a prefix of the other the longer one is newer. For example
     * "1.2.3" against "1.10" gives 2 < 10, so true; "1.2" against "1.2.1" gives a length
     * difference of -1, so true; equal versions give false. If the file cannot be read or parsed,
     * the result is false.
     */
    public boolean isNewerXMLVersion(String clientSettingsXsdFile) {
        boolean result = false;
        String otherXMLVersion = null;
        String formatRegex = "\\.";
        FileInputStream clientSettingsInputStream = null;
        try {
            clientSettingsInputStream = new FileInputStream(
                    clientSettingsXsdFile);
            otherXMLVersion = BatchInvitesParser.getInstance().parseVersion(
                    clientSettingsInputStream);
        } catch (XmlPullParserException e) {
            Logger.debug(TAG, "error parsing base XML file");
        } catch (IOException e) {
            Logger.debug(TAG, "error parsing base XML file (IOE)");
        } finally {
            CloseUtils.close(clientSettingsInputStream);
        }
        if (otherXMLVersion != null) {
            if (currentXmlVersion != null) {
                String[] currents = currentXmlVersion.split(formatRegex);
                String[] others = otherXMLVersion.split(formatRegex);

                int index = 0;
                // Skips the leading parts both versions share. When the loop ends, index points at
                // the first differing part or at the end of the shorter array.
                while (index < currents.length && index < others.length
                        && currents[index].equals(others[index])) {
                    index++;
                }
                if (index < currents.length && index < others.length) {
                    // The parts are compared as integers, so "10" ranks above "9" even though it
                    // sorts lower as text.
                    result = Integer.valueOf(currents[index]).compareTo(
                            Integer.valueOf(others[index])) < 0;
                } else {
                    // All compared parts were equal, so the version with more parts is the newer
                    // one.
                    result = currents.length - others.length < 0;
                }
                Logger.debug(TAG, "isNewerXMLVersion - current version: " + currentXmlVersion
                        + ", other version: " + otherXMLVersion + ", result: " + result);
                Logger.debug(TAG, "remote xml version is higher: " + result);
            } else {
                // Without a current version the other one counts as newer
                result = true;
            }
        }
        return result;
    }

    /**
     * Schedule next batch invites notification
     */
    void scheduleBatchInvitesNotification(boolean bestSchedule) {
        Context context = AppContextHolder.getContext();

        // Schedule the next notification only if Invites are enabled and if the dismissMaximum
        // is not already reached
        if (!enabled || dismissMaximum <= PreferencesHelper.getInt(context,
                "batch_invite_notification_dismiss_count", 0)) {
            return;
        }

        final long firstTimeAppOpened = PreferencesHelper.getBatchInvitesFirstTimeAppOpened(context);
        Calendar notificationTime = Calendar.getInstance();
        notificationTime.setTimeInMillis(firstTimeAppOpened);
        for (int hours : notificationHours) {
            // Find the next notification to be scheduled
            int lastPromptNumber = PreferencesHelper.getBatchInvitesLastNotificationPromptTime(context);
            if (lastPromptNumber < hours) {
                notificationTime.add(Calendar.HOUR_OF_DAY, hours);
                if (bestSchedule) {
                    // Schedule a good time rather than a minimum time
                    Logger.debug(TAG, "scheduleNextBatchInvitesNotification expected notificationTime = " + notificationTime.getTime().toString());
                    NotificationHelper.setBestNotificationSchedule(notificationTime, notificationStartHour,
                            notificationStartMinute, notificationEndHour, notificationEndMinute);
                }

                Logger.debug(TAG, "scheduleNextBatchInvitesNotification final notificationTime = " + notificationTime.getTime().toString());
                // The chosen hour offset goes with the alarm, and the return stops at the first
                // offset that qualifies.
                scheduleNotificationAlarm(notificationTime.getTimeInMillis(), hours);
                return;
            } else {
                // Restore the original notification time
                notificationTime.setTimeInMillis(firstTimeAppOpened);
            }
        }
    }

    /**
     * Schedule the batch invites notification alarm
     *
     * @param triggerMillis the time to schedule the alarm
     * @param scheduledHour the hour scheduled
     */
    private void scheduleNotificationAlarm(long triggerMillis, int scheduledHour) {
        // Sets one wake-up alarm for the reminder notification. Request code 3 with
        // FLAG_UPDATE_CURRENT means a later call replaces the pending alarm and its extra instead
        // of adding a second one, and codes 1 and 2 keep the other alarm chains apart. RTC_WAKEUP
        // fires even while the device sleeps.
        final Context context = AppContextHolder.getContext();
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);

        Intent alarmIntent = new Intent(context, BatchInvitesBroadcastReceiver.class);
        alarmIntent.putExtra("com.ixvoza.messaging.intent.extra.BATCH_INVITES_NOTIFICATION",
                scheduledHour);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                3,
                alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar triggerCalendar = Calendar.getInstance();
        triggerCalendar.setTimeInMillis(triggerMillis);
        Logger.debug(TAG, "Schedule BatchInvites notification to " + triggerCalendar.getTime());
        try {
            // Setting the alarm can throw SecurityException, which is logged rather than passed
            // on.
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerCalendar.getTimeInMillis(), pendingIntent);
        } catch (SecurityException securityException) {
            // Could not set the alarm due to missing permission.
            Logger.warn(TAG, "SecurityException - unable to set alarm " + securityException.getMessage());
        }
    }

    /**
     * Read-modify-write of the stored dismiss count, returning the new value. Once the count
     * reaches dismissMaximum, reminder scheduling stops and isNotificationAvailable returns false.
     */
    int incrementDismissCount() {
        Context context = AppContextHolder.getContext();
        // Increment the dismiss count
        int dismissCount = PreferencesHelper.getInt(context,
                "batch_invite_notification_dismiss_count", 0) + 1;
        PreferencesHelper.putInt(context, "batch_invite_notification_dismiss_count",
                dismissCount);

        return dismissCount;
    }

    /**
     * Runs only when IP is connected and the feature is enabled. After the contact cache loads, it
     * scans each cached number with known capabilities and fetches tell-a-friend status for the
     * first one that needs it, then stops. The fetch callback schedules the next retry, which sets
     * phase 0 again after a failure, so each alarm cycle handles one number. When no number needs
     * a check, no retry is scheduled from here.
     */
    void checkContactsTellAFriendStatus() {
        if (PlatformService.getInstance().network().isIPNetworkConnected() && enabled) {
            ContactManager.getInstanceInternal().subscribeCacheLoaded(new IContactCacheLoadedCallback() {
                @Override
                public void onCacheLoaded() {
                    for (Contact contact : ContactManager.getInstanceInternal().getCachedContacts()) {
                        for (PhoneNumber number : contact.getNumbers()) {
                            Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(number, false, null);
                            if (capabilities != null) {
                                if (TellAFriendApiProvider.getInstance().needToCheckTellAFriendStatus(number.getNormalizedValue(), capabilities)) {
                                    TellAFriendApiProvider.getInstance().fetchTellAFriendStatus(number.getNormalizedValue(), null, capabilities, "background-check",
                                            new TellAFriendCallbacks.StatusCallback() {
                                                @Override
                                                public void onFetchTellAFriendStatusCallback(String msisdn, boolean isRegistered, boolean canBeInvited, boolean success) {
                                                    if (!success) {
                                                        switchRetryPhase(0);
                                                    }
                                                    scheduleTellAFriendRetry();
                                                }
                                            });
                                    // Ends the whole scan after one fetch. The next number is
                                    // reached through the retry alarm, not through this loop.
                                    return;
                                }
                            }
                        }
                    }
                    Logger.warn(TAG, "All contacts have an updated tell a friend status");
                }
            });
        }
    }

    /**
     * Computes the next status fetch delay from the phase machine and sets a non-waking RTC alarm
     * with request code 1. Traced from phase 0, the delays run 67 s, 67 s, 67 s, then phase 1
     * gives 300 s, 600 s and 1200 s, then phase 2 gives 3600 s, after which the cycle starts again
     * at 67 s. When a phase hits its limit, the method switches phase and calls itself. Each new
     * phase starts with a count of 0, so the recursion ends after one extra level.
     */
    private void scheduleTellAFriendRetry() {
        if (!enabled) {
            return;
        }
        long scheduledDelayMillis;
        synchronized (retryLock) {
            switch (retryPhase) {
                case 0:
                    // A fourth call in phase 0 moves to the back-off phase instead of scheduling
                    // another 67-second retry.
                    if (retryCount >= 3) {
                        switchRetryPhase(1);
                        scheduleTellAFriendRetry();
                        return;
                    }
                    retryDelayMillis = TimeUnit.MILLISECONDS.convert(67, TimeUnit.SECONDS);
                    retryCount++;
                    break;
                case 1:
                    // The first call after the switch uses the 300-second start value, and later
                    // calls double it. For example, 300000 becomes 600000 and then 1200000.
                    if (retryCount > 0) {
                        retryDelayMillis *= 2;
                    }
                    // The next doubling would reach 2400 s with a count of 3, so in practice the
                    // count limit is hit first. Either limit hands over to the hourly phase, where
                    // switchRetryPhase overwrites the doubled delay.
                    if (retryCount >= 3 || retryDelayMillis >= TimeUnit.MILLISECONDS.convert(3600, TimeUnit.SECONDS)) {
                        switchRetryPhase(2);
                        scheduleTellAFriendRetry();
                        return;
                    }
                    retryCount++;
                    break;
                case 2:
                    // Phase 2 schedules one hourly retry, and the call after it starts over in
                    // phase 0.
                    if (retryCount >= 1) {
                        switchRetryPhase(0);
                        scheduleTellAFriendRetry();
                        return;
                    }
                    retryDelayMillis = TimeUnit.MILLISECONDS.convert(3600, TimeUnit.SECONDS);
                    retryCount++;
                    break;
            }
            Logger.debug(TAG, "TaF retry attempt in = " + retryDelayMillis + " msec");
            // Copied while the lock is held so the alarm is set outside the lock with a consistent
            // value.
            scheduledDelayMillis = retryDelayMillis;
        }
        long currentTimeMillis = System.currentTimeMillis();
        long triggerTime = currentTimeMillis + scheduledDelayMillis;

        Intent alarmIntent = new Intent(AppContextHolder.getContext(), BatchInvitesBroadcastReceiver.class);
        alarmIntent.putExtra("com.ixvoza.messaging.intent.extra.FETCH_TELL_A_FRIEND", true);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                AppContextHolder.getContext(),
                1,
                alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar triggerCalendar = Calendar.getInstance();
        triggerCalendar.setTimeInMillis(triggerTime);
        Logger.debug(TAG, "Schedule next contact TellAFriend status fetch to " + triggerCalendar.getTime());
        final AlarmManager alarmManager = (AlarmManager) AppContextHolder.getContext().getSystemService(
                Context.ALARM_SERVICE);
        try {
            // Plain RTC does not wake the device. The fetch runs once the device is next awake
            // after the trigger time.
            alarmManager.set(AlarmManager.RTC, triggerTime, pendingIntent);
        } catch (SecurityException securityException) {
            // Could not set the alarm due to missing permission.
            Logger.warn(TAG, "SecurityException - unable to set alarm " + securityException.getMessage());
        }
    }

    /**
     * Moves the retry machine to a new phase and loads that phase's starting count and delay.
     * Asking for the current phase is a no-op, and values other than 0, 1 and 2 change nothing.
     */
    private void switchRetryPhase(int newPhase) {
        synchronized (retryLock) {
            if (retryPhase == newPhase) {
                return;
            }

            Logger.debug(TAG, "Switching TaF retry phase from =" + retryPhase + " to " + newPhase);

            switch (newPhase) {
                case 0:
                    // Call each 67 seconds
                    retryPhase = 0;
                    retryCount = 0;
                    retryDelayMillis = 0;
                    break;
                case 1:
                    // Call up to every hour with progressive back off, 5 minutes, 10 minutes, etc.
                    retryPhase = 1;
                    retryCount = 0;
                    retryDelayMillis = TimeUnit.MILLISECONDS.convert(300, TimeUnit.SECONDS);
                    break;
                case 2:
                    // Call every hour
                    retryPhase = 2;
                    retryCount = 0;
                    retryDelayMillis = TimeUnit.MILLISECONDS.convert(3600, TimeUnit.SECONDS);
                    break;
            }
        }
    }

    /**
     * Check if we can show a batch invite notification
     *
     * @return true if the notification is available
     */
    boolean isNotificationAvailable() {
        // True only if enough contacts are still available, the feature is enabled, the dismiss
        // limit has not been reached and at least one name may be shown. An IllegalStateException
        // while gathering these yields false.
        try {
            Context context = AppContextHolder.getContext();
            // Send a notification only if the number of contacts is at least the minimum batch size defined
            int contactsAvailableForInvite = countAvailableContacts();
            Logger.debug(TAG, "isBatchInvitesNotificationAvailable: mBatchInvitesMinBatchSize="
                    + minBatchSize + " availableForInvite=" + contactsAvailableForInvite
                    + " mBatchInvitesEnabled=" + enabled
                    + " mBatchInvitesDismissMaximum=" + dismissMaximum
                    + " currentDismissCount=" + PreferencesHelper.getInt(context,
                    "batch_invite_notification_dismiss_count", 0)
                    + " mBatchInvitesPopupNamesMaximum=" + popupNamesMaximum);

            return contactsAvailableForInvite >= minBatchSize
                    && enabled
                    && dismissMaximum > PreferencesHelper.getInt(context,
                    "batch_invite_notification_dismiss_count", 0)
                    && popupNamesMaximum > 0;
        } catch (IllegalStateException ex) {
            Logger.debug(TAG, "Unable to get the number of available contacts for invite");
            return false;
        }
    }

    /**
     * Short-circuit form of countAvailableContacts() > 0. It returns at the first recognized
     * tell-a-friend number that is still in the contact cache and not in state 2 or 3. States 0, 1
     * and 4 count as available.
     */
    public boolean isBatchInvitesAvailable() {
        if (!enabled) {
            return false;
        }
        try {
            for (ContactInvite invite : TellAFriendAdapter.getInstance().readAllRecognized()) {
                int state = getState(invite.getMsisdn());
                if (ContactUtils.getCachedContact(invite.getMsisdn()) != null) {
                    if (state != 3 && state != 2) {
                        return true;
                    }
                }
            }
        } catch (IllegalStateException ex) {
            Logger.debug(TAG, "Unable to get the number of available contacts for invite");
            return false;
        }
        return false;
    }

    /**
     * Counts recognized tell-a-friend numbers that are still in the contact cache and not selected
     * (2) or invited (3). A database IllegalStateException discards the partial count and yields
     * 0.
     */
    private int countAvailableContacts() {
        int contactsAvailable = 0;
        try {
            for (ContactInvite invite : TellAFriendAdapter.getInstance().readAllRecognized()) {
                int state = getState(invite.getMsisdn());
                if (ContactUtils.getCachedContact(invite.getMsisdn()) != null) {
                    if (state != 3 && state != 2) {
                        contactsAvailable++;
                    }
                }
            }
        } catch (IllegalStateException ex) {
            Logger.debug(TAG, "Unable to get the number of available contacts for invite");
            contactsAvailable = 0;
        }
        return contactsAvailable;
    }

    /**
     * Fills a batch asynchronously and always ends in the callback. Most-used history contacts are
     * checked before the full contact cache, and a first pass takes never-shown numbers (state 0)
     * before a second pass takes shown ones (state 1). A number qualifies if tell-a-friend allows
     * it, it has the right state, it is not already picked, it is cached, and it starts with the
     * own legacy prefix or an allowed SMS prefix. For example, with minBatchSize 3, finding only 2
     * numbers returns an empty list.
     */
    void getNumbersAvailableForInvite(final BatchInvitesCallbacks.NumbersAvailableCallback nCallback) {
        Logger.debug(TAG, "BatchInvites | getNumbersAvailableForInvite");
        HistoryMostUsedContactsFilter filter = new HistoryMostUsedContactsFilter();
        filter.setValidPeriod(720);
        COMLibApp.comLibCoreInstance().apis().history().searchMostUsedContacts(new HistoryAPI.MostUsedContactsCallback() {
            @Override
            public void onContactsLoaded(List<URI> mostUsedContacts) {
                Logger.debug(TAG, "BatchInvites | onContactsLoaded | numbers size = " + (mostUsedContacts == null ? 0 : mostUsedContacts.size()) + " | mBatchInvitesMaxBatchSize = " + maxBatchSize + " | mBatchInvitesMinBatchSize = " + minBatchSize);
                // get all allowed prefixes
                List<String> sendSmsAllowedPrefixes = ConfigurationCache2.getInstance().getSendSmsAllowedPrefixes();
                List<URI> numbersForInvite = new ArrayList<URI>();
                // first pick numbers in state 0, then numbers in state 1
                for (int phase = 0; phase < 2; phase++) {
                    // true selects state 0 in the first pass and false selects state 1 in the
                    // second.
                    boolean contactedOnly = phase == 0;
                    // Check recent contacts
                    if ((maxBatchSize == -1 || numbersForInvite.size() < maxBatchSize) && mostUsedContacts != null) {
                        for (URI recentContact : mostUsedContacts) {
                            String recentContactMsisdn = recentContact.getUsername();
                            // The prefix is worked out again for each contact from the current
                            // configuration. An empty result means the same-prefix test never
                            // passes.
                            String ownPrefix = getOwnPrefix();
                            boolean samePrefixAsUser = !TextUtils.isEmpty(ownPrefix) && recentContactMsisdn.startsWith(ownPrefix);
                            // check whether the contact is valid for the application Tell a Friend SMS
                            if (TellAFriendApiProvider.getInstance().canBeInvitedThroughBatchInvites(recentContactMsisdn) &&
                                    (contactedOnly && getState(recentContactMsisdn) == 0
                                            || !contactedOnly && getState(recentContactMsisdn) == 1)
                                    && !numbersForInvite.contains(COMLibApp.comLibInstance().uri().builder(recentContactMsisdn).build())
                                    && ContactUtils.getCachedContact(recentContactMsisdn) != null
                                    && (samePrefixAsUser || matchesAllowedPrefix(recentContactMsisdn,
                                    sendSmsAllowedPrefixes))) {
                                numbersForInvite.add(COMLibApp.comLibInstance().uri().
                                        builder(recentContactMsisdn).build());
                                // If we have enough contacts to invite, do not get more
                                if (maxBatchSize != -1 && numbersForInvite.size() == maxBatchSize) {
                                    // Stops scanning history once the batch is full. The
                                    // full-contacts check below and the second pass then find the
                                    // batch full and add nothing.
                                    break;
                                }
                            }
                        }
                    }
                    // Check all contacts
                    if (maxBatchSize == -1 || numbersForInvite.size() < maxBatchSize) {
                        for (Contact contact : ContactManager.getInstanceInternal().getCachedContacts()) {
                            // Take at most one number per contact
                            for (PhoneNumber contactNumber : contact.getNumbers()) {
                                String ownPrefix = getOwnPrefix();
                                boolean samePrefixAsUser = !TextUtils.isEmpty(ownPrefix) && contactNumber.getNormalizedValue().startsWith(ownPrefix);
                                // check whether the contact is valid for the application Tell a Friend SMS
                                if (TellAFriendApiProvider.getInstance().canBeInvitedThroughBatchInvites(contactNumber.getNormalizedValue()) &&
                                        (contactedOnly && getState(contactNumber.getNormalizedValue()) == 0
                                                || !contactedOnly && getState(contactNumber.getNormalizedValue()) == 1)
                                        && !numbersForInvite.contains(contactNumber.toUri())
                                        && ContactUtils.getCachedContact(contactNumber.getNormalizedValue()) != null
                                        && (samePrefixAsUser || matchesAllowedPrefix(contactNumber.getNormalizedValue(), sendSmsAllowedPrefixes))) {
                                    // Only the first qualifying number of a contact is taken. The
                                    // break moves on to the next contact.
                                    numbersForInvite.add(contactNumber.toUri());
                                    break;
                                }
                            }
                            // If we have enough contacts to invite, do not get more
                            if (maxBatchSize != -1 && numbersForInvite.size() == maxBatchSize) {
                                break;
                            }
                        }
                    }

                }
                // If the number of available contacts is lower than the minimum, offer none
                if (numbersForInvite.size() < minBatchSize) {
                    Logger.debug(TAG, "BatchInvites | onContactsLoaded | not sufficient numbers | size = " + numbersForInvite.size());
                    // A short batch is offered as nothing rather than as a partial batch.
                    numbersForInvite.clear();
                }
                nCallback.onNumbersAvailable(numbersForInvite);
            }
        }, filter);
    }

    /**
     * Sends the invite SMS to the given numbers. Each number is first moved to state 2 and marked
     * invited with tell-a-friend. Analytics are sent only when the toast is shown, so silent
     * resends are not counted. The SMS result moves each peer to state 3 on success or 4 on
     * failure, and any failure sets a one-hour retry alarm. When inviteSmsTemplate is null, the
     * numbers stay in state 2 and no SMS goes out.
     */
    public void sendInvites(Set<URI> inviteNumbers, boolean showToastMsg, boolean autoRetry) {
        // Suppress the Toast for Silent Sending
        if (showToastMsg) {
            Toast.makeText(AppContextHolder.getContext(), R.string.batch_invite_contact_toast, Toast.LENGTH_SHORT).show();
        }

        Logger.debug(TAG, "Numbers selected for invite: ");
        for (URI number : inviteNumbers) {
            Logger.debug(TAG, number.getUsername());
            // Setting state 2 before the analytics call keeps these numbers out of
            // countAvailableContacts, and sendTellAFriendSMAPIEvent adds them back through its
            // sent count.
            updateState(number.getUsername(), 2, new Date());
            TellAFriendApiProvider.getInstance().markAsInvited(number.getUsername());
        }

        if (showToastMsg) {
            if (lastContactsRequested == -1) {
                // -1 counter means called from the Settings Menu
                sendTellAFriendSMAPIEvent(0, inviteNumbers.size(), "settings-menu", "accept", autoRetry);
            } else {
                sendTellAFriendSMAPIEvent(lastContactsRequested, inviteNumbers.size(), "notification", "accept", autoRetry);
            }
        }

        if (inviteSmsTemplate != null) {
            String text = inviteSmsTemplate.replace("[1]", ConfigurationCache2.getInstance().getTellAFriendConfig().getInviteLink());
            COMLibApp.comLibInstance().apis().mnoMessage().sendMessagePeers(new MNOMessageAPI.MNOMessageCallback() {

                @Override
                public void onMessageProcessed(HashMap<URI, Boolean> result) {

                    boolean hasFailedPeers = false;
                    // A null or empty result changes no states and schedules no retry.
                    if (result != null && result.size() > 0) {
                        for (Map.Entry<URI, Boolean> pItem : result.entrySet()) {
                            if (pItem.getValue()) {
                                // Change state to invited
                                updateState(pItem.getKey().getUsername(), 3, new Date());
                                TellAFriendApiProvider.getInstance().markAsInvited(pItem.getKey().getUsername());
                            } else {
                                // Set state to failed in the result of not send
                                updateState(pItem.getKey().getUsername(), 4, new Date());
                                hasFailedPeers = true;
                            }
                        }
                    }
                    // Schedule a retry for the failed invites
                    if (hasFailedPeers) {
                        // State 1 marks a failed send. scheduleNextInvite allows at most three
                        // such one-hour retries until connectivity comes back.
                        scheduleNextInvite(false, 1);
                    }
                }
            }, new ArrayList<URI>(inviteNumbers), text);
        }
    }

    /**
     * Resends every entry the database reports as failed, silently, with no toast and no
     * analytics. The HashSet drops duplicate numbers, and an empty or null result sends nothing.
     */
    void sendPendingInvites() {
        List<MsisdnState> failedMsisdns = BatchInvitesDatabaseAdapter.getInstance().readAllFailed();
        if (failedMsisdns != null && failedMsisdns.size() > 0) {
            Set<URI> failedMsisdnUriList = new HashSet<URI>();
            for (MsisdnState entry : failedMsisdns) {
                failedMsisdnUriList.add(COMLibApp.comLibInstance().uri()
                        .builder(entry.getMsisdn()).build());
            }
            if (failedMsisdnUriList.size() > 0) {
                sendInvites(failedMsisdnUriList, false, false);
            }
        }
    }

    /**
     * Sets the next-invite wake-up alarm with request code 2, which replaces any pending one. A
     * success gives 30 seconds. A failure with state 0 gives one hour without counting. Any other
     * failure gives one hour while fewer than 3 such retries have been made, and after that
     * nothing is scheduled. For example, a fourth failure in a row finds nextInviteAttempts at 3
     * and returns without an alarm.
     */
    private void scheduleNextInvite(boolean lastInviteSucceeded, int lastInviteState) {
        long futureInMillis;
        if (lastInviteSucceeded) {
            futureInMillis = System.currentTimeMillis()
                    + TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);
        } else {
            if (lastInviteState == 0) {
                futureInMillis = System.currentTimeMillis()
                        + TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);
            } else {
                // only if it does not exceed three attempts, try to send the invite after one hour
                if (nextInviteAttempts < 3) {
                    futureInMillis = System.currentTimeMillis()
                            + TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);
                    nextInviteAttempts++;
                } else {
                    return;
                }
            }
        }
        Context appContext = AppContextHolder.getContext();
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(
                Context.ALARM_SERVICE);

        Intent alarmIntent = new Intent(appContext, BatchInvitesBroadcastReceiver.class);
        alarmIntent.putExtra("com.ixvoza.messaging.intent.extra.BATCH_INVITES_NEXT_INVITE", true);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                appContext,
                2,
                alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar triggerCalendar = Calendar.getInstance();
        triggerCalendar.setTimeInMillis(futureInMillis);
        Logger.debug(TAG, "Schedule next invite to " + triggerCalendar.getTime());
        try {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerCalendar.getTimeInMillis(),
                    pendingIntent);
        } catch (SecurityException securityException) {
            // Could not set the alarm due to missing permission.
            Logger.warn(TAG, "SecurityException - unable to set alarm " + securityException.getMessage());
        }
    }

    /**
     * Writes a state for a number, normalised to international format so that reads and writes of
     * one number use the same key. A missing entry, or one that cannot be read, is replaced by a
     * new entry passed to the same update call.
     */
    public void updateState(String msisdn, int state, Date timestamp) {
        msisdn = COMLibApp.phoneUtils().toInternationalFormat(msisdn);
        MsisdnState entry = readEntry(msisdn);
        if (entry == null) {
            entry = new MsisdnState(msisdn, state, timestamp);
        } else {
            entry.setState(state);
            entry.setTimestamp(timestamp);
        }
        updateEntry(entry);
        Logger.debug(TAG, "User changed state - msisdn: " + msisdn + " state: " + state);
    }

    /**
     * Returns the stored state of the normalised number. A missing entry or a failed read gives 0,
     * so unknown numbers count as never shown.
     */
    public int getState(String msisdn) {
        msisdn = COMLibApp.phoneUtils().toInternationalFormat(msisdn);
        MsisdnState entry = readEntry(msisdn);
        if (entry == null) {
            return 0;
        }
        Logger.debug(TAG, "Get state - msisdn: " + msisdn + " state: " + entry.getState());

        return entry.getState();
    }

    /**
     * One-way copy from tell-a-friend into this store. Each record marked invited becomes state 3
     * with its own timestamp, and other records are left alone. A database IllegalStateException
     * stops the loop with the updates made so far kept.
     */
    public void synchronizeBatchInvitesEntriesStateWithTellAFriend() {
        try {
            for (ContactInvite invite : (List<ContactInvite>) (List) TellAFriendAdapter.getInstance().readAll()) {
                if (invite.isInvited()) {
                    updateState(invite.getMsisdn(), 3, invite.getTimestamp());
                }
            }
        } catch (IllegalStateException ex) {
            Logger.warn(TAG, "Unable to sync TellAFriend status with BatchInvites");
        }
    }

    /**
     * Returns null when the database throws IllegalStateException, which callers handle the same
     * way as a missing entry.
     */
    private MsisdnState readEntry(String msisdn) {
        try {
            return (MsisdnState) BatchInvitesDatabaseAdapter.getInstance().read(msisdn);
        } catch (IllegalStateException e) {
            Logger.warn(TAG, "Unable to read from database. msisdn=" + msisdn);
            return null;
        }
    }

    /**
     * Reports false instead of throwing when the database rejects the write.
     */
    private boolean updateEntry(MsisdnState entry) {
        try {
            BatchInvitesDatabaseAdapter.getInstance().update(entry);
            return true;
        } catch (IllegalStateException e) {
            Logger.warn(TAG, "Unable to update database with entry. msisdn=" + entry.getMsisdn());
            return false;
        }
    }

    /**
     * Sends the tell-a-friend prompt analytics. Eligible is the current available count plus the
     * sent count, because the numbers just sent were already moved to state 2 and no longer count
     * as available. For example, 10 available before sending 4 gives 6 + 4 = 10. All counts are
     * sent as strings.
     */
    public void sendTellAFriendSMAPIEvent(int requested, int sent, String context, String action, boolean autoAccepted) {
        int totalContacts = ContactManager.getInstanceInternal().getCachedContacts().size();
        int eligibleContacts = countAvailableContacts() + sent;
        Logger.warn(TAG, "sendTellAFriendSMAPIEvent contactsTotal=" + totalContacts + " contactsEligible=" + eligibleContacts + " contactsRequested=" + requested + " contactsSent=" + sent);
        UxReportEvents.sendTellAFriendPromptEvent("" + totalContacts, "" + eligibleContacts, "" + requested, "" + sent, context, action, autoAccepted);

    }

    /**
     * -1 marks a request from the settings menu, and sendInvites reports that case with 0
     * requested and the "settings-menu" context.
     */
    public void setLastBatchInviteContactsRequested(int contacts) {
        lastContactsRequested = contacts;
    }

    /**
     * Lists every recognized tell-a-friend number that starts with the own legacy prefix or an
     * allowed SMS prefix. Unlike the batch picker, it checks neither state nor contact cache. A
     * database IllegalStateException returns the numbers gathered up to that point.
     */
    public List<String> getAllInviteableNumbers() {
        List<String> inviteableNumbers = new ArrayList<String>();
        try {
            List<String> sendSmsAllowedPrefixes = ConfigurationCache2.getInstance().getSendSmsAllowedPrefixes();
            for (ContactInvite invite : TellAFriendAdapter.getInstance().readAllRecognized()) {
                String msisdn = invite.getMsisdn();
                String ownPrefix = getOwnPrefix();
                if (!TextUtils.isEmpty(ownPrefix) && msisdn.startsWith(ownPrefix)) {
                    // same prefix as the user's own number, so it can be added
                } else if (matchesAllowedPrefix(msisdn, sendSmsAllowedPrefixes)) {
                    // the prefixes matches, so it's fine to continue
                } else {
                    continue;
                }
                inviteableNumbers.add(msisdn);
            }
        } catch (IllegalStateException ex) {
            Logger.warn(TAG, "Unable to sync TellAFriend status with BatchInvites");
        }
        return inviteableNumbers;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns the first configured legacy prefix that the user's own number starts with, not the
     * number itself. The own number is the configured MSISDN rebuilt as a URI username. It returns
     * "" when the MSISDN is missing, cannot be parsed into a URI, or matches no legacy prefix, and
     * a null prefix list is treated as empty.
     */
    private String getOwnPrefix() {
        List<String> legacyPrefixes = ConfigurationCache2.getInstance().getCallPlusLegacyPrefix();
        if (legacyPrefixes == null) {
            legacyPrefixes = new ArrayList<String>();
        }
        String ownPrefix = "";
        String msisdn = ConfigurationCache2.getInstance().getMSISDN();
        if (!TextUtils.isEmpty(msisdn)) {
            try {
                ownPrefix = COMLibApp.comLibInstance().uri().builder(msisdn).build().getUsername();
            } catch (IllegalArgumentException ex) {
                // keep the empty prefix
            }
        }
        for (String legacyPrefix : legacyPrefixes) {
            if (ownPrefix.startsWith(legacyPrefix)) {
                return legacyPrefix;
            }
        }
        return "";
    }

    /**
     * Plain startsWith test against each allowed prefix. A null list matches nothing.
     */
    private boolean matchesAllowedPrefix(String msisdn, List<String> sendSmsAllowedPrefixes) {
        if (sendSmsAllowedPrefixes != null) {
            for (String prefix : sendSmsAllowedPrefixes) {
                if (msisdn.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds and shows the invite dialog. If the manager is not initialized, the local client
     * settings are loaded first. After the contact cache is ready and a batch is picked, the
     * message is built in one of three ways: one bold name, a list of up to popupNamesMaximum
     * names, or a shortened list with a clickable "more" link. The dialog is shown only if its
     * image decodes. Showing it moves every offered number to state 1, so later batches take
     * never-shown numbers first.
     */
    public static void showBatchInvitesDialog(final Context context) {
        Logger.debug(TAG, "BatchInvites | showBatchInviteDialog");
        if (!BatchInvitesManager.getInstance().isInitialized()) {
            Logger.debug(TAG, "Batch invites is not initialized");
            // Ensures that the local client configuration file is loaded.
            ClientSettingsManager.getInstance(context).loadLocalSettings();
        }
        Logger.debug(TAG, "BatchInvites | subscribeCacheLoaded");
        ContactManager.getInstanceInternal().subscribeCacheLoaded(new IContactCacheLoadedCallback() {
            @Override
            public void onCacheLoaded() {
                Logger.debug(TAG, "BatchInvites | onCacheLoaded | getNumbersAvailableForInvite");
                BatchInvitesManager.getInstance().getNumbersAvailableForInvite(new BatchInvitesCallbacks.NumbersAvailableCallback() {
                    @Override
                    public void onNumbersAvailable(final List<URI> numbers) {
                        Logger.debug(TAG, "BatchInvites | getNumbersAvailableForInvite | numbers size = " + (numbers == null ? 0 : numbers.size()));
                        // An empty batch, such as one below minBatchSize, shows nothing.
                        if (numbers != null && !numbers.isEmpty()) {
                            SpannableStringBuilder message;
                            if (numbers.size() == 1) {
                                SpannableString spannableString = new SpannableString(ContactUtils.getContactName(numbers.get(0)));
                                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                message = new SpannableStringBuilder(BatchInvitesManager.getInstance().dialogTemplate);
                                // The template must contain "[1]". The bold name replaces that
                                // placeholder.
                                int indexOf = message.toString().indexOf("[1]");
                                message.replace(indexOf, indexOf + "[1]".length(), spannableString);
                            } else if (numbers.size() <= BatchInvitesManager.getInstance().popupNamesMaximum) {
                                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                                // Because the batch size is at most popupNamesMaximum here, the
                                // loop covers every name but the last. For example, three names
                                // give "A, B", and then " and C" is appended.
                                for (int i = 0; i < BatchInvitesManager.getInstance().popupNamesMaximum - 1 && i < numbers.size() - 1; i++) {
                                    if (i > 0) {
                                        spannableStringBuilder.append(", ");
                                    }
                                    String contactName = ContactUtils.getContactName(numbers.get(i));
                                    spannableStringBuilder.append(new SpannableStringBuilder(contactName));
                                    spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), spannableStringBuilder.length() - contactName.length(), spannableStringBuilder.length(),
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                                SpannableString lastFriend = new SpannableString(ContactUtils.getContactName(numbers.get(numbers.size() - 1)));
                                lastFriend.setSpan(new StyleSpan(Typeface.BOLD), 0, lastFriend.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spannableStringBuilder.append(" ").append(context.getString(R.string.chat_typing_and)).append(" ").append(lastFriend);

                                message = new SpannableStringBuilder(BatchInvitesManager.getInstance().dialogTemplate);
                                int indexOf = message.toString().indexOf("[1]");
                                message.replace(indexOf, indexOf + "[1]".length(), spannableStringBuilder);
                            } else {

                                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                                // Writes the first popupNamesMaximum - 1 names, then the last name
                                // of the batch, then a count of the rest. For example, a maximum
                                // of 3 and 5 numbers give "A, B, E" plus a plural text with 2.
                                // With 4 numbers the count is 1 and the singular text is used.
                                for (int i = 0; i < BatchInvitesManager.getInstance().popupNamesMaximum - 1; i++) {
                                    SpannableString spannableString = new SpannableString(ContactUtils.getContactName(numbers.get(i)));
                                    spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    spannableStringBuilder.append(spannableString).append(", ");
                                }
                                SpannableString lastFriend = new SpannableString(ContactUtils.getContactName(numbers.get(numbers.size() - 1)));
                                lastFriend.setSpan(new StyleSpan(Typeface.BOLD), 0, lastFriend.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                String moreText = numbers.size() - BatchInvitesManager.getInstance().popupNamesMaximum > 1 ?
                                        context.getString(R.string.batch_invite_dialog_message_more_friends_plural).replace("[1]", (numbers.size() - BatchInvitesManager.getInstance().popupNamesMaximum) + "")
                                        : context.getString(R.string.batch_invite_dialog_message_more_friends_singular).replace("[1]", (numbers.size() - BatchInvitesManager.getInstance().popupNamesMaximum) + "");
                                spannableStringBuilder.append(lastFriend).append(" ").append(moreText);
                                message = new SpannableStringBuilder(BatchInvitesManager.getInstance().dialogTemplate);
                                int indexOf = message.toString().indexOf("[1]");
                                // The click and colour spans are set on the "[1]" placeholder
                                // range before the names replace it.
                                message.setSpan(new ClickableSpan() {

                                    @Override
                                    public void onClick(View widget) {
                                        if (context != null) {
                                            final Intent intent = IntentUtils.pickNumbersForBatchInvite(context, numbers, context.getString(R.string.batch_invite_contact_picker_title),
                                                    context.getString(R.string.batch_invite_contact_picker_action), -1,
                                                    9);
                                            // NEW_TASK is needed because the context passed in may
                                            // not be an Activity.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(intent);
                                        }

                                        DialogManager.dismissDialog("Bath invite dialog");
                                    }
                                }, indexOf, indexOf + "[1]".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                message.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.vf_dark_black)), indexOf, indexOf + "[1]".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                message.replace(indexOf, indexOf + "[1]".length(), spannableStringBuilder);
                                int iUnderline = message.toString().indexOf("<u>");
                                int fUnderline = message.toString().indexOf("</u>");
                                // Underlines the text between the markers. Deleting "<u>" first
                                // shifts the closing marker 3 places left, so the second delete
                                // removes the 4 characters "</u>" from fUnderline - 3 to
                                // fUnderline + 1.
                                message.setSpan(new UnderlineSpan(), iUnderline, fUnderline, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                message.delete(iUnderline, iUnderline + 3);
                                message.delete(fUnderline - 3, fUnderline + 1);
                            }

                            Bitmap dialogImage = null;
                            // OutOfMemoryError is caught as well as Exception. Either leaves the
                            // image null, and then the dialog is skipped.
                            try {
                                dialogImage = BitmapFactory.decodeResource(context.getResources(),
                                        R.drawable.vf_friends_pics_all_sizes);
                            } catch (Exception e) {
                                Logger.error(TAG, "Exception - decodeResource vf_friends_pics_all_sizes");
                            } catch (OutOfMemoryError oome) {
                                Logger.error(TAG, "OutOfMemoryError - decodeResource vf_friends_pics_all_sizes");
                            }

                            if (dialogImage != null) {
                                // Dismiss the other invite dialogs first
                                DialogManager.dismissDialog("New Message+ contacts dialog");
                                DialogManager.dismissDialog("Beta invite dialog");

                                DialogManager.createDialog(new DialogConfig.Builder(
                                        9,
                                        2)
                                        .dialogId("Bath invite dialog")
                                        .persistent(false)
                                        .title(context.getString(R.string.batch_invite_dialog_title))
                                        .message(message)
                                        .image(dialogImage)
                                        .setCancelAction(new SelectionListener() {
                                            @Override
                                            public void onSelection(DialogFragment dialogFragment) {
                                                // Cancelling counts as a dismissal toward
                                                // dismissMaximum and reports the whole batch as
                                                // requested with none sent.
                                                BatchInvitesManager.getInstance().incrementDismissCount();
                                                BatchInvitesManager.getInstance().sendTellAFriendSMAPIEvent(
                                                        numbers.size(), 0
                                                        , "notification", "dismiss", false);
                                            }
                                        })
                                        .setCloseAction(new SelectionListener() {
                                            @Override
                                            public void onSelection(DialogFragment dialogFragment) {
                                                BatchInvitesManager.getInstance().incrementDismissCount();
                                                BatchInvitesManager.getInstance().sendTellAFriendSMAPIEvent(
                                                        numbers.size(), 0
                                                        , "notification", "dismiss", false);
                                                dialogFragment.dismiss();
                                            }
                                        })
                                        .addButton(
                                                context.getString(R.string.batch_invite_dialog_button).toUpperCase(),
                                                0,
                                                new SelectionListener() {
                                                    @Override
                                                    public void onSelection(DialogFragment dialogFragment) {
                                                        // Accepting sends the invites with toast and
                                                        // analytics. The list is copied into a set, which
                                                        // drops duplicate URIs.
                                                        BatchInvitesManager.getInstance().sendInvites(
                                                                new HashSet<URI>(numbers), true, false);
                                                        dialogFragment.dismiss();
                                                    }
                                                }
                                        ).build());
                                for (URI number : numbers) {
                                    // Set state to displayed
                                    BatchInvitesManager.getInstance().updateState(number.getUsername(),
                                            1, new Date());
                                    Logger.debug(TAG, "Number shown for invite = " + number);
                                }
                                // Remembered so that the accept path in sendInvites reports how
                                // many numbers were offered.
                                BatchInvitesManager.getInstance().setLastBatchInviteContactsRequested(numbers.size());
                            } else {
                                Logger.debug(TAG, "BatchInvites | getNumbersAvailableForInvite | dialogImage == null");
                            }
                        }
                    }

                });
            }
        });
    }

    /**
     * Plain-text version of the dialog names, built from contactNamesTemplate with the same three
     * cases: one name, up to popupNamesMaximum names joined with ", " and a localized "and", or
     * the shortened list with a "more friends" count.
     */
    String buildInviteMessage(Context context, List<URI> numbers) {
        String finalInviteMessage = contactNamesTemplate;
        if (numbers.size() == 1) {
            String contactName = ContactUtils.getContactName(numbers.get(0));
            finalInviteMessage = finalInviteMessage.replace("[1]", contactName);
        } else if (numbers.size() <= BatchInvitesManager.getInstance().popupNamesMaximum) {
            StringBuilder message = new StringBuilder();
            for (int i = 0; i < BatchInvitesManager.getInstance().popupNamesMaximum - 1 && i < numbers.size() - 1; i++) {
                if (i > 0) {
                    message.append(", ");
                }
                message.append(ContactUtils.getContactName(numbers.get(i)));
            }
            String lastFriend = ContactUtils.getContactName(numbers.get(numbers.size() - 1));
            message.append(" ").append(context.getString(R.string.chat_typing_and)).append(" ").append(lastFriend);
            finalInviteMessage = finalInviteMessage.replace("[1]", message);
        } else {
            StringBuilder message = new StringBuilder();
            for (int i = 0; i < BatchInvitesManager.getInstance().popupNamesMaximum - 1; i++) {
                String contactName = ContactUtils.getContactName(numbers.get(i));
                message.append(contactName).append(", ");
            }
            String lastFriend = ContactUtils.getContactName(numbers.get(numbers.size() - 1));
            String moreText = numbers.size() - BatchInvitesManager.getInstance().popupNamesMaximum > 1 ?
                    context.getString(R.string.batch_invite_dialog_message_more_friends_plural).replace("[1]", (numbers.size() - BatchInvitesManager.getInstance().popupNamesMaximum) + "")
                    : context.getString(R.string.batch_invite_dialog_message_more_friends_singular).replace("[1]", (numbers.size() - BatchInvitesManager.getInstance().popupNamesMaximum) + "");
            message.append(lastFriend).append(" ").append(moreText);
            // Only the many-names case removes the "<u>" and "</u>" markers, since it has no span
            // to apply them to.
            finalInviteMessage = finalInviteMessage.replace("[1]", message).replace("<u>", "").replace("</u>", "");
        }

        return finalInviteMessage;
    }
}
