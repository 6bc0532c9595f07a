/*
 * Sets up the app's process-wide state when the common library calls onInit, and keeps static
 * copies of user preferences in step with SharedPreferences. onInit names the preference file,
 * registers this object as the change listener and builds the device table. On the first start in
 * the process it also clears call notifications and applies the whitelist rules. It then starts
 * RCSService and replays chosen keys through onSharedPreferenceChanged, so the static flags hold
 * stored values before any change arrives, and finally starts the search synchronizer. The tooltip
 * and tutorial setters write preferences and rely on that listener to refresh the cached flags.
 * onDestroy reverses the registration and stops the synchronizer.
 */
package com.ixvoza.callplus.interfaces;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.CallLog;

import com.android.incallui.StatusBarNotifier;
import com.ixvoza.callplus.R;
import com.ixvoza.callplus.communication.RCSService;
import com.ixvoza.callplus.notifications.NotificationsHelper;
import com.ixvoza.callplus.sync.SearchSyncronizer;
import com.ixvoza.callplus.utils.Constants;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.PerformanceUtils;
import com.ixvoza.callplus.utils.bitmap.BitmapCache;
import com.ixvoza.callplus.utils.bitmap.BitmapUtils;
import com.ixvoza.callplus.utils.devices.DeviceCapsUtils;
import com.ixvoza.callplus.utils.devices.DevicesConfigurationParser;
import com.ixvoza.callplus.utils.devices.DevicesParser;
import com.ixvoza.common_library.CommonActivityUtils;
import com.ixvoza.common_library.callplus.ICPlusInit;

/**
 * Static fields let other classes read the cached values without an instance, so all instances
 * share and overwrite them; mContext and mSearchSyncronizer belong to each instance and are set
 * only by onInit.
 */
public class ICPlusInitImpl implements ICPlusInit, SharedPreferences.OnSharedPreferenceChangeListener {

    private Context mContext;

    /**
     * Static, so once the first onInit sets it false it stays false for the rest of the process,
     * and later onInit calls skip the notification cleanup and whitelist setup.
     */
    private static boolean mFirstStart = true;

    private static String configuredUsername;

    private static String configuredGroupCallNumber;

    private static boolean mDebugLogs;

    private static boolean mZalvonoGroupCall;

    private static boolean mZalvonoGroupCallEnhanced;

    public static final String LOGTAG = ICPlusInitImpl.class.getName();

    private static boolean videoShareEnabled;

    private static String mRcsIdentity;

    private static DeviceCapsUtils mDeviceCapsUtils;

    /**
     * Stays 0 until UNANSWERED_CALLLOG_ID changes in this process, because onInit does not replay
     * that key.
     */
    private static long mUnansweredCalllogId;

    private static boolean mCallLogTooltipDetails;
    private static boolean mIncallVideoshareTooltip;
    private static boolean mSettingsTutorialMain;
    private SearchSyncronizer mSearchSyncronizer;
    /**
     * Refreshed only when a display-option key changes, not during onInit.
     */
    private static int mDisplayOptionsSortBy = 0;
    private long startTime;

    @Override
    public void onInit(Context context) {
        long startTime = PerformanceUtils.startPerf(LOGTAG, "ICPlusInitImpl onInit(called)");
        mContext = context;
        // Must run before any preference access, because every getSharedPreferences call in this
        // class, including the static setters, uses Constants.SP_NAME; package name plus
        // _preferences is Android's default preference file name.
        Constants.SP_NAME = mContext.getPackageName() + "_preferences";
        // 1. Set listeners for the user's preferences.
        SharedPreferences mSharedPreferences = mContext.getSharedPreferences(Constants.SP_NAME,
                0);
        // From here on, each committed change to a key in this file reaches
        // onSharedPreferenceChanged.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
        // mDeviceCapsUtils must be assigned before the first-start block below, because
        // initWhitelistAndBlacklistRule calls through it.
        PerformanceUtils.markPerf(LOGTAG, "ICPlusInitImpl onInit(start devicecaps utils)", startTime);
        // 2. build list of devices configuration

        mDeviceCapsUtils = new DeviceCapsUtils(
                context,
                DevicesParser.parseDevices(context, context.getResources(), R.xml.c_devices));
        PerformanceUtils.markPerf(LOGTAG, "ICPlusInitImpl onInit(end devicecaps utils)", startTime);
        // 3. Clean up all leftover notifications
        if (mFirstStart) {
            // if started first time,
            // clear notifications and notification log.

            StatusBarNotifier.clearAllCallNotifications(context);
            // Cancels one fixed notification id alongside the call notifications.
            NotificationsHelper.cancelNotification(context,
                    65546);
            // Cleared before the whitelist setup, so if that setup throws, a later onInit will not
            // repeat the cleanup.
            mFirstStart = false;
            initWhitelistAndBlacklistRule();
            // Passes the boolean result of checking the alternative-button whitelist resource on
            // to DeviceCapsUtils.
            DeviceCapsUtils.enableAlternativeIncallButtonsPosition(
                    DevicesConfigurationParser.checkCallPlusWhiteList(context,
                            R.xml.c_alternative_incall_buttons_position_white_list));
            PerformanceUtils.markPerf(LOGTAG, "ICPlusInitImpl onInit(end initWhitelistAndBlacklistRule)", startTime);
        }
        // 4. set the COMLib service status
        CommonActivityUtils.setCOMLibServiceStatus(CommonActivityUtils.AppType.CallPlus, context,
                true);
        PerformanceUtils.markPerf(LOGTAG, "ICPlusInitImpl onInit(end setCOMLibServiceStatus)", startTime);
        // Called only for its side effect; the returned cache is discarded.
        BitmapCache.getBitmapCache(context);
        // Resolves the dimension resource to whole pixels for the current screen density and
        // stores it in a static of BitmapUtils.
        BitmapUtils.ROUNDED_DEFAULT_SIZE = context.getResources().getDimensionPixelSize(
                R.dimen.c_profile_pic_small_40);
        // 5. startCommunicationService
        PerformanceUtils.markPerf(LOGTAG, "ICPlusInitImpl onInit(startRcsService)", startTime);
        Intent start = new Intent(context, RCSService.class);
        // If RCSService is already running, Android delivers this intent to the running instance
        // instead of creating a second one.
        context.startService(start);
        PerformanceUtils.markPerf(LOGTAG, "ICPlusInitImpl onInit(check SP)", startTime);
        // Replays six keys through the listener so the static flags match stored values at
        // startup; the tooltip and tutorial flags fall back to true when unset, the others to
        // false. MSISDN, UNANSWERED_CALLLOG_ID and the display-option keys are not replayed.
        onSharedPreferenceChanged(mSharedPreferences, "pref_debugging_logs");
        onSharedPreferenceChanged(mSharedPreferences, "pref_groupcall_zalvono");
        onSharedPreferenceChanged(mSharedPreferences, "pref_groupcall_zalvono_enhanced");
        onSharedPreferenceChanged(mSharedPreferences, "SETTINGS_TOOLTIP_CALLOG_DETAILS");
        onSharedPreferenceChanged(mSharedPreferences, "SETTINGS_TOOLTIP_INCALL_VIDEOSHARE");
        onSharedPreferenceChanged(mSharedPreferences, "SETTINGS_TUTORIAL_MAIN");
        PerformanceUtils.markPerf(LOGTAG, "ICPlusInitImpl onInit(start search synchronizer)", startTime);
        // new Handler() binds to the calling thread's Looper, so onInit must run on a thread that
        // has one, such as the main thread.
        mSearchSyncronizer = new SearchSyncronizer(mContext, new Handler());
        mSearchSyncronizer.start();
        PerformanceUtils.endPerf(LOGTAG, "ICPlusInitImpl onInit(end)", startTime);
    }

    @Override
    public void onDestroy() {
        // Throws if onInit never ran. After this, onActivityResume must not be called, since it
        // dereferences mSearchSyncronizer.
        mContext.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(this);
        // Stops the synchronizer started at the end of onInit.
        mSearchSyncronizer.stop();
        mSearchSyncronizer = null;
    }

    /**
     * Each branch reads one key and stores it in a static field, mostly under a lock on that key's
     * string literal; because literals are interned, it is the same object the matching getter and
     * setter lock. Keys with no branch are only logged.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("pref_debugging_logs".equals(key)) {
            synchronized ("pref_debugging_logs") {
                mDebugLogs = sharedPreferences.getBoolean(key, false);
                Logger.d(LOGTAG, "Setting debug logs to "
                        + (mDebugLogs ? "enabled" : "disabled"));
            }
        } else if ("pref_groupcall_zalvono".equals(key)) {
            boolean zalvonoGroupCall = sharedPreferences.getBoolean(key, false);
            Logger.d(LOGTAG, "Setting zalvono group call to "
                    + (zalvonoGroupCall ? "enabled" : "disabled"));
            synchronized ("pref_groupcall_zalvono") {
                ICPlusInitImpl.mZalvonoGroupCall = zalvonoGroupCall;
            }
        } else if ("pref_groupcall_zalvono_enhanced".equals(key)) {
            boolean zalvonoGroupCallEnhanced = sharedPreferences.getBoolean(key, false);
            Logger.d(LOGTAG, "Setting zalvono group call enhanced infos to "
                    + (zalvonoGroupCallEnhanced ? "enabled" : "disabled"));
            synchronized ("pref_groupcall_zalvono_enhanced") {
                ICPlusInitImpl.mZalvonoGroupCallEnhanced = zalvonoGroupCallEnhanced;
            }
        } else if ("MSISDN".equals(key)) {
            String username = sharedPreferences.getString("MSISDN", "");
            if (!username.equals("")) {
            }
        } else if ("SETTINGS_TOOLTIP_CALLOG_DETAILS".equals(key)) {
            boolean callLogTooltipDetails = sharedPreferences.getBoolean(key, true);
            Logger.d(LOGTAG, "Setting tooltip callog details to "
                    + (callLogTooltipDetails ? "enabled" : "disabled"));
            synchronized ("SETTINGS_TOOLTIP_CALLOG_DETAILS") {
                ICPlusInitImpl.mCallLogTooltipDetails = callLogTooltipDetails;
            }
        } else if ("SETTINGS_TOOLTIP_INCALL_VIDEOSHARE".equals(key)) {
            boolean incallVideoshareTooltip = sharedPreferences.getBoolean(key, true);
            Logger.d(LOGTAG, "Setting tooltip incall videoshare to "
                    + (incallVideoshareTooltip ? "enabled" : "disabled"));
            synchronized ("SETTINGS_TOOLTIP_INCALL_VIDEOSHARE") {
                ICPlusInitImpl.mIncallVideoshareTooltip = incallVideoshareTooltip;
            }
        } else if ("UNANSWERED_CALLLOG_ID".equals(key)) {
            // -1 marks an absent entry: if the key is removed, the listener still fires and the
            // cached id becomes -1.
            long unansweredCalllogId = sharedPreferences.getLong(key, -1L);
            Logger.d(LOGTAG, "Unanswered call log entry id: " + unansweredCalllogId);
            synchronized ("UNANSWERED_CALLLOG_ID") {
                ICPlusInitImpl.mUnansweredCalllogId = unansweredCalllogId;
            }
        } else if ("SETTINGS_TUTORIAL_MAIN".equals(key)) {
            boolean settingsTutorialMain = sharedPreferences.getBoolean(key, true);
            Logger.d(LOGTAG, "Setting totorial main to "
                    + (settingsTutorialMain ? "enabled" : "disabled"));
            synchronized ("SETTINGS_TUTORIAL_MAIN") {
                ICPlusInitImpl.mSettingsTutorialMain = settingsTutorialMain;
            }
        } else if ("SETTINGS_DISPLAY_OPTION_SORT_BY".equals(key) ||
        		   "SETTINGS_DISPLAY_OPTION_FORMAT_NAME".equals(key)) {
          	// Either key runs the same refresh: the sort option is re-read (0 when unset), the
          	// search synchronizer resynchronizes, and observers of the call log URI are notified
          	// so they can reload. The format-name value itself is not read here. This branch needs
          	// the mSearchSyncronizer that onInit creates.
          	mDisplayOptionsSortBy = sharedPreferences.getInt("SETTINGS_DISPLAY_OPTION_SORT_BY", 0);
        	mSearchSyncronizer.synchronize();
        	mContext.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
		}else {
            Logger.d(LOGTAG, "Unknown key : " + key);
        }
    }

    public static boolean isDebugLogs() {
        return mDebugLogs;
    }

    public static boolean isZalvonoGroupCall() {
        synchronized ("pref_groupcall_zalvono") {
            return mZalvonoGroupCall;
        }
    }

    public static boolean isZalvonoGroupCallEnhanced() {
        synchronized ("pref_groupcall_zalvono_enhanced") {
            return mZalvonoGroupCallEnhanced;
        }
    }

    /**
     * Updates only the in-memory flag and writes nothing to preferences, so the flag is false
     * again in a new process.
     */
    public static void setVideoShareEnabled(boolean enabled) {
        videoShareEnabled = enabled;
        Logger.d(LOGTAG, "Setting video share to "
                + (enabled ? "ENABLED" : "DISABLED"));
    }

    public static boolean isVideoShareEnabledInConfig() {
        return videoShareEnabled;
    }

    /**
     * Sets the static field at once, then commits MSISDN to preferences synchronously. onInit
     * never loads this field from preferences, so it is null in a fresh process until this method
     * runs.
     */
    public static void setConfiguredUsername(Context context, String username) {
        configuredUsername = username;
        Logger.d(LOGTAG, "Setting configured username to " + username);
        SharedPreferences mSharedPreferences = context.getSharedPreferences(
                Constants.SP_NAME, 0);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("MSISDN", username);
        editor.commit();
    }

    public static String getConfiguredUsername() {
        return configuredUsername;
    }

    /**
     * @return the configuredGroupCallNumber
     */
    public static String getConfiguredGroupCallNumber() {
        return configuredGroupCallNumber;
    }

    /**
     * @param configuredGroupCallNumber
     *            the configuredGroupCallNumber to set
     */
    public static void setConfiguredGroupCallNumber(
            String configuredGroupCallNumber) {
        // Kept in memory only; nothing in this class writes it to preferences.
        ICPlusInitImpl.configuredGroupCallNumber = configuredGroupCallNumber;
        Logger.d(LOGTAG, "Setting configured GroupCallNumber to "
                + configuredGroupCallNumber);
    }

    public static String getRcsIdentity() {
        return mRcsIdentity;
    }

    public static void setRcsIdentity(String rcsIdentity) {
        ICPlusInitImpl.mRcsIdentity = rcsIdentity;
    }

    public static boolean isCallLogTooltipEnabled() {
        synchronized ("SETTINGS_TOOLTIP_CALLOG_DETAILS") {
            return mCallLogTooltipDetails;
        }
    }

    /**
     * Writes the preference under the same lock the getter uses. The cached flag changes only when
     * the registered listener handles this key, so before onInit has registered it the getter
     * keeps returning its old value.
     */
    public static void setCallLogTooltipEnabled(Context appContext, boolean enabled) {
        synchronized ("SETTINGS_TOOLTIP_CALLOG_DETAILS") {
            SharedPreferences mSharedPreferences = appContext.getSharedPreferences(
                    Constants.SP_NAME, 0);
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean("SETTINGS_TOOLTIP_CALLOG_DETAILS", enabled);
            editor.commit();
        }
    }

    public static boolean isIncallVideoshareTooltipTooltipEnabled() {
        synchronized ("SETTINGS_TOOLTIP_INCALL_VIDEOSHARE") {
            return mIncallVideoshareTooltip;
        }
    }

    /**
     * Same write-then-listener path as setCallLogTooltipEnabled, for the in-call videoshare
     * tooltip key.
     */
    public static void setIncallVideoshareTooltipEnabled(Context appContext, boolean enabled) {
        synchronized ("SETTINGS_TOOLTIP_INCALL_VIDEOSHARE") {
            SharedPreferences mSharedPreferences = appContext.getSharedPreferences(
                    Constants.SP_NAME, 0);
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean("SETTINGS_TOOLTIP_INCALL_VIDEOSHARE", enabled);
            editor.commit();
        }
    }

    public static boolean isSettingsTutorialMain() {
        synchronized ("SETTINGS_TUTORIAL_MAIN") {
            return mSettingsTutorialMain;
        }
    }

    /**
     * Same write-then-listener path as setCallLogTooltipEnabled, for the main tutorial key.
     */
    public static void setSettingsTutorialMain(Context mAppContext, boolean enabled) {
        synchronized ("SETTINGS_TUTORIAL_MAIN") {
            SharedPreferences mSharedPreferences = mAppContext.getSharedPreferences(
                    Constants.SP_NAME, 0);
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean("SETTINGS_TUTORIAL_MAIN", enabled);
            editor.commit();
        }
    }

    /**
     * Returns 0 until UNANSWERED_CALLLOG_ID changes in this process, then the stored id, or -1
     * once the key is gone.
     */
    public static long getUnansweredCalllogId() {
        return mUnansweredCalllogId;
    }

    /**
     * Null until the first onInit assigns it; each later onInit replaces it with a new instance.
     */
    public static DeviceCapsUtils getDeviceCapsUtils() {
        return mDeviceCapsUtils;
    }

    /**
     * Needs onInit to have run, with no onDestroy since.
     */
    public void onActivityResume() {
        mSearchSyncronizer.onResume();
    }

    /**
     * Public, yet it depends on mDeviceCapsUtils and mContext, which only onInit sets.
     */
    public void initWhitelistAndBlacklistRule() {
        mDeviceCapsUtils.initWhitelistAndBlacklistRule(mContext);
    }

	/**
	 * Returns the cached sort option, which is 0 until a display-option key changes.
	 */
	public static int getDisplayOptionsSortBy() {
		return mDisplayOptionsSortBy;
	}
}
