/*
 * Keeps the video recorder's device whitelist current: a bundled list is loaded first, a stored
 * downloaded copy replaces it when that copy reports a newer version, and fresh copies are
 * downloaded from a configured URL. A lazily built singleton subscribes to configuration changes,
 * and when the whitelist URL changes it posts a download to the main thread, which starts
 * DownloadWhiteListInBackground. The parser-loading thread, the download task and
 * isDeviceSupportedForVideoRecorder all share mVLibParser, while the URL, refresh interval and
 * download state are static. A successful download stores its time in preferences and sets an
 * alarm one refresh interval later, and needsToUpdateRemoteVideoLibWhiteList measures that stored
 * time against the same interval.
 */
package com.calmetra.wmc.chats;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dortatra.wcl.ConfigAPI;
import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStoreInputStream;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ui.ChatListFragment;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.emoticons.stickerparser.DownloadException;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.storage.cache.AsyncTask;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Manages the download process of the videolib whiteList file
 */
public class VideoLibWhiteListManager implements ConfigAPI.ConfigChangedEventCallback {

    /**
     * Holds the current remote whitelist URL, first taken from ConfigurationCache in the
     * constructor and then replaced on configuration changes; the download task also uses this
     * string as the FileStore path for the stored copy.
     */
    public static String VIDEO_LIB_WHITELIST_URL = "";
    private static VideoLibWhiteListManager sInstance = null;
    private static final String TAG = "VideoLibWhiteListManager";

    private Configuration mConfig;
    private VideoLibWhiteListParser mVLibParser;
    private Context mContext;
    /**
     * Refresh interval in days, read from module arguments when the instance is built; a value of
     * zero or less stops scheduleNextAlarm from setting alarms, and with zero
     * needsToUpdateRemoteVideoLibWhiteList returns true whenever a time is stored, since a day
     * count is never below zero.
     */
    private static int sWhitelistRefreshInterval;

    public static enum DOWNLOAD_STATE {
        NOT_INITIALIZED, // The file has not yet been attempted to download
        DOWNLOADING,     // Currently downloading the file from the server
        INCOMPLETE,      // The file did not download completely or other error
        COMPLETE,        // Have received the whiteList file from the server
        SD_CARD_NOT_MOUNTED, // Can't save the file to the SD Card
    }
    /**
     * Shared by every run of the download task; the task relies on DOWNLOADING surviving to its
     * end as the only sign of success.
     */
    private static DOWNLOAD_STATE sDownloadState = DOWNLOAD_STATE.NOT_INITIALIZED;

    @Override
    public void onConfigChangedEvent(Configuration config, boolean isLocal) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Configuration changed - is local: " + isLocal);
        mConfig = config;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Retrieve the possibly new whitelist url
                    String newWhitelistUrl =
                            mConfig.getString("/application/serviceproviderext/videorecwhitelisturl");
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "new videolib whitelist url: " + newWhitelistUrl + ", previous url: "  + VIDEO_LIB_WHITELIST_URL);
                    // Check if it really changed
                    if (!VIDEO_LIB_WHITELIST_URL.equalsIgnoreCase(newWhitelistUrl)) {
                        VIDEO_LIB_WHITELIST_URL = newWhitelistUrl;
                        loadRemoteVideoLibWhiteListFromServer();
                    }
                } catch (Configuration.ConfigNotFound configNotFound) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, configNotFound.getMessage());
                }
            }
        });
    }

    /**
     * The first call builds the instance, which subscribes to configuration events and starts
     * parsing in the background, so later calls reuse both.
     */
    public static VideoLibWhiteListManager getInstance() {
        if(sInstance == null){
            sInstance = new VideoLibWhiteListManager();
        }
        return sInstance;
    }

    /**
     * Parsing starts on a separate thread, so mVLibParser stays null for a while after
     * construction and isDeviceSupportedForVideoRecorder returns false until it is set.
     */
    private VideoLibWhiteListManager(){
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Initialized videolib whitelist manager");
        this.mContext = WmcApplication.getContext();

        sWhitelistRefreshInterval = ModuleManager.getIntArgument(ChatListFragment.class.getName(), "video_lib_whitelist_refresh_interval");

        ConfigAPI.subscribeConfigChangedEvent(this);
        VIDEO_LIB_WHITELIST_URL = ConfigurationCache.INSTANCE.getVideoLibRemoteWhiteListUrl();

        initVideoLibWhiteListParser();
    }

    /**
     * Initializes the videolib whitelist parser.
     */
    private void initVideoLibWhiteListParser(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Parsing videolib whitelist in a background thread");
                long time = System.currentTimeMillis();

                // Load default videolib whitelist
                mVLibParser = new VideoLibWhiteListParser(mContext);
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Loaded default videolib whitelist file");

                // Check if there is a remote file to load
                String path = Preferences.getVideoLibRemoteWhiteListFilePath();
                if(path != null && !path.isEmpty()) {

                    // Load the other whiteList if we have a new version
                    FileStorePath remoteWhiteListFile = new FileStorePath(path, FileStorePath.View.ORIGINAL);
                    if(FileStore.exists(remoteWhiteListFile)) {
                        try {
                            // Get the remote whitelist version
                            InputStream inputStream = new FileStoreInputStream(remoteWhiteListFile);
                            String whiteListVersion;
                            try {
                                whiteListVersion = mVLibParser.getWhiteListVersion(inputStream);
                            } finally {
                                inputStream.close();
                            }

                            // Check if the new version is more recent
                            if (whiteListVersion != null && mVLibParser.isNewerWhiteListVersion(whiteListVersion)) {
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Replacing default whitelist with remote file, remote version is higher");
                                mVLibParser.invalidate();
                                mVLibParser = new VideoLibWhiteListParser(mContext, remoteWhiteListFile);
                            }
                        } catch (IOException e) {
                            // Something went wrong, ignore this file
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Error loading remote whitelist file: " + e.getMessage());
                        }
                    }
                }

                long finalTime = System.currentTimeMillis() - time;
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Parsing videolib whitelist finished in " + finalTime + "ms");
            }
        });
        thread.start();
    }

	/**
     * Loads a remote videolib whiteList from the server.
     */
    public void loadRemoteVideoLibWhiteListFromServer() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (PlatformService.isConnected()) {
                    new DownloadWhiteListInBackground().execute();
                }
                else {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Unable to retrieve videolib whitelist information | Reason: not connected to the internet");
                    sDownloadState = DOWNLOAD_STATE.NOT_INITIALIZED;
                }
            }
        });
    }

    /**
     * Sets a broadcast alarm to WhiteListRefreshAlarmReceiver at the start time plus the interval
     * in days; for example, an interval of 7 and start T gives T + 604800000 ms. Request code 0
     * with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so at most one such alarm is
     * pending, and the RTC type does not wake the device.
     */
    private void scheduleNextAlarm(long startTimeMs) {
        // Schedule next check
        if(sWhitelistRefreshInterval > 0) {
            long nextScheduleDateMillis = startTimeMs + TimeUnit.MILLISECONDS.convert(sWhitelistRefreshInterval, TimeUnit.DAYS);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Scheduled next whitelist check: " + new Date(nextScheduleDateMillis).toString());

            Intent intent = new Intent(WmcApplication.getContext(), WhiteListRefreshAlarmReceiver.class);
            PendingIntent sender = PendingIntent.getBroadcast(
                    WmcApplication.getContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) WmcApplication.getContext().getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(
                    AlarmManager.RTC, nextScheduleDateMillis, sender);
        }
    }

    /**
     * A stored time of -1 means no completed download, which includes a run that is still going or
     * that failed, since the task writes -1 before downloading. Otherwise the absolute gap is
     * truncated to whole days: with interval 7, a gap of 6 days 23 hours gives 6, so it returns
     * false, re-arms the alarm from the stored time and marks the state COMPLETE.
     */
    public boolean needsToUpdateRemoteVideoLibWhiteList() {
        long timeLast = Preferences.getVideoLibWhiteListLastUpdate();
        if (timeLast != -1) {
            // Check the time the file was downloaded
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(timeLast);
            Date lastDate = c.getTime();
            Date currDate = new Date(System.currentTimeMillis());

            long diff = currDate.getTime() - lastDate.getTime();
            diff = Math.abs(diff);

            long timeDiff = TimeUnit.MILLISECONDS.toDays(diff);

            if (timeDiff >= sWhitelistRefreshInterval) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "needsToUpdateRemoteVideoLibWhiteList - true, updated more than a week ago");
                return true;
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "needsToUpdateRemoteVideoLibWhiteList - false");
                scheduleNextAlarm(timeLast);
                sDownloadState = DOWNLOAD_STATE.COMPLETE;
                return false;
            }
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "needsToUpdateRemoteVideoLibWhiteList - true, never updated");
            return true;
        }
    }

    /**
     * Delegates to the current parser and returns false while no parser exists yet.
     */
    public boolean isDeviceSupportedForVideoRecorder(String deviceModel, String deviceVersion, int sdkInt){
        if(mVLibParser == null){
            return false;
        }
        else{
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Checking device supported - " + mVLibParser.isDeviceSupportedForVideoRecorder(deviceModel, deviceVersion, sdkInt));
            return mVLibParser.isDeviceSupportedForVideoRecorder(deviceModel, deviceVersion, sdkInt);
        }
    }

    /**
     * Downloads a remote videolib whiteList file from the server.
     *
     */
    private class DownloadWhiteListInBackground extends AsyncTask<Void, Void, Void> {
        public DownloadWhiteListInBackground() {
        }
        @Override
        protected Void doInBackground(Void... data) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Downloading remote videolib whitelist");
            long time = System.currentTimeMillis();

            // With a null or empty URL the run is marked INCOMPLETE and no time is stored or alarm
            // set.
            if(TextUtils.isEmpty(VIDEO_LIB_WHITELIST_URL)){
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "No remote videolib whitelist URL provided");
                sDownloadState = DOWNLOAD_STATE.INCOMPLETE;
            }
            else {
                sDownloadState = DOWNLOAD_STATE.DOWNLOADING;
                // Clearing the stored time first means that a run ending in any state but COMPLETE
                // leaves needsToUpdateRemoteVideoLibWhiteList returning true.
                Preferences.setVideoLibWhiteListLastUpdate(-1L);
                try {
                    String tempFile = null;
                    try {
                        // A DownloadException marks INCOMPLETE and a FileNotFoundException marks
                        // SD_CARD_NOT_MOUNTED; both leave tempFile null, so the version check is
                        // skipped and the state no longer counts as success.
                        tempFile = Utils.storeXmlFromUrlToTempFile(VIDEO_LIB_WHITELIST_URL, "temp_remote_whitelist.xml");
                    } catch (DownloadException e) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Exception downloading remote whitelist: " + e.getMessage());
                        sDownloadState = DOWNLOAD_STATE.INCOMPLETE;
                    } catch (FileNotFoundException e) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Exception creating remote whitelist local file: " + e.getMessage());
                        sDownloadState = DOWNLOAD_STATE.SD_CARD_NOT_MOUNTED;
                    }

                    if (tempFile != null) {
                        // Check if this new file has a more recent version
                        InputStream inputStream = new FileInputStream(tempFile);
                        String whiteListVersion;
                        try {
                            whiteListVersion = mVLibParser.getWhiteListVersion(inputStream);
                        } finally {
                            inputStream.close();
                        }

                        // If the new version is more recent, store it
                        boolean isNewerVersion = false;
                        if(whiteListVersion != null) {
                            isNewerVersion = mVLibParser.isNewerWhiteListVersion(whiteListVersion);
                        }
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "remote whitelist version is higher: " + isNewerVersion);

                        if (isNewerVersion) {
                            try {
                                // The copy is stored under the URL as its FileStore path, and the
                                // parser is replaced only if that path exists afterwards.
                                Utils.copyFileToFileStore(VIDEO_LIB_WHITELIST_URL, tempFile);

                                // Set the path in the preferences
                                FileStorePath remoteWhiteListFile = new FileStorePath(VIDEO_LIB_WHITELIST_URL, FileStorePath.View.ORIGINAL);
                                if (FileStore.exists(remoteWhiteListFile)) {
                                    mVLibParser.invalidate();
                                    mVLibParser = new VideoLibWhiteListParser(mContext, remoteWhiteListFile);

                                    // Remove old whiteList file
                                    String currRemoteWhiteListPath = Preferences.getVideoLibRemoteWhiteListFilePath();
                                    // The old stored file is deleted only when its path differs;
                                    // with an unchanged URL both paths match, and deleting would
                                    // remove the file just copied.
                                    if (currRemoteWhiteListPath != null && !currRemoteWhiteListPath.equals(remoteWhiteListFile.getPath())) {
                                        FileStore.delete(new FileStorePath(currRemoteWhiteListPath, FileStorePath.View.ORIGINAL));
                                    }

                                    Preferences.setVideoLibRemoteWhiteListFilePath(remoteWhiteListFile.getPath());
                                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "videolib whitelist successfully replaced - new file version: " + whiteListVersion);
                                }
                            } catch (IOException ioE) {
                                sDownloadState = DOWNLOAD_STATE.INCOMPLETE;
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Exception saving downloaded videolib whitelist: " + ioE.getMessage());
                            } finally {
                                // Delete the temporary file
                                File f = new File(tempFile);
                                f.delete();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Only DOWNLOADING is turned into INCOMPLETE, so a more specific state set
                    // earlier, such as SD_CARD_NOT_MOUNTED, is kept.
                    if (sDownloadState == DOWNLOAD_STATE.DOWNLOADING)
                        sDownloadState = DOWNLOAD_STATE.INCOMPLETE;
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Could not complete " + "DownloadVideoLibWhiteListInBackground" + " | Reason: " + e.getMessage());
                }

                // Reaching here still in DOWNLOADING means no step failed; the current time
                // becomes the new last update and the base for the next alarm.
                if (sDownloadState == DOWNLOAD_STATE.DOWNLOADING) {
                    sDownloadState = DOWNLOAD_STATE.COMPLETE;

                    // Save the download time to the preferences and schedule next run
                    long nowMs = System.currentTimeMillis();
                    Preferences.setVideoLibWhiteListLastUpdate(nowMs);

                    scheduleNextAlarm(nowMs);
                }

                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Downloading remote videolib whitelist finished in " + (System.currentTimeMillis() - time) + "ms");
            }
            return null;
        }
    }
}
