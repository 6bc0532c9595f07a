package com.calmetra.wmc.settings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.api.ConfigAPI;
import com.dortatra.wcl.api.SIMManagerDefinitions;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.config.ConfigurationCache2;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.StorageUtils;
import com.calmetra.wmc.tellafriend.BatchInvitesManager;
import com.calmetra.wmc.betarecruitment.BetaRecruitmentManager;
import com.calmetra.wmc.namek.NamekContactsManager;
import com.calmetra.wmc.clientsettings.ClientSettingsApi;
import com.calmetra.wmc.clientsettings.ChatbotsSettingsManager;
import com.calmetra.wmc.clientsettings.DefaultPhoneAppManager;
import com.calmetra.wmc.clientsettings.FeaturesManager;
import com.calmetra.wmc.clientsettings.GooglePlayPromptManager;
import com.calmetra.wmc.clientsettings.RcsWhitelistManager;
import com.calmetra.wmc.webphaseout.WebPhaseOutManager;
import com.calmetra.wmc.storage.cache.CompatAsyncTask;
import com.calmetra.wmc.emoticons.stickerparser.DownloadException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Manages the client settings xml, loading it and notifying the settings managers and listeners.
 */
public class ClientSettingsManager implements ConfigAPI.ConfigChangedEventCallback {

    private final static String TAG = "ClientSettingsManager";
    public static String settingsUrl = "";
    private static String lastUsername = "";
    /**
     * Days between remote checks. With the default of 1, needsToUpdateXML uses a 24-hour threshold
     * and the alarm offset is 86,400,000 ms.
     */
    private static int checkIntervalDays = 1;
    /**
     * Holds one of the STATUS_ values below. A download run counts as successful only if this is
     * still STATUS_UPDATING when the run ends.
     */
    private static int updateStatus = 0;

    private static final int STATUS_NONE = 0;
    private static final int STATUS_UPDATING = 1;
    private static final int STATUS_FAILED = 2;
    private static final int STATUS_SUCCESS = 3;
    /**
     * Set when the downloaded content could not be written to a local file, as distinct from a
     * failed download.
     */
    private static final int STATUS_FAILED_USER_STORE = 4;

    // singleton instance
    private static volatile ClientSettingsManager instance = null;

    // current configuration
    private Configuration configuration;

    // listeners to the xml loaded locally
    private List<SettingsLoadedListener> localSettingsListeners = new ArrayList<>();

    /**
     * Get the client settings manager instance.
     *
     * @param context Application context in which the any operation of this manager is being executed.
     */
    public static ClientSettingsManager getInstance(Context context) {
        // Double-checked locking on the volatile field. Only the first caller's context is used to
        // register the connectivity receiver; contexts passed later are ignored.
        if (instance == null) {
            synchronized (ClientSettingsManager.class) {
                if (instance == null) {
                    instance = new ClientSettingsManager(context);
                }
            }
        }

        return instance;
    }

    // private constructor
    private ClientSettingsManager(Context context) {
        // Subscribes to configuration changes and registers a connectivity receiver. Both
        // registrations last as long as this single instance.
        Logger.debug(TAG, "Initialized client settings manager");

        // subscribe configuration changed event
        COMLibApp.comLibInstance().apis().config().subscribeConfigChangedEvent(this);

        // register connectivity receiver
        BroadcastReceiver nwReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Every connectivity broadcast re-checks staleness. When no update is due,
                // needsToUpdateXML also schedules the next alarm.
                if (needsToUpdateXML()) {
                    loadSettingsXMLFromServer();
                }
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the application context, so the receiver does not depend on the lifetime
        // of the context passed in.
        context.getApplicationContext().registerReceiver(nwReceiver, filter);

        // define default check interval days
        checkIntervalDays = 1;

        // init urls from configuration cache
        initUrls(ConfigurationCache2.getInstance().getClientSettingsUrl());
    }

    /**
     * Event triggered when the configuration changes.
     *
     * @param configuration the new configuration.
     * @param isLocal       Flag indicating if configuration was updated by client.
     */
    @Override
    public void onConfigChangedEvent(Configuration configuration, boolean isLocal) {
        Logger.debug(TAG, "Configuration changed - is local: " + isLocal);
        // Stored before posting, so the runnable reads the newest configuration even if several
        // events arrive before it runs.
        this.configuration = configuration;

        // Work runs on the main thread. A missing url key raises ConfigNotFound, which is only
        // logged and leaves the current url and settings untouched.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean loadedFromRemote = false;
                try {
                    // get client settings url from configuration
                    String url = ClientSettingsManager.this.configuration.getString("/application/serviceproviderext/clientsettingsurl");

                    // verify if client settings url has been modified
                    Logger.debug(TAG, "new client settings url: " + url + ", previous url: " + settingsUrl);
                    // Case is ignored here, so a url that differs only in case is not treated as
                    // new.
                    if (!settingsUrl.equalsIgnoreCase(url)) {
                        // a new client settings url received, update it (even if the values are empty)
                        initUrls(url);

                        // attempt to download it if the xml needs to be updated
                        if (needsToUpdateXML()) {
                            loadSettingsXMLFromServer();
                            // The asynchronous load path does its own local reload, so the
                            // username check below is skipped.
                            loadedFromRemote = true;
                        }
                    }

                    // lastUsername is updated only by LocalSettingsTask, so a username change
                    // forces a local reload even when the url is unchanged.
                    if (!loadedFromRemote && !lastUsername.equals(AppUtils.getMyPhoneNumber().getUsername())) {
                        // username changed but client settings has not changed, update settings xml loaded locally
                        new LocalSettingsTask().execute();
                    }
                } catch (Configuration.ConfigNotFound e) {
                    Logger.warn(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * Get the settings xml url.
     */
    public String getSettingsXmlUrl() {
        return settingsUrl;
    }

    /**
     * Initialize Client Settings urls
     */
    private void initUrls(String url) {
        // Only stores the url. url must not be null, because equals is called on it.
        Logger.debug(TAG, "initUrls | url = " + url);

        if (!url.equals(settingsUrl)) {
            Logger.debug(TAG, "initUrls | the url is new");
            settingsUrl = url;
        }
    }

    /**
     * Load settings xml file from the configured urls.
     */
    public void loadSettingsXMLFromServer() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Connectivity is checked when the runnable runs, not when
                // loadSettingsXMLFromServer is called. When offline, the stored xml is loaded
                // instead and the status resets to STATUS_NONE unless a download is running.
                if (PlatformService.getInstance().network().isIPNetworkConnected()) {
                    new RemoteSettingsDownloadTask().execute();
                } else {
                    Logger.debug(TAG, "Unable to retrieve settings xml information | Reason: not connected to the internet");
                    new LocalSettingsTask().execute();
                    if (updateStatus != STATUS_UPDATING) {
                        updateStatus = STATUS_NONE;
                    }
                }
            }
        });
    }

    /**
     * Load the local client settings
     */
    public void loadLocalSettings() {
        // Runs on the calling thread, which is a background task thread in both task classes.
        // Every manager reloads first, so listeners and the ComLib only see updated managers.
        Logger.debug(TAG, "loadLocalSettings loading settings");

        // load all application settings managers
        BatchInvitesManager.getInstance().updateBatchInvites();
        BetaRecruitmentManager.getInstance().updateBetaRecruitmentManager();
        NamekContactsManager.getInstance().updateNamekContactsManager();
        ClientSettingsApi.getInstance().updateClientSettings();
        FeaturesManager.getInstance().updateFeatures();
        DefaultPhoneAppManager.getInstance().updateDefaultPhoneApp();
        GooglePlayPromptManager.getInstance().updateBlacklist();
        RcsWhitelistManager.getInstance().updateWhitelist();
        WebPhaseOutManager.getInstance().updateWebPhaseOutManager();
        ChatbotsSettingsManager.getInstance().updateSettings();

        // notify settings loaded listeners
        notifyLocalSettingsLoaded();

        // notify comlib about clientsettings xml updated
        notifyComLib();
    }

    /**
     * Check if any manager from client settings has a version newer than current xml version
     *
     * @param xmlPath The path of xml file.
     * @return boolean <code>true</code> if any manager has a newer version.
     * <code>false</code> otherwise.
     */
    private boolean isAnyNewerXmlVersion(String xmlPath) {
        // Short-circuits at the first manager that reports a newer version. ClientSettingsApi is
        // reloaded in loadLocalSettings but is not consulted here.
        return BatchInvitesManager.getInstance().isNewerXMLVersion(xmlPath)
                || BetaRecruitmentManager.getInstance().isNewerXMLVersion(xmlPath)
                || NamekContactsManager.getInstance().isNewerXMLVersion(xmlPath)
                || FeaturesManager.getInstance().isNewerXMLVersion(xmlPath)
                || DefaultPhoneAppManager.getInstance().isNewerXMLVersion(xmlPath)
                || GooglePlayPromptManager.getInstance().isNewerXMLVersion(xmlPath)
                || RcsWhitelistManager.getInstance().isNewerXMLVersion(xmlPath)
                || WebPhaseOutManager.getInstance().isNewerXMLVersion(xmlPath)
                || ChatbotsSettingsManager.getInstance().isNewerXMLVersion(xmlPath);
    }

    /**
     * Schedule next client settings xml check
     *
     * @param timeToCheck Timestamp with next check time
     */
    private void scheduleNextCheck(long timeToCheck) {
        Logger.debug(TAG, "Scheduled next settings xml check: " + new Date(timeToCheck).toString());
        Intent i = new Intent(WmcApplication.getContext(), ClientSettingsBroadcastReceiver.class);
        i.putExtra("com.ixvoza.messaging.intent.extra.CLIENT_SETTINGS_REFRESH_XML", true);
        // Request code 0 with FLAG_UPDATE_CURRENT replaces any previously pending check instead of
        // adding a second one.
        PendingIntent contactsIntent = PendingIntent.getBroadcast(WmcApplication.getContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarms = (AlarmManager) WmcApplication.getContext().getSystemService(Context.ALARM_SERVICE);
        try {
            // RTC does not wake the device, so the check fires at the first wake-up after
            // timeToCheck. If the alarm is refused, only the scheduled check is lost.
            alarms.set(AlarmManager.RTC, timeToCheck, contactsIntent);
        } catch (SecurityException e) {
            Logger.warn(TAG, "SecurityException - unable to set alarm " + e.getMessage());
        }
    }

    /**
     * Notify all local settings loaded listeners
     */
    private void notifyLocalSettingsLoaded() {
        // Holds the same class lock as subscribe and unsubscribe, so no other thread can change
        // the list during iteration.
        synchronized (ClientSettingsManager.class) {
            for (SettingsLoadedListener listener : localSettingsListeners) {
                listener.onLocalSettingsLoaded();
            }
        }
    }

    /**
     * Verifies if the client settings xml needs to be updated.
     */
    public boolean needsToUpdateXML() {
        boolean needsToUpdateXML = false;
        final Context context = WmcApplication.getContext();
        final long promoStartDate = PreferencesHelper.getClientSettingsXMLLastUpdate(context);
        final File clientSettingsXMLFile = StorageUtils.getClientSettingsInternalFile(context, settingsUrl);

        // An update is due if no successful update is recorded or the local file is missing. The
        // value -1 is also written at the start of every download.
        if (promoStartDate == -1 || !clientSettingsXMLFile.exists()) {
            needsToUpdateXML = true;
        } else {
            Calendar previousDate = Calendar.getInstance();
            previousDate.setTimeInMillis(promoStartDate);

            // get the date of the last xml update
            final Date itDate = previousDate.getTime();
            final Date tsDate = new Date(System.currentTimeMillis());

            // get the date difference
            final long diff = Math.abs(tsDate.getTime() - itDate.getTime());
            // Hours are truncated. For example, 23 h 59 min gives diffHours 23, which is below the
            // 24-hour threshold when checkIntervalDays is 1.
            final long diffHours = TimeUnit.MILLISECONDS.toHours(diff);
            final long diffMin = TimeUnit.MILLISECONDS.toMinutes(diff);

            Logger.debug(TAG, "Time since last xml update -> hours: " + diffHours + ", minutes: " + diffMin);

            // check promotions run interval
            long promotionsInterval = PreferencesHelper.getPromotionsRunInterval(context);
            // The promotions interval is in milliseconds, and -1 disables it. With the last update
            // at T and an interval of 3,600,000, an update is due after T plus one hour.
            boolean tagInterval = (promotionsInterval != -1) && ((promoStartDate + promotionsInterval) < System.currentTimeMillis());

            if (diffHours >= (checkIntervalDays * 24) || tagInterval) {
                needsToUpdateXML = true;
            } else {
                // set next alarm
                long intervalValue = 0;
                // The next check is measured from the last update, not from now. The shorter
                // interval wins: a promotions interval of 3,600,000 beats the 86,400,000 default.
                long intervalReference = TimeUnit.MILLISECONDS.convert(checkIntervalDays, TimeUnit.DAYS);
                if (promotionsInterval != -1) {
                    // use the smallest value between the client settings alarm and the promotions alarm
                    intervalValue = Math.min(promotionsInterval, intervalReference);
                } else {
                    // use the interval between checks
                    intervalValue = intervalReference;
                }

                // schedule next check
                scheduleNextCheck(promoStartDate + intervalValue);
            }
        }

        return needsToUpdateXML;
    }

    /**
     * Notifies the ComLib that the client settings xml was updated
     */
    public void notifyComLib() {
        // The event is sent only while the SIM manager is ENABLED. Otherwise the ComLib stays on
        // old settings until a later call.
        SIMManagerDefinitions.State state = COMLibApp.comLibInstance().apis().simManager().getState();

        if (state != SIMManagerDefinitions.State.ENABLED) {
            Logger.debug(TAG, "Cannot notifyComLib - service state = " + state);
        } else {
            Logger.debug(TAG, "notifyComLib");

            String file = null;
            Context context = WmcApplication.getContext();
            final File clientSettingsXMLFile = StorageUtils.getClientSettingsInternalFile(context, settingsUrl);

            // verify if
            // campaigns are enabled
            boolean enabled = PreferencesHelper.isCampaignsEnabled(context);
            // client settings xml file exists
            enabled &= clientSettingsXMLFile.exists();
            // client settings xml is readable
            enabled &= clientSettingsXMLFile.canRead();
            // client settings xml file is not empty
            enabled &= clientSettingsXMLFile.length() > 0;

            if (enabled) {
                // A read failure is logged and leaves file null, so no event is sent.
                try {
                    file = StorageUtils.getStringFromFile(clientSettingsXMLFile.getAbsolutePath());
                } catch (Exception e) {
                    Logger.error(TAG, "Unable to getStringFromFile | filePath = " + clientSettingsXMLFile.getAbsolutePath() + " | error: " + e.getMessage());
                }

                if (!TextUtils.isEmpty(file)) {
                    Logger.debug(TAG, "notifyComLib | AppEventsHandler.invokeEvent");
                    // The whole xml text is sent as the event payload.
                    COMLibImpl.comLibCoreInstance().invokeAppEvent("/wcl/app/mplus/clientSettings/updated", file);
                }
            }
        }
    }

    /**
     * Subscribe a new listener to changes in settings xml local load status
     *
     * @param listener The listener to add
     */
    public void subscribe(SettingsLoadedListener listener) {
        // Duplicates are allowed. A listener added twice is notified twice, and one unsubscribe
        // removes only one entry.
        synchronized (ClientSettingsManager.class) {
            localSettingsListeners.add(listener);
        }
    }

    /**
     * Unsubscribe a listener to changes in settings xml local load status
     *
     * @param listener The listener to remove
     */
    public void unsubscribe(SettingsLoadedListener listener) {
        synchronized (ClientSettingsManager.class) {
            localSettingsListeners.remove(listener);
        }
    }

    // ---------------- INTERFACE ---------------- //
    public interface SettingsLoadedListener {
        void onLocalSettingsLoaded();
    }

    // ---------------- INNER CLASS ---------------- //

    /**
     * Task responsible for downloading the client settings xml from the server
     */
    private class RemoteSettingsDownloadTask extends CompatAsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Logger.debug(TAG, "Downloading settings xml");
            long started = System.currentTimeMillis();

            // An empty url fails the run without clearing the last update time, so
            // needsToUpdateXML keeps its earlier answer.
            if (TextUtils.isEmpty(settingsUrl)) {
                Logger.debug(TAG, "No remote settings xml URL provided");
                updateStatus = STATUS_FAILED;
            } else {
                final Context context = WmcApplication.getContext();

                updateStatus = STATUS_UPDATING;

                // The last update time is cleared before downloading. If the download fails or the
                // process dies, the next check then reports the xml as due.
                PreferencesHelper.setClientSettingsXMLLastUpdate(context, -1);
                try {
                    String tempFilePath = null;

                    // DownloadException and FileNotFoundException leave tempFilePath null and set
                    // a specific failure status. Any other exception goes to the outer catch.
                    try {
                        // store url contents to temp file
                        tempFilePath = StorageUtils.storeClientSettingsXmlFromUrlToInternalTempFile(context, settingsUrl);
                    } catch (DownloadException e) {
                        Logger.debug(TAG, "Exception downloading remote settings xml: " + e.getMessage());
                        updateStatus = STATUS_FAILED;
                    } catch (FileNotFoundException e) {
                        Logger.debug(TAG, "Exception creating remote settings xml local file: " + e.getMessage());
                        updateStatus = STATUS_FAILED_USER_STORE;
                    }

                    // The stored xml is replaced only if at least one manager sees a newer
                    // version. An unchanged xml is not loaded, but the run still counts as a
                    // success.
                    if (tempFilePath != null && isAnyNewerXmlVersion(tempFilePath)) {

                        try {
                            // move the temp file to the final client settings directory
                            StorageUtils.moveClientSettingsTempFileToFinalDirectory(context, settingsUrl);

                            // load all application settings managers
                            loadLocalSettings();

                        } catch (IOException e) {
                            updateStatus = STATUS_FAILED;
                            Logger.warn(TAG, "Exception saving downloaded settings xml: " + e.getMessage());
                        } finally {
                            // Runs whether or not the move succeeded.
                            File file = new File(tempFilePath);
                            if (!file.delete()) {
                                Logger.error(TAG, "Unable to delete temp file");
                            }
                        }
                    }
                } catch (Exception e) {
                    // Keeps a more specific failure status if an inner catch has already set one.
                    if (updateStatus == STATUS_UPDATING) {
                        updateStatus = STATUS_FAILED;
                    }
                    Logger.warn(TAG, "Could not complete DownloadXMLInBackground | Reason: " + e.getMessage());
                }

                // Only a run still at STATUS_UPDATING records its time and schedules the next
                // check. Failed runs leave the last update at -1.
                if (updateStatus == STATUS_UPDATING) {
                    // mark the settings update as success
                    updateStatus = STATUS_SUCCESS;
                    long promoStartDate = System.currentTimeMillis();
                    PreferencesHelper.setClientSettingsXMLLastUpdate(context, promoStartDate);

                    // set next alarm
                    long timeToCheck = promoStartDate + TimeUnit.MILLISECONDS.convert(checkIntervalDays, TimeUnit.DAYS);
                    scheduleNextCheck(timeToCheck);
                }

                Logger.debug(TAG, "Downloading remote settings xml finished in " + (System.currentTimeMillis() - started) + "ms");
            }

            return null;
        }
    }

    /**
     * Task responsible for loading the local client settings
     */
    private class LocalSettingsTask extends CompatAsyncTask<Void, Void, Void> {

        /**
         * The username is recorded after the reload, so onConfigChangedEvent compares against the
         * username of the last local load.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // load all application settings managers
            loadLocalSettings();

            // update last username
            lastUsername = AppUtils.getMyPhoneNumber().getUsername();
            return null;
        }
    }
}
