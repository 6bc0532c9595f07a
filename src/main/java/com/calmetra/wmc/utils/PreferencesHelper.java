package com.calmetra.wmc.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.api.settings.AppSettingsDefinitions;
import com.dortatra.wcl.api.settings.Settings;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;
import com.dortatra.wcl.util.LollipopHelper;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.config.ConfigurationCache2;
import com.calmetra.wmc.contacts.ContactUtils;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.core.AppConfig;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.rate.RateManager;
import com.calmetra.wmc.settings.MoreVodafoneAppsManager;
import com.calmetra.wmc.storage.StorageManager;

import java.io.File;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Access to the application's shared preferences
 */
public class PreferencesHelper {
    private static final SettingPreference<Boolean> wizardShown;
    private static final SettingPreference<Boolean> termsAndConditionsAccepted;
    private static final SettingPreference<Integer> ftAutoAcceptCfg;
    private static final SettingPreference<Boolean> ftAutoAcceptMobileImagesCfg;
    private static final SettingPreference<Boolean> ftAutoAcceptMobileVideosCfg;
    private static final SettingPreference<Boolean> ftAutoAcceptMobileAudiosCfg;
    private static final SettingPreference<Boolean> ftAutoAcceptMobileOtherCfg;
    private static final SettingPreference<Boolean> ftAutoAcceptWifiImagesCfg;
    private static final SettingPreference<Boolean> ftAutoAcceptWifiVideosCfg;
    private static final SettingPreference<Boolean> ftAutoAcceptWifiAudiosCfg;
    private static final SettingPreference<Boolean> ftAutoAcceptWifiOtherCfg;
    private static final SettingPreference<Boolean> ftAutoAcceptRoamingImagesCfg;
    private static final SettingPreference<Boolean> ftAutoAcceptRoamingVideosCfg;
    private static final SettingPreference<Boolean> ftAutoAcceptRoamingAudiosCfg;
    private static final SettingPreference<Boolean> ftAutoAcceptRoamingOtherCfg;
    private static final SettingPreference<Boolean> roamingAutoAcceptCfg;
    private static final SettingPreference<Boolean> smsDeliveryReportRequested;
    private static final SettingPreference<Long> mmsAutoAcceptTimeMillis;
    private static final SettingPreference<Long> mmsRoamingAutoAcceptTimeMillis;
    private static final SettingPreference<String> installReferrer;
    private static final SettingPreference<Integer> videoQualityCellular;
    private static final SettingPreference<Integer> videoQualityWideband;
    private static final SettingPreference<AppSettingsDefinitions.MasterSwitch> masterSwitch;
    private static final SettingPreference<Boolean> primaryDevice;
    private static final SettingPreference<Boolean> imDisplayNotificationEnabled;
    private static final SettingPreference<Boolean> useLastActiveEnabled;
    private static final SettingPreference<Integer> oirOverride;
    private static final SettingPreference<Boolean> tipEnabled;
    private static final SettingPreference<Integer> tirOverride;

    /**
     * Record normal video in HD mode (DEFAULT_HD_OFF == normal mode)
     */
    public enum RecordHdVideoMode {
        NOT_DEFINED,
        DEFAULT_HD_ON,
        DEFAULT_HD_OFF,
    }

    static {
        wizardShown = new SettingPreference<>(Boolean.class,
                "oobe_wizard_seen", Settings.APPSETTINGS_FIRSTRUN);
        termsAndConditionsAccepted = new SettingPreference<>(Boolean.class,
                "preferences_terms_and_conditions", Settings.APPSETTINGS_REPORTINGENABLED);
        ftAutoAcceptCfg = new SettingPreference<>(Integer.class,
                "ft_auto_accept", null);
        ftAutoAcceptMobileImagesCfg = new SettingPreference<>(Boolean.class,
                "ft_auto_accept_mobile_images",
                Settings.APPSETTINGS_FTAUTOACCEPTMOBILEIMAGESCFG);
        ftAutoAcceptMobileVideosCfg = new SettingPreference<>(Boolean.class,
                "ft_auto_accept_mobile_videos",
                Settings.APPSETTINGS_FTAUTOACCEPTMOBILEVIDEOSCFG);
        ftAutoAcceptMobileAudiosCfg = new SettingPreference<>(Boolean.class,
                "auto_accept_mobile_audios",
                Settings.APPSETTINGS_FTAUTOACCEPTMOBILEAUDIOSCFG);
        ftAutoAcceptMobileOtherCfg = new SettingPreference<>(Boolean.class,
                "ft_auto_accept_mobile_other",
                Settings.APPSETTINGS_FTAUTOACCEPTMOBILEOTHERCFG);
        ftAutoAcceptWifiImagesCfg = new SettingPreference<>(Boolean.class,
                "ft_auto_accept_wifi_images",
                Settings.APPSETTINGS_FTAUTOACCEPTWIFIIMAGESCFG);
        ftAutoAcceptWifiVideosCfg = new SettingPreference<>(Boolean.class,
                "ft_auto_accept_wifi_videos",
                Settings.APPSETTINGS_FTAUTOACCEPTWIFIVIDEOSCFG);
        ftAutoAcceptWifiAudiosCfg = new SettingPreference<>(Boolean.class,
                "ft_auto_accept_wifi_audios",
                Settings.APPSETTINGS_FTAUTOACCEPTWIFIAUDIOSCFG);
        ftAutoAcceptWifiOtherCfg = new SettingPreference<>(Boolean.class,
                "ft_auto_accept_wifi_other",
                Settings.APPSETTINGS_FTAUTOACCEPTWIFIOTHERCFG);
        ftAutoAcceptRoamingImagesCfg = new SettingPreference<>(Boolean.class,
                "ft_auto_accept_roaming_images",
                Settings.APPSETTINGS_FTAUTOACCEPTROAMINGIMAGESCFG);
        ftAutoAcceptRoamingVideosCfg = new SettingPreference<>(Boolean.class,
                "ft_auto_accept_roaming_videos",
                Settings.APPSETTINGS_FTAUTOACCEPTROAMINGVIDEOSCFG);
        ftAutoAcceptRoamingAudiosCfg = new SettingPreference<>(Boolean.class,
                "ft_auto_accept_roaming_audios",
                Settings.APPSETTINGS_FTAUTOACCEPTROAMINGAUDIOSCFG);
        ftAutoAcceptRoamingOtherCfg = new SettingPreference<>(Boolean.class,
                "ft_auto_accept_roaming_other",
                Settings.APPSETTINGS_FTAUTOACCEPTROAMINGOTHERCFG);
        roamingAutoAcceptCfg = new SettingPreference<>(Boolean.class,
                "roaming_auto_accept",
                Settings.APPSETTINGS_ROAMINGAUTOACCEPTCFG);
        smsDeliveryReportRequested = new SettingPreference<>(Boolean.class,
                "sms_delivery_report_req",
                Settings.APPSETTINGS_SMSDELIVERYREPORTSENABLED);
        mmsAutoAcceptTimeMillis = new SettingPreference<>(Long.class,
                "mms_auto_accept_millis", null);
        mmsRoamingAutoAcceptTimeMillis = new SettingPreference<>(Long.class,
                "mms_roaming_auto_accept_millis", null);
        installReferrer = new SettingPreference<>(String.class,
                "install_referrer", Settings.APPSETTINGS_TRIALID);
        videoQualityCellular = new SettingPreference<>(Integer.class,
                "video_quality_cellular", Settings.APPSETTINGS_VIDEOQUALITYCELLULAR);
        videoQualityWideband = new SettingPreference<>(Integer.class,
                "video_quality_wideband", Settings.APPSETTINGS_VIDEOQUALITYWIDEBAND);
        masterSwitch = new SettingPreference<>(AppSettingsDefinitions.MasterSwitch.class,
                "gsma.joyn.enabled", Settings.APPSETTINGS_MASTERSWITCH);
        primaryDevice = new SettingPreference<>(Boolean.class,
                "primary_device", Settings.APPSETTINGS_PRIMARYDEVICE);
        imDisplayNotificationEnabled = new SettingPreference<>(Boolean.class,
                "im_send_display_notification",
                Settings.APPSETTINGS_SENDIMDISPLAYNOTIFICATIONENABLED);
        useLastActiveEnabled = new SettingPreference<>(Boolean.class,
                "use_last_active", Settings.APPSETTINGS_USELASTACTIVEENABLED);
        oirOverride = new SettingPreference<>(Integer.class,
                "oir_override", Settings.APPSETTINGS_OIROVERRIDE);
        tipEnabled = new SettingPreference<>(Boolean.class,
                "tip_enabled", Settings.APPSETTINGS_TIPENABLED);
        tirOverride = new SettingPreference<>(Integer.class,
                "tir_override", Settings.APPSETTINGS_TIROVERRIDE);
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(
                "wmc_shared_preferences", Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        int val;
        try {
            val = getPreferences(context).getInt(key, defaultValue);
        } catch (ClassCastException e) {
            // the stored value has another type, so remove the key and
            // store the default value back
            SharedPreferences.Editor editor = getEditor(context);
            editor.remove(key);
            editor.commit();
            putInt(context, key, defaultValue);
            val = defaultValue;
        }
        return val;
    }

    /**
     * Put the value for the respective key in SharedPreferences
     */
    public static void putInt(Context context, String key, int value) {
        SharedPreferences.Editor e = getEditor(context);
        e.putInt(key, value);
        e.commit();
    }

    /**
     * Put the value for the respective key in SharedPreferences
     */
    public static void putFloat(Context context, String key, float value) {
        SharedPreferences.Editor e = getEditor(context);
        e.putFloat(key, value);
        e.commit();
    }

    /**
     * Get the value for the respective key from SharedPreferences
     */
    public static float getFloat(Context context, String key, float defaultValue) {
        return getPreferences(context).getFloat(key, defaultValue);
    }

    /**
     * Put the value for the respective key in SharedPreferences
     */
    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor e = getEditor(context);
        e.putString(key, value);
        e.commit();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor e = getEditor(context);
        e.putBoolean(key, value);
        e.commit();
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences.Editor e = getEditor(context);
        e.putLong(key, value);
        e.commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        long val;
        try {
            val = getPreferences(context).getLong(key, defaultValue);
        } catch (ClassCastException e) {
            // the stored value has another type, so remove the key and
            // store the default value back
            SharedPreferences.Editor editor = getEditor(context);
            editor.remove(key);
            editor.commit();
            putLong(context, key, defaultValue);
            val = defaultValue;
        }
        return val;
    }

    public static boolean contains(Context context, String key) {
        return getPreferences(context).contains(key);
    }

    public static void remove(Context context, String key) {
        SharedPreferences.Editor e = getEditor(context);
        e.remove(key);
        e.commit();
    }

    /**
     * True if we are showing all contacts
     */
    public static boolean isShowAllContactsEnabled(Context context) {
        return PreferencesHelper.getBoolean(context, "show_all_contacts", true);
    }

    /**
     * Check if share preference file exists
     */
    public static boolean sharePreferenceFileExists(Context context) {
        boolean exists = PreferencesHelper.getInt(context, "first_run", -1) != -1;
        if (!exists) {
            setAdXIsFirstRun(context, true);
            setLastApplicationVersion(context, getVersionMajor() + "." + getVersionMinor());
        }
        return exists;
    }

    /**
     * Sets RCSe state to MASTER_SWITCH_ENABLED or MASTER_SWITCH_DISABLED
     */
    public static void setRcseState(Context context, boolean enabled) {
        UserInputUtils.restartProvisioningNotificationAlarm(context);

        // Apply settings to the GSMA preferences file
        applyRcseStateToPreferences(context, enabled, "gsma.joyn.preferences");

        // Apply settings to the package prefixed GSMA preferences file
        applyRcseStateToPreferences(
                context,
                enabled,
                context.getPackageName() + ".gsma.joyn.preferences"
        );
    }

    /**
     * Apply RCSe state to specific file in shared preferences
     */
    private static void applyRcseStateToPreferences(Context context,
                                                    boolean enabled,
                                                    String prefFileName) {
        SharedPreferences.Editor e = context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE)
                .edit();
        masterSwitch.setPreference(e, enabled
                ? AppSettingsDefinitions.MasterSwitch.MASTER_SWITCH_ENABLED
                : AppSettingsDefinitions.MasterSwitch.MASTER_SWITCH_DISABLED
        );
        e.commit();

        // Make the file readable by others
        File saveFile = new File(context.getApplicationInfo().dataDir + "/shared_prefs/" + prefFileName + ".xml");
        if (saveFile.exists()) {
            saveFile.setReadable(true, false);
            File dataDir = new File(context.getApplicationInfo().dataDir);
            if (dataDir.exists()) {
                dataDir.setExecutable(true, false);
            }
        }
    }

    /**
     * Returns true if RCSe is enabled
     */
    public static boolean isRcseEnabled(Context context) {
        boolean enabled = true;

        AppSettingsDefinitions.MasterSwitch masterSwitch = PreferencesHelper.masterSwitch
                .getPreference(context.getSharedPreferences("gsma.joyn.preferences",
                                Context.MODE_PRIVATE),
                        !AppUtils.shouldUseSystemAppFlow(context) ?
                                AppSettingsDefinitions.MasterSwitch.MASTER_SWITCH_ENABLED :
                                AppSettingsDefinitions.MasterSwitch.MASTER_SWITCH_DISABLED
                );
        // When master switch is not enabled, RCS is disabled
        if (masterSwitch != AppSettingsDefinitions.MasterSwitch.MASTER_SWITCH_ENABLED) {
            enabled = false;
        }

        return enabled && CaCertificateValidator.capsValid;
    }

    /**
     * Return the order in which contacts are sorted in our list view
     */
    public static ContactUtils.ContactNameField getContactsSortMode(Context context) {
        ContactUtils.ContactNameField defaultName = ContactUtils.ContactNameField.FIRST_NAME;
        int index = getInt(context, "contacts_list_sort_mode",
                defaultName.ordinal());
        return index >= ContactUtils.ContactNameField.values().length
                ? defaultName
                : ContactUtils.ContactNameField.values()[index];
    }

    /**
     * Return the order in which contact names are shown in our list view
     */
    public static ContactUtils.ContactNameOrder getContactsViewMode(Context context) {
        ContactUtils.ContactNameOrder defaultName = ContactUtils.ContactNameOrder.FIRST_NAME_FIRST;
        int index = getInt(context, "contacts_list_view_mode", defaultName.ordinal());
        return index >= ContactUtils.ContactNameOrder.values().length
                ? defaultName
                : ContactUtils.ContactNameOrder.values()[index];
    }

    /**
     * File transfer default auto accept choice
     */
    public static int getFtAutoAcceptCfgDefault(Context context) {
        int result = 1;
        try {
            result = getInt(context,
                    "ft_auto_accept_default",
                    1);
        } catch (java.lang.ClassCastException e) {
        }
        return result;
    }

    /**
     * Check if default file transfer auto acept choice was changed before.
     */
    public static boolean hasFtAutoAcceptCfgDefault(Context context) {
        return contains(context, "ft_auto_accept_default");
    }

    /**
     * File transfer default auto accept choice
     */
    public static void setFtAutoAcceptCfgDefault(Context context, int value) {
        putInt(context, "ft_auto_accept_default", value);
    }

    /**
     * True if notification are shown when we are in background
     */
    public static boolean hasNotificationInBackground(Context context) {
        return getBoolean(context,
                "settings_notification_background", true);
    }

    /**
     * True if notifications are shown when we are in foreground
     */
    public static boolean hasNotificationInForeground(Context context) {
        return getBoolean(context,
                "settings_notification_foreground", true);
    }

    /**
     * True if notifications are shown when we are in chat
     */
    public static boolean hasNotificationInChat(Context context) {
        return getBoolean(context,
                "settings_notification_chat", true);
    }

    /**
     * True if sound is played for incoming messages when we are inside the single chat
     */
    public static boolean hasNotificationSoundInChat(Context context) {
        return getBoolean(context,
                "settings_notification_in_chat", true);
    }

    /**
     * True if sound is played for incoming messages when we are inside the single chat
     */
    public static void setNotificationSoundInChat(Context context, boolean notificationsInChat) {
        putBoolean(context, "settings_notification_in_chat", notificationsInChat);
    }

    /**
     * True if notifications are enabled for group chat
     */
    public static boolean hasNotificationInGroupChat(Context context) {
        return getBoolean(context,
                "settings_notification_group_chat", true);
    }

    /**
     * Sets if notifications are enabled for group chat
     */
    public static void setNotificationInGroupChat(Context context, boolean notificationsInGroupChat) {
        putBoolean(context, "settings_notification_group_chat", notificationsInGroupChat);
    }

    /**
     * True if sound is played for incoming messages
     */
    public static boolean hasNotificationSound(Context context) {
        return getBoolean(context, "setting_notification_play_sound", true);
    }

    /**
     * True if sound is played for incoming messages
     */
    public static void setNotificationSound(Context context, boolean notificationSound) {
        putBoolean(context, "setting_notification_play_sound", notificationSound);
    }

    /**
     * True if there is a system sound for incoming messages
     */
    public static boolean hasSystemNofiticationSound(Context context) {
        return !TextUtils.isEmpty(getString(context, "setting_notification_system_ringtone", ""));
    }

    /**
     * Set system sound for incoming messages
     */
    public static void setSystemNofiticationSound(Context context, String notificationSound) {
        putString(context, "setting_notification_system_ringtone", notificationSound);
    }

    /**
     * Get system sound for incoming messages
     */
    public static String getSystemNofiticationSound(Context context) {
        return getString(context, "setting_notification_system_ringtone", "");
    }

    /**
     * Set custom sound for incoming messages
     */
    public static void setCustomNofiticationSound(Context context, String notificationSound) {
        putString(context, "setting_notification_custom_ringtone", notificationSound);
    }

    /**
     * Get custom sound for incoming messages
     */
    public static String getCustomNofiticationSound(Context context) {
        return getString(context, "setting_notification_custom_ringtone", "");
    }

    /**
     * True if notifications should vibrate device
     */
    public static boolean hasNotificationVibration(Context context) {
        return getBoolean(context, "setting_notification_vibrate", true);
    }

    /**
     * True if notifications should vibrate device
     */
    public static void setNotificationVibration(Context context, boolean vibrate) {
        putBoolean(context, "setting_notification_vibrate", vibrate);
    }

    /**
     * True if battery optimization notification is not clicked
     */
    public static boolean hasNonClickedNotification(Context context) {
        return getBoolean(context, "preferences_battery_optimizations_not_clicked", false);
    }

    /**
     * True if battery optimization notification is not clicked
     */
    public static void setNonClickedNotification(Context context, boolean clicked) {
        putBoolean(context, "preferences_battery_optimizations_not_clicked", clicked);
    }

    /**
     * True if normal video should be recorded in HD mode ON
     */
    public static boolean isRecordHdVideoActive(Context context) {
        return getInt(context, "setting_record_hd_video",
                RecordHdVideoMode.DEFAULT_HD_ON.ordinal()) ==
                RecordHdVideoMode.DEFAULT_HD_ON.ordinal();

    }

    /**
     * Set to TRUE if normal video should be recorded in HD mode ON. FALSE for normal video mode
     */
    public static void setRecordHdVideoActive(Context context, RecordHdVideoMode value) {
        putInt(context, "setting_record_hd_video", value.ordinal());

    }

    /**
     * True if SMS input mode is automatic. False if it's manual.
     */
    public static boolean isSmsAutomaticInputMode(Context context) {
        String autoSmsInputMode = AppUtils.getPropertyFromMccMncSettings("default_sms_input_mode_automatic");
        int defautlSmsAutoMode = autoSmsInputMode != null ? "true".equalsIgnoreCase(autoSmsInputMode) ? 1 : -1 : 1;
        int result = getInt(context, "setting_sms_input_mode_auto", defautlSmsAutoMode);
        return result == 1;
    }

    /**
     * True if SMS input mode is automatic. False if it's manual.
     */
    public static void setSmsAutomaticInputMode(Context context, boolean isAuto) {
        putInt(context, "setting_sms_input_mode_auto", isAuto ? 1 : 0);
    }

    /**
     * True if lowercase Greek should be used in sms. False otherwise.
     */
    public static boolean isLowercaseGreekInSms(Context context) {
        return getBoolean(context, "use_lowercase_Greek_in_SMS", false);
    }

    /**
     * True if simple characters SMS is enabled. False if it is disabled.
     */
    public static boolean isSimpleCharactersSmsEnabled(Context context) {
        return getBoolean(context, "simple_characters_sms", AppUtils.getSimpleCharactersSmsDefaultValue());
    }

    /**
     * Set to TRUE if simple characters SMS is enabled. Set to FALSE if it is disabled.
     */
    public static void setSimpleCharactersSmsEnabled(Context context, boolean isSimpleSms) {
        putBoolean(context, "simple_characters_sms", isSimpleSms);
    }

    /**
     * True if simple characters SMS warning should be shown. False if it should be hidden.
     */
    public static boolean shouldShowSimpleCharactersSmsWarning(Context context) {
        return getBoolean(context, "simple_characters_sms_remind", true);
    }

    /**
     * Disable simple characters SMS warning. Set to FALSE to avoid showing it again.
     */
    public static void disableSimpleCharactersSmsWarning(Context context) {
        putBoolean(context, "simple_characters_sms_remind", false);
    }

    /**
     * True if wizard has been shown
     */
    public static boolean hasWizardBeenShown(Context context) {
        return wizardShown.getPreference(false);
    }

    /**
     * True if the wizard was shown
     */
    public static void setWizardShown() {
        wizardShown.setPreference(true);
    }

    /**
     * True if call plus wizard has been shown
     */
    public static boolean hasCallPlusWizardBeenShown(Context context) {
        return getBoolean(context,
                "oobe_call_plus_wizard_seen", false);
    }

    /**
     * True if the call plus wizard was shown
     */
    public static void setCallPlusWizardShown(Context context) {
        putBoolean(context,
                "oobe_call_plus_wizard_seen", true);
    }

    /**
     * True if call plus was clicked
     */
    public static void setCallPlusOpened(Context context) {
        putBoolean(context, "call_plus_opened", true);
    }

    /**
     * True if call plus was clicked
     */
    public static boolean wasCallPlusOpened(Context context) {
        return getBoolean(context, "call_plus_opened", false);
    }

    public static boolean wasRegisteredAtLeastOnce(Context context) {
        return getBoolean(context,
                "registered_at_least_once", false);
    }

    /**
     * Determines if the splash screen has already been presented
     */
    public static boolean hasSplashScreenBeenShown(Context context) {
        return getBoolean(context, "splash_screen_seen", false);
    }

    /**
     * Sets that a splash screen was shown
     */
    public static void setSplashScreenShown(Context context) {
        putBoolean(context, "splash_screen_seen", true);
    }

    /**
     * Determines if the splash screen has ever been opened
     */
    public static boolean hasSplashScreenBeenOpened(Context context) {
        return getBoolean(context, "splash_screen_opened", false);
    }

    /**
     * Sets that a splash screen was opened
     */
    public static void setSplashScreenOpened(Context context) {
        putBoolean(context, "splash_screen_opened", true);
    }

    /**
     * Sets if it ever registered or not
     */
    public static void registeredAtLeastOnce(Context context) {
        putBoolean(context, "registered_at_least_once", true);
    }

    /**
     * Get the stored notification count
     */
    public static int getNotificationCount(Context context) {
        int notificationCount = getInt(context, "notification_count", -1);
        return notificationCount;
    }

    /**
     * Sets the stored notification count
     */
    public static void setNotificationCount(Context context, int notificationCount) {
        putInt(context, "notification_count", notificationCount);
    }

    /**
     * True if notification chat heads are enabled
     */
    public static boolean hasNotificationChatHeads(Context context) {
        boolean defaultValue = false;
        if (AppUtils.hasAndroidM()) {
            setNotificationChatHeads(context, false);
        } else {
            if (!AppUtils.shouldUseSystemAppFlow(context)) {
                defaultValue = true;
            }
            defaultValue = PreferencesHelper.getBoolean(context, "setting_notification_chat_heads", defaultValue);
        }
        return defaultValue;
    }

    /**
     * Sets if notification chat heads are enabled
     */
    public static void setNotificationChatHeads(Context context, boolean chatHeads) {
        putBoolean(context, "setting_notification_chat_heads", chatHeads);
    }

    /**
     * Get the current MSISDN
     */
    public static String getMSISDN(Context context) {
        return getString(context, "setting_stored_msisdn", "");
    }

    /**
     * Store the current MSISDN
     */
    public static void storeMSISDN(Context context, String msisdn) {
        putString(context, "setting_stored_msisdn", msisdn);
    }

    /**
     * Store the autologin token
     */
    public static void storeAutoLoginToken(Context context, String token) {
        putString(context, "setting_autologin_token", token);
    }

    /**
     * Store the autologin pin
     */
    public static void storeAutoLoginPin(Context context, String pin) {
        putString(context, "setting_autologin_pin", pin);
    }

    /**
     * Store the autologin email
     */
    public static void storeAutoLoginEmail(Context context, String email) {
        putString(context, "setting_autologin_email", email);
    }

    /**
     * True if the token for auto login should be broadcasted
     */
    public static boolean shouldBroadcastToAutoLogin(Context context) {
        return getBoolean(context, "setting_autologin_broadcast", false);
    }

    /**
     * Store the autologin broadcast state
     */
    public static void broadcastToAutoLogin(Context context, boolean broadcastToAutoLogin) {
        putBoolean(context, "setting_autologin_broadcast", broadcastToAutoLogin);
    }

    /**
     * Store state if service should try to register on next resume
     */
    public static void tryToRegisterOnNextResume(Context context, boolean tryToRegisterOnNextResume) {
        putBoolean(context, "setting_register_next_resume", tryToRegisterOnNextResume);
    }

    /**
     * True if service should try to register on next resume
     */
    public static boolean shouldRegisterOnNextResume(Context context) {
        return getBoolean(context, "setting_register_next_resume", false);
    }

    /**
     * Get the user settings for terms and conditions
     */
    public static boolean getTermsAndConditionsAcceptance(Context context) {
        return termsAndConditionsAccepted.getPreference(hasWizardBeenShown(context));
    }

    /**
     * Sets the user settings for terms and conditions
     */
    public static void setTermsAndConditions(Context context, boolean accepted) {
        termsAndConditionsAccepted.setPreference(accepted);
    }

    /**
     * Get the reporting environment
     */
    public static int getReportingEnvironment(Context context) {
        int reportingEnvironment = getInt(context, "reporting_environment", 0);
        return reportingEnvironment;
    }

    /**
     * Sets the reporting environment
     */
    public static void setReportingEnvironment(Context context, int environment) {
        putInt(context, "reporting_environment", environment);
    }

    /**
     * Set the state if RCS is available for these rollout
     */
    public static void setRCSAvailableRolloutAvailable(Context context, boolean rolloutAvailable) {
        putBoolean(context, "setting_rcs_available_rollout", rolloutAvailable);
    }

    /**
     * Sets the user setting for the sms interception
     */
    public static void setSmsInterceptMode(Context context, boolean activate) {
        putBoolean(context, "sms_intercept_active", activate);
    }

    /**
     * Get the received files path
     */
    public static String getReceivedFilesPath() {
        Context context = WmcApplication.getContext();
        String result = getString(context, "path_received", "");
        if (TextUtils.isEmpty(result)) {
            result = StorageManager.getInstance().getReceivedFilesPath();
        }

        return result;
    }

    /**
     * Gets the Received Files Path from shared preferences
     * @return the received files path
     */
    public static String getReceivedFilesPathFromSharedPreferences() {
        Context context = WmcApplication.getContext();
        return getString(context, "path_received", "");
    }

    /**
     * Get the temporary received files path
     */
    public static String getTemporaryFilesPath() {
        Context context = WmcApplication.getContext();
        String result = getString(context, "path_temporary", "");
        if (TextUtils.isEmpty(result)) {
            result = StorageManager.getInstance().getTemporaryFilesPath();
        }

        return result;
    }

    /**
     * Set received files path <br>
     * If the path is empty, this method does nothing. Also, this method leads to
     * an update on settings value for AppSettingsDefinitions.ReceivedFilesPath
     */
    public static void setReceivedFilesPath(String path) {
        if (!TextUtils.isEmpty(path)) {
            Context context = WmcApplication.getContext();
            putString(context, "path_received", path);
            // Notify settings api of the change
            COMLibApp.getAppSettings().notifySettingInvalidated(Settings.APPSETTINGS_RECEIVEDFILESPATH);
        }
    }

    /**
     * Set temporary received files path
     */
    public static void setTemporaryFilesPath(String path) {
        if (!TextUtils.isEmpty(path)) {
            Context context = WmcApplication.getContext();
            putString(context, "path_temporary", path);
        }
    }

    public static AppSettingsDefinitions.FTAutoAccept getFtAutoAcceptCfg() {
        Integer value = ftAutoAcceptCfg.getPreference(0);
        return AppSettingsDefinitions.FTAutoAccept.fromInt(value);
    }

    /**
     * Set FTAutoAccept configuration <br>
     * This method leads to an update on settings value for AppSettingsDefinitions.FTAutoAcceptCfg
     */
    public static void setFtAutoAcceptCfg(int value) {
        ftAutoAcceptCfg.setPreference(value);
        // Notify settings api of the change
        COMLibApp.getAppSettings().notifySettingChanged(
                Settings.APPSETTINGS_FTAUTOACCEPTCFG,
                AppSettingsDefinitions.FTAutoAccept.fromInt(ftAutoAcceptCfg.getPreference(0)));
    }

    public static boolean getFtAutoAcceptMobileImagesCfg() {
        return ftAutoAcceptMobileImagesCfg.getPreference(true);
    }

    public static void setFtAutoAcceptMobileImagesCfg(boolean value) {
        ftAutoAcceptMobileImagesCfg.setPreference(value);
    }

    public static boolean getFtAutoAcceptMobileVideosCfg() {
        return ftAutoAcceptMobileVideosCfg.getPreference(false);
    }

    public static void setFtAutoAcceptMobileVideosCfg(boolean value) {
        ftAutoAcceptMobileVideosCfg.setPreference(value);
    }

    public static boolean getFtAutoAcceptMobileAudiosCfg() {
        return ftAutoAcceptMobileAudiosCfg.getPreference(true);
    }

    public static void setFtAutoAcceptMobileAudiosCfg(boolean value) {
        ftAutoAcceptMobileAudiosCfg.setPreference(value);
    }

    public static boolean getFtAutoAcceptMobileOtherCfg() {
        return ftAutoAcceptMobileOtherCfg.getPreference(false);
    }

    public static boolean getFtAutoAcceptWifiImagesCfg() {
        return ftAutoAcceptWifiImagesCfg.getPreference(true);
    }

    public static void setFtAutoAcceptWifiImagesCfg(boolean value) {
        ftAutoAcceptWifiImagesCfg.setPreference(value);
    }

    public static boolean getFtAutoAcceptWifiVideosCfg() {
        return ftAutoAcceptWifiVideosCfg.getPreference(false);
    }

    public static void setFtAutoAcceptWifiVideosCfg(boolean value) {
        ftAutoAcceptWifiVideosCfg.setPreference(value);
    }

    public static boolean getFtAutoAcceptWifiAudiosCfg() {
        return ftAutoAcceptWifiAudiosCfg.getPreference(true);
    }

    public static void setFtAutoAcceptWifiAudiosCfg(boolean value) {
        ftAutoAcceptWifiAudiosCfg.setPreference(value);
    }

    public static boolean getFtAutoAcceptWifiOtherCfg() {
        return ftAutoAcceptWifiOtherCfg.getPreference(false);
    }

    public static boolean getFtAutoAcceptRoamingImagesCfg() {
        return ftAutoAcceptRoamingImagesCfg.getPreference(false);
    }

    public static void setFtAutoAcceptRoamingImagesCfg(boolean value) {
        ftAutoAcceptRoamingImagesCfg.setPreference(value);
    }

    public static boolean getFtAutoAcceptRoamingVideosCfg() {
        return ftAutoAcceptRoamingVideosCfg.getPreference(false);
    }

    public static void setFtAutoAcceptRoamingVideosCfg(boolean value) {
        ftAutoAcceptRoamingVideosCfg.setPreference(value);
    }

    public static boolean getFtAutoAcceptRoamingAudiosCfg() {
        return ftAutoAcceptRoamingAudiosCfg.getPreference(false);
    }

    public static void setFtAutoAcceptRoamingAudiosCfg(boolean value) {
        ftAutoAcceptRoamingAudiosCfg.setPreference(value);
    }

    public static boolean getFtAutoAcceptRoamingOtherCfg() {
        return ftAutoAcceptRoamingOtherCfg.getPreference(false);
    }

    public static void setFtAutoAcceptRoamingOtherCfg(boolean value) {
        ftAutoAcceptRoamingOtherCfg.setPreference(value);
    }

    public static boolean getRoamingAutoAcceptCfg() {
        return getRoamingAutoAcceptCfg(true);
    }

    public static boolean getRoamingAutoAcceptCfg(boolean defaultAutoAccept) {
        return roamingAutoAcceptCfg.getPreference(defaultAutoAccept);
    }

    /**
     * Set if MMS send dialog confirmation should be shown
     */
    public static void setShowDialogMmsConfirmation(Context context, boolean show) {
        putBoolean(context, "send_mms_warning_dialog", show);
    }

    /**
     * Get if MMS dialog confirmation should be shown
     */
    public static boolean getShowDialogMmsConfirmation(Context context) {
        return PreferencesHelper.getBoolean(context,
                "send_mms_warning_dialog", true);
    }

    /**
     * Set if SMS send dialog confirmation should be shown
     */
    public static void setShowDialogSmsConfirmation(Context context, Boolean show) {
        putBoolean(context, "send_sms_warning_dialog", show);
    }

    /**
     * Get if SMS dialog confirmation should be shown
     */
    public static boolean getShowDialogSmsConfirmation(Context context) {
        return PreferencesHelper.getBoolean(context,
                "send_sms_warning_dialog", true);
    }

    public static boolean isSmsDeliveryReportActive() {
        String defaultSmsDeliveryReport = AppUtils.getPropertyFromMccMncSettings("default_sms_delivery_report");
        boolean defaultValue = defaultSmsDeliveryReport != null ? "true".equalsIgnoreCase(defaultSmsDeliveryReport) : true;
        return smsDeliveryReportRequested.getPreference(defaultValue);
    }

    public static void setSmsDeliveryReportActive(boolean deliveryReport) {
        smsDeliveryReportRequested.setPreference(deliveryReport);
    }

    public static boolean isMmsUserSettingsActive() {
        return PreferencesHelper.getBoolean(WmcApplication.getContext(), "mms_user_settings", false);
    }

    public static boolean isMmsRequestDeliveryReportActive() {
        String defaultMmsDeliveryReport = AppUtils.getPropertyFromMccMncSettings("default_mms_delivery_report");
        boolean defaultValue = defaultMmsDeliveryReport != null ? "true".equalsIgnoreCase(defaultMmsDeliveryReport) : true;
        return PreferencesHelper.getBoolean(WmcApplication.getContext(), "mms_delivery_report_req", defaultValue);
    }

    public static boolean isMmsSendDeliveryReportActive() {
        return PreferencesHelper.getBoolean(WmcApplication.getContext(), "mms_delivery_report_res", true);
    }

    public static boolean isMmsRequestReadReportActive() {
        String defaultMmsReadReport = AppUtils.getPropertyFromMccMncSettings("default_mms_read_request");
        boolean defaultValue = defaultMmsReadReport != null ? "true".equalsIgnoreCase(defaultMmsReadReport) : true;
        return PreferencesHelper.getBoolean(WmcApplication.getContext(), "mms_read_report_req", defaultValue);
    }

    public static boolean isMmsResponseReadReportActive() {
        String defaultMmsSendReadReport = AppUtils.getPropertyFromMccMncSettings("default_mms_read_response");
        boolean defaultValue = defaultMmsSendReadReport != null ? "true".equalsIgnoreCase(defaultMmsSendReadReport) : true;
        return PreferencesHelper.getBoolean(WmcApplication.getContext(), "mms_read_report_res", defaultValue);
    }

    public static boolean isMmsSendReadReportActive() {
        return PreferencesHelper.getBoolean(WmcApplication.getContext(), "mms_read_report_res", true);
    }

    public static String getMmscUrl() {
        return getString(WmcApplication.getContext(), "mms_mmsc_url", null);
    }

    public static String getMmsProxyHost() {
        return getString(WmcApplication.getContext(), "mms_proxy_host", null);
    }

    public static int getMmsProxyPort() {
        return getInt(WmcApplication.getContext(), "mms_proxy_port", 0);
    }

    /**
     * Gets the maximum file size available to send. Result is in bytes.
     */
    public static int getMaxMmsSize(String trimMcc) {
        int myLimit = getMyMaxMmsSize();

        int myCountryCode = AppUtils.getCountyCode(trimMcc);
        int carrierLimit = AppConfig.getInstance().getMaxMmsSize(myCountryCode);
        if (carrierLimit == -1) {
            carrierLimit = 300 * 1024;
        } else {
            carrierLimit *= 1024;
        }

        int size = Math.min(myLimit, carrierLimit);
        return size;
    }

    @SuppressLint("NewApi")
    public static int getMyMaxMmsSize() {
        SIMSlotInfo activeSim = COMLibApp.comLibInstance().apis().simManager().getActiveSIMSlotInfo();
        int size = 307200;
        if (activeSim.getSlotId() != -1) {
            int cellularLimit = PlatformService.getInstance().mmsModule().getMmscSettings(activeSim.getSlotId())
                    .getMmsSize();
            if (cellularLimit > 0) {
                size = cellularLimit * 1024;
                Logger.debug("Preferences", "getMaxMmsSize | internal XML result | value = " + size);
                return size;
            }
        }

        if (LollipopHelper.supportsLollipop()) {
            Bundle bundle = SmsManager.getDefault().getCarrierConfigValues();
            if (bundle != null) {
                size = bundle.getInt("maxMessageSize", 307200);
                Logger.debug("Preferences", "getMaxMmsSize | API result getCarrierConfigValues | value = " + size);
                return size;
            }
        }

        Logger.debug("Preferences", "getMaxMmsSize | default result | value = " + size);
        return size;
    }

    public static void setFirstTimeAppOpened(long ticks) {
        if (!contains(WmcApplication.getContext(), "first_time_app_opened")) {
            putLong(WmcApplication.getContext(), "first_time_app_opened", ticks);

            // Store the application version
            putString(
                    WmcApplication.getContext(),
                    "first_application_version",
                    getVersionMajor() + "." + getVersionMinor());
        }
    }

    public static long getFirstTimeAppOpened() {
        return getLong(WmcApplication.getContext(), "first_time_app_opened", 0);
    }

    /**
     * Sets that remote configuration was received
     */
    public static void setRemoteConfigurationReceived(boolean remoteConfigurationReceived) {
        putBoolean(WmcApplication.getContext(), "remote_configuration_received",
                remoteConfigurationReceived);
    }

    /**
     * Verify if remote configuration was received
     *
     * @return true if was received
     */
    public static boolean wasRemoteConfigurationReceived() {
        return getBoolean(WmcApplication.getContext(),
                "remote_configuration_received", false);
    }

    /**
     * @return timestamp where the mms auto accept option was enabled, or <b>-1</b> if disabled
     */
    public static long getMmsAutoAcceptCfgTimeMillis() {
        long value = -1;
        if (PermissionHelper.canModifySystemSettings(WmcApplication.getContext())) {
            if (!mmsAutoAcceptTimeMillis.isSavedInPreferences()) {
                String defaultMmsAutoRetrieve = AppUtils.getPropertyFromMccMncSettings("default_mms_auto_retrieve");
                boolean defaultValue = defaultMmsAutoRetrieve != null ? "true".equalsIgnoreCase(defaultMmsAutoRetrieve) : false;
                boolean mmsAutoAcceptCfg = getBoolean(WmcApplication.getContext(), "mms_auto_accept", defaultValue);
                mmsAutoAcceptTimeMillis.setPreference(mmsAutoAcceptCfg ? getFirstTimeAppOpened() : -1L);
            }
            value = mmsAutoAcceptTimeMillis.getPreference(-1L);
        }
        return value;
    }

    /**
     * Sets the timestamp where the mms auto accept option was enabled
     */
    public static void setMmsAutoAcceptCfgTimeMillis(long value) {
        mmsAutoAcceptTimeMillis.setPreference(value);
    }

    /**
     * @return timestamp where the mms roaming auto accept option was enabled, or <b>-1</b> if
     * disabled
     */
    public static long getMmsRoamingAutoAcceptCfgTimeMillis() {
        long value = -1;
        if (PermissionHelper.canModifySystemSettings(WmcApplication.getContext())) {
            if (!mmsRoamingAutoAcceptTimeMillis.isSavedInPreferences()) {
                String defaultAutoMmsRetrieveRoaming = AppUtils.getPropertyFromMccMncSettings("default_mms_auto_retrieve_roaming");
                boolean defaultValue = defaultAutoMmsRetrieveRoaming != null ? "true".equalsIgnoreCase(defaultAutoMmsRetrieveRoaming) : false;
                boolean mmsRoamingAutoAccept = getBoolean(WmcApplication.getContext(),
                        "mms_roaming_auto_accept", defaultValue);
                mmsRoamingAutoAcceptTimeMillis.setPreference(mmsRoamingAutoAccept ? getFirstTimeAppOpened() : -1L);
            }
            value = mmsRoamingAutoAcceptTimeMillis.getPreference(-1L);
        }
        return value;
    }

    /**
     * Sets the timestamp where the mms roaming auto accept option was enabled
     */
    public static void setMmsRoamingAutoAcceptCfgTimeMillis(long value) {
        mmsRoamingAutoAcceptTimeMillis.setPreference(value);
    }

    public static boolean getAutoDownloadRoaming() {
        String defaultAutoDownload = AppUtils.getPropertyFromMccMncSettings("default_auto_download_roaming");
        boolean defaultValue = defaultAutoDownload != null ? "true".equalsIgnoreCase(defaultAutoDownload) : false;
        return ftAutoAcceptRoamingImagesCfg.getPreference(defaultValue);
    }

    /**
     * Checks if sms with download link feature should be enabled
     */
    public static boolean getSmsWithDownloadLink(Context context) {
        return getSmsWithDownloadLink(context, false);
    }

    /**
     * Checks if sms with download link feature should be enabled
     */
    public static boolean getSmsWithDownloadLink(Context context, boolean withoutControlService) {
        return getSmsWithDownloadLinkPreference()
                && ConfigurationCache2.getInstance().isSmsWithDownloadLinkAllowed()
                && (ControlManager.getInstance().isRegistered() || withoutControlService);
    }

    /**
     * Checks if sms with download link feature should be enabled
     */
    public static boolean getSmsWithDownloadLinkPreference() {
        return getBoolean(WmcApplication.getContext(),
                "sms_with_download_link", true);
    }

    /**
     * Sets if sms with download link feature should be enabled
     */
    public static void setSmsWithDownloadLinkPreference(Context context, boolean enable) {
        putBoolean(context, "sms_with_download_link", enable);
    }

    /**
     * Checks if long sms should be converted to mms
     */
    public static Boolean getConvertLongSmsToMms() {
        String convertLongSms = AppUtils.getPropertyFromMccMncSettings("default_convert_long_sms_to_mms");
        boolean defaultValue = convertLongSms != null ? "true".equalsIgnoreCase(convertLongSms) : true;
        return getBoolean(
                WmcApplication.getContext(),
                "convert_long_sms_to_mms",
                defaultValue);
    }

    /**
     * Sets if long sms should be converted to mms feature should be enabled
     */
    public static void setConvertLongSmsToMms(Context context, Boolean enable) {
        putBoolean(context, "convert_long_sms_to_mms", enable);
    }

    /**
     * Set install referrer trial id and notify the settings api of the change
     */
    public static void setInstallReferrer(Context context, String installReferrer) {
        setInstallReferrer(installReferrer);
        COMLibApp.getAppSettings().notifySettingChanged(Settings.APPSETTINGS_TRIALID, installReferrer);
    }

    /**
     * Get install referrer track id
     */
    public static String getInstallReferrer() {
        if (AppUtils.isSystemApp(WmcApplication.getContext())) {
            return "preembed_android_"
                    + Build.MANUFACTURER.replaceAll("\\s", "").toLowerCase()
                    + "_" + Build.MODEL.replaceAll("\\s", "").toLowerCase();
        }

        String customReferrer = WmcApplication.getContext().getString(R.string.custom_referrer_value);
        if (TextUtils.isEmpty(customReferrer)) {
            return installReferrer.getPreference("unknown");
        }

        return customReferrer;
    }

    /**
     * Set install referrer track id
     */
    public static void setInstallReferrer(String device_id) {
        installReferrer.setPreference(device_id);
    }

    public static void setAdXIsFirstRun(Context context, Boolean isFirstRun) {
        putBoolean(context,
                "preference_adx_is_first_run", isFirstRun);
    }

    /**
     * Version name
     *
     * @return Version name
     */
    public static String getVersionName() {
        String result = null;
        try {
            PackageInfo info = WmcApplication.getContext().getPackageManager().getPackageInfo(WmcApplication.getContext().getPackageName(), 0);
            result = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Version build
     *
     * @return Version build
     */
    public static int getVersionBuild() {
        int result = 0;
        try {
            PackageInfo info = WmcApplication.getContext().getPackageManager().getPackageInfo(WmcApplication.getContext().getPackageName(), 0);
            String[] parts = info.versionName.split(Pattern.quote("."));
            if (parts.length >= 3) {
                result = Integer.valueOf(parts[2]);
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Version major
     *
     * @return Version major
     */
    public static int getVersionMajor() {
        int result = 0;
        try {
            PackageInfo info = WmcApplication.getContext().getPackageManager().getPackageInfo(WmcApplication.getContext().getPackageName(), 0);
            String[] parts = info.versionName.split(Pattern.quote("."));
            if (parts.length >= 1) {
                result = Integer.valueOf(parts[0]);
            }
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Version minor
     *
     * @return Version minor
     */
    public static int getVersionMinor() {
        int result = 0;
        try {
            PackageInfo info = WmcApplication.getContext().getPackageManager().getPackageInfo(WmcApplication.getContext().getPackageName(), 0);
            String[] parts = info.versionName.split(Pattern.quote("."));
            if (parts.length >= 2) {
                result = Integer.valueOf(parts[1]);
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns the configured video cellular quality value
     *
     * @return the quality value
     */
    public static AppSettingsDefinitions.VideoQuality getVideoQualityCellular() {
        Integer value = videoQualityCellular.getPreference(0);
        return AppSettingsDefinitions.VideoQuality.fromInt(value);
    }

    /**
     * Returns the configured video wideband quality value
     *
     * @return the quality value
     */
    public static AppSettingsDefinitions.VideoQuality getVideoQualityWideband() {
        Integer value = videoQualityWideband.getPreference(1);
        return AppSettingsDefinitions.VideoQuality.fromInt(value);
    }

    /**
     * Returns if current device is a primary device
     *
     * @return primary device state
     */
    public static boolean isPrimaryDevice() {
        boolean primary = true;
        try {
            PackageManager pm = WmcApplication.getContext().getPackageManager();
            final boolean supportsLTE = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            primary = primaryDevice.getPreference(supportsLTE);
        } catch (Exception e) {
            // Do Nothing
        }
        return primary;
    }

    /**
     * Returns if send IM display notifications is enabled
     *
     * @return enabled or disabled state
     */
    public static boolean isSendImDisplayNotificationEnabled() {
        String defaultImReadReport = AppUtils.getPropertyFromMccMncSettings("default_chat_read_notification");
        boolean defaultValue = defaultImReadReport != null ? "true".equalsIgnoreCase(defaultImReadReport) : true;
        return imDisplayNotificationEnabled.getPreference(defaultValue);
    }

    /**
     * Sets if send IM display notifications should be enabled
     */
    public static void setSendImDisplayNotificationEnabled(boolean enable) {
        imDisplayNotificationEnabled.setPreference(enable);
    }

    /**
     * Returns if use last active is enabled
     *
     * @return if enabled
     */
    public static boolean isUseLastActiveEnabled() {
        return useLastActiveEnabled.getPreference(true);
    }

    /**
     * Sets use last active setting <br>
     * This method leads to an update on settings value for AppSettingsDefinitions.UseLastActiveEnabled
     */
    public static void setUseLastActiveEnabled(boolean enable) {
        useLastActiveEnabled.setPreference(enable);
        // Notify settings api of the change
        COMLibApp.getAppSettings().notifySettingInvalidated(Settings.APPSETTINGS_USELASTACTIVEENABLED);
    }

    /**
     * Returns the configured OIR override value
     *
     * @return the OIR override value
     */
    public static AppSettingsDefinitions.OIROverride getOIROverride() {
        Integer value = oirOverride.getPreference(0);
        return AppSettingsDefinitions.OIROverride.fromInt(value);
    }

    /**
     * Returns the configured TIP enabled value
     *
     * @return the TIP enabled value
     */
    public static boolean getTIPEnabled() {
        return tipEnabled.getPreference(false);
    }

    /**
     * Returns the configured TIR override value
     *
     * @return the TIR override value
     */
    public static AppSettingsDefinitions.TIROverride getTIROverride() {
        Integer value = tirOverride.getPreference(0);
        return AppSettingsDefinitions.TIROverride.fromInt(value);
    }


    /**
     * Get the pending first time welcome notification type
     */
    public static int getFirstTimeWelcomeNotificationType(Context context) {
        return getInt(context,
                "preferences_next_first_time_welcome_notification_type", -1);
    }

    /**
     * Sets the pending first time welcome notification type
     */
    public static void setFirstTimeWelcomeNotificationType(
            Context context, int welcomeNotificationType) {
        putInt(context,
                "preferences_next_first_time_welcome_notification_type",
                welcomeNotificationType);
    }

    /**
     * Get the pending first time welcome notification time
     */
    public static long getFirstTimeWelcomeNotificationTime(Context context) {
        return getLong(context, "preferences_next_first_time_welcome_notification_time", -1);
    }

    /**
     * Sets the pending first time welcome notification time
     */
    public static void setFirstTimeWelcomeNotificationTime(Context context, long time) {
        putLong(context, "preferences_next_first_time_welcome_notification_time", time);
    }

    /**
     * Get the should show first time dialog value
     */
    public static boolean getShouldShowFirstTimeWelcomeDialog(Context context) {
        return getBoolean(context, "preferences_should_show_first_time_welcome_dialog", true);
    }

    /**
     * Set the should show first time dialog value
     */
    public static void setShouldShowFirstTimeWelcomeDialog(Context context, boolean shouldShow) {
        putBoolean(context, "preferences_should_show_first_time_welcome_dialog", shouldShow);
    }

    /**
     * Get the last application version
     *
     * @return string with application version
     */
    public static String getLastApplicationVersion(final Context context) {
        return getString(context, "last_application_version", "");
    }

    /**
     * Set the last application version
     *
     * @param version application version
     */
    public static void setLastApplicationVersion(final Context context, final String version) {
        putString(context, "last_application_version", version);
    }

    public static String getLastAppVersionCheckedDefaultSms(final Context context) {
        return getString(context, "last_app_version_checked_default_sms", "");
    }

    public static void setLastAppVersionCheckedDefaultSms(final Context context, final String version) {
        putString(context, "last_app_version_checked_default_sms", version);
    }

    /**
     * Get the last application version name
     *
     * @return string with application version name
     */
    public static String getLastAppVersionName(final Context context) {
        return getString(context, "last_app_version_name", "");
    }

    /**
     * Set the last application version name
     *
     * @param version application version name
     */
    public static void setLastAppVersionName(final Context context, final String version) {
        putString(context, "last_app_version_name", version);
    }

    /**
     * Get the notification privacy value
     */
    public static boolean getNotificationPrivacy(final Context context) {
        return getBoolean(context, "setting_notification_privacy", false);
    }

    /**
     * Sets the notification privacy
     */
    public static void setNotificationPrivacy(final Context context, final boolean value) {
        putBoolean(context, "setting_notification_privacy", value);
    }

    /**
     * Get the rate try state
     */
    public static RateManager.RateTry getGooglePlayRateTry(final Context context) {
        int index = getInt(context, "google_play_rate_try", RateManager.RateTry.FIRST_RUN.ordinal());
        return index >= RateManager.RateTry.values().length
                ? RateManager.RateTry.FIRST_RUN
                : RateManager.RateTry.values()[index];
    }

    /**
     * Sets the Google Play flow rate try state
     */
    public static void setGooglePlayRateTry(final Context context, final RateManager.RateTry value) {
        putInt(context, "google_play_rate_try", value.ordinal());
    }

    /**
     * Get the flag to find out if stickers need to update images
     */
    public static boolean getStickersNeedToUpdateImagesState(final Context context) {
        return getBoolean(context, "stickers_need_to_update_images", false);
    }

    /**
     * Set the flag to find out if stickers need to update images
     */
    public static void setStickersNeedToUpdateImagesState(final Context context, final boolean state) {
        putBoolean(context, "stickers_need_to_update_images", state);
    }

    /**
     * Get the flag to find out if plugins need to update images
     */
    public static boolean getPluginsNeedToUpdateImagesState(final Context context) {
        return getBoolean(context, "plugins_need_to_update_images", false);
    }

    /**
     * Set the flag to find out if plugins need to update images
     */
    public static void setPluginsNeedToUpdateImagesState(final Context context, final boolean state) {
        putBoolean(context, "plugins_need_to_update_images", state);
    }

    /**
     * Get the last server stored
     */
    public static String getManualLoginLastServer(Context context) {
        return PreferencesHelper.getString(context, "last_server", "None");
    }

    /**
     * Store the last server
     */
    public static void setManualLoginLastServer(Context context, String server) {
        putString(context, "last_server", server);
    }

    public static long getStickersLastUpdate() {
        return getLong(WmcApplication.getContext(), "stickers_last_update", -1);
    }

    public static void setStickersLastUpdate(long timestamp) {
        putLong(WmcApplication.getContext(), "stickers_last_update", timestamp);
    }

    public static long getPluginsLastUpdate() {
        return getLong(WmcApplication.getContext(), "plugins_last_update", -1);
    }

    public static void setPluginsLastUpdate(long timestamp) {
        putLong(WmcApplication.getContext(), "plugins_last_update", timestamp);
    }

    public static long getClientSettingsXMLLastUpdate(Context context) {
        return getLong(context, "client_settings_last_successful_update", -1);
    }

    public static void setClientSettingsXMLLastUpdate(Context context, long timestamp) {
        putLong(context, "client_settings_last_successful_update", timestamp);
    }

    public static void setBatchInvitesFirstTimeAppOpened(Context context, long timestamp) {
        putLong(context, "batch_invites_first_time_app_opened", timestamp);
    }

    public static long getBatchInvitesFirstTimeAppOpened(Context context) {
        return getLong(context, "batch_invites_first_time_app_opened", 0);
    }

    public static int getBatchInvitesLastNotificationPromptTime(Context context) {
        return getInt(
                context,
                "batch_invites_last_notification_prompt_time", -1);
    }

    public static void setBatchInvitesLastNotificationPromptTime(Context context, int invites) {
        putInt(context, "batch_invites_last_notification_prompt_time", invites);
    }

    public static boolean isBatchInvitesEnabled(Context context) {
        return getBoolean(context, "batch_invites_enabled", false);
    }

    public static void setBatchInvitesEnabled(Context context, boolean enabled) {
        putBoolean(
                context,
                "batch_invites_enabled",
                enabled);
    }

    public static boolean isBetaRecruitmentEnabled(Context context) {
        return getBoolean(context, "beta_recruitment_enabled", false);
    }

    public static void setBetaRecruitmentEnabled(Context context, boolean enabled) {
        putBoolean(
                context,
                "beta_recruitment_enabled",
                enabled);
    }

    public static void setBetaRecruitmentFirstTimeEnabled(Context context, long timestamp) {
        putLong(context, "beta_recruitment_first_time_enabled", timestamp);
    }

    public static long getBetaRecruitmentFirstTimeEnabled(Context context) {
        return getLong(context, "beta_recruitment_first_time_enabled", 0);
    }

    public static int getBetaRecruitmentLastNotificationPromptTime(Context context) {
        return getInt(
                context,
                "beta_recruitment_last_notification_prompt_time", -1);
    }

    public static void setBetaRecruitmentLastNotificationPromptTime(Context context, int invites) {
        putInt(context, "beta_recruitment_last_notification_prompt_time", invites);
    }

    /**
     * Set user address
     *
     * @param myUri My user address
     */
    public static void setMyUri(String myUri) {
        putString(WmcApplication.getContext(), "my_uri", myUri);
    }

    /**
     * Get user address
     *
     * @return My user address
     */
    public static String getMyUri() {
        return getString(WmcApplication.getContext(), "my_uri", "");
    }

    /**
     * Clear all OOBE overlay tours, so all are not going to be shown again
     *
     * @param context Context to access preferences
     */
    public static void clearAllOobeOverlayTours(Context context) {
        putBoolean(context, "oobe_chatlist_tour", true);
        putBoolean(context, "oobe_composer_single_tour", true);
        putBoolean(context, "oobe_composer_group_tour", true);
        putBoolean(context, "oobe_tech_switch_mode_tour", true);
        putBoolean(context, "oobe_replace_messaging_tour", true);
    }

    /**
     * Set last known kit kat default app on startup
     */
    public static void setLastStartupKitKatDefaultApp(Context context, String packageName) {
        putString(context, "last_startup_kit_kat_default_app", packageName);
    }

    /**
     * Get last known kit kat default app on startup
     */
    public static String getLastStartupKitKatDefaultApp(Context context) {
        return getString(context, "last_startup_kit_kat_default_app", null);
    }

    /**
     * Set original kit kat default app
     */
    public static void setKitKatOriginalDefaultApp(Context context, String packageName) {
        if (packageName == null) {
            putString(context, "kit_kat_original_default_app", "");
        } else {
            putString(context, "kit_kat_original_default_app", packageName);
        }
    }

    /**
     * Get original kit kat default app, or null if none is stored
     */
    public static String getKitKatOriginalDefaultApp(Context context) {
        String returnValue = getString(context, "kit_kat_original_default_app", "");
        return TextUtils.isEmpty(returnValue) ? null : returnValue;
    }

    /**
     * Set if kit kat dialog chooser was presented or not
     */
    public static void setKitKatDialogChooser(Context context, boolean shown) {
        putBoolean(context, "kit_kat_dialog_chooser", shown);
    }

    /**
     * Get if kit kat dialog chooser was presented or not
     */
    public static boolean wasKitKatDialogChooserShown(Context context) {
        return getBoolean(context, "kit_kat_dialog_chooser", false);
    }

    /**
     * Set if a sticker store update is available or not
     */
    public static void setStickerStoreUpdateAvailable(Context context, boolean isAvailable) {
        putBoolean(context, "store_update_available", isAvailable);
    }

    /**
     * Check if sticker store update flag is defined
     */
    public static boolean alreadyCheckedForStickerStoreUpdates(Context context) {
        return contains(context, "store_update_available");
    }

    /**
     * Set if a plugin update is available or not
     */
    public static void setPluginUpdateAvailable(Context context, boolean isAvailable) {
        putBoolean(context, "plugin_update_available", isAvailable);
    }

    public static int getLastMessagePlusContactsCount(Context context) {
        return getInt(context, "message_plus_contacts_count", -1);
    }

    public static void setLastMessagePlusContactsCount(Context context, int count) {
        putInt(context, "message_plus_contacts_count", count);
    }

    /**
     * Set file path for gallery selection image
     */
    public static void setOutputFilePath(Context context, String filePath) {
        putString(context, "output_file_path", filePath);
    }

    /**
     * Get file path for gallery selection image
     */
    public static String getOutputFilePath(Context context) {
        return getString(context, "output_file_path", "");
    }

    /**
     * Set package requesting gallery
     */
    public static void setOpenRequestedByPackage(Context context, String packageName) {
        putString(context, "open_requested_by_package", packageName);
    }

    /**
     * Get next more applications url check date
     */
    public static long getNextMoreVodafoneAppsUrlCheckDate(Context context) {
        return getLong(context, "latest_more_vodafone_apps_url_check_date", 0);
    }

    /**
     * Set next more applications url check date
     */
    public static void setNextMoreVodafoneAppsUrlCheckDate(Context context, long date) {
        putLong(context, "latest_more_vodafone_apps_url_check_date", date);
    }

    /**
     * Get current more applications url session
     */
    public static String getCurrentMoreVodafoneAppsUrlSession(Context context) {
        return getString(context, "current_more_vodafone_apps_url_session", null);
    }

    /**
     * Set current more applications url session
     */
    public static void setCurrentMoreVodafoneAppsUrlSession(Context context, String session) {
        putString(context, "current_more_vodafone_apps_url_session", session);
    }

    /**
     * Get promotions run interval
     */
    public static long getPromotionsRunInterval(Context context) {
        return getLong(context, "promotions_run_interval_date", -1);
    }

    /**
     * Set promotions run interval
     */
    public static void setPromotionsRunInterval(Context context, long date) {
        putLong(context, "promotions_run_interval_date", date);
    }

    /**
     * Get last known settings upgrade version
     */
    public static int getSettingsUpgradeVersion(Context context) {
        return getInt(context, "settings_upgrade_version", 0);
    }

    /**
     * Set current settings upgrade version
     */
    public static void setSettingsUpgradeVersion(Context context, int value) {
        putInt(context, "settings_upgrade_version", value);
    }

    /**
     * Get last date of terms and conditions accepted
     */
    public static long getTermsAndConditionsLastAccepted(Context context) {
        return getLong(context, "terms_and_conditions_last_accepted", 0);
    }

    /**
     * Set latest date of terms and conditions accepted
     */
    public static void setTermsAndConditionsLastAccepted(Context context, long date) {
        putLong(context, "terms_and_conditions_last_accepted", date);
    }

    /**
     * Get Web Access battery optimizations last known timestamp
     */
    public static long getWebAccessBatteryOptimizationsLastTimestamp(Context context) {
        return getLong(context, "web_access_battery_optimizations_timestamp", 0);
    }

    /**
     * Set Web Access battery optimizations last known timestamp
     */
    public static void setWebAccessBatteryOptimizationsTimestamp(Context context, long date) {
        putLong(context, "web_access_battery_optimizations_timestamp", date);
    }

    /**
     * Store if a Call+ content should be shown as a message inside a one to one chat
     */
    public static boolean getShowCallPlusContentInChat(Context context) {
        return getBoolean(context, "show_call_plus_content_in_chat", true);
    }

    /**
     * Store if a Call+ content should be shown as a message inside a one to one chat
     */
    public static void setShowCallPlusContentInChat(Context context, boolean shouldShow) {
        putBoolean(context, "show_call_plus_content_in_chat", shouldShow);
    }

    /**
     * Get if Call+ tour was already shown to the user
     */
    public static boolean wasCallPlusTourShown(Context context) {
        return getBoolean(context, "call_plus_tour_shown", false);
    }

    /**
     * Set if CallPlus Tour was shown
     */
    public static void setCallPlusTourShown(Context context) {
        putBoolean(context, "call_plus_tour_shown", true);
    }

    /**
     * Gets phone imei
     */
    public static String getPhoneImei(Context context) {
        return getString(context, "phone_imei", "");
    }

    /**
     * Sets phone imei
     */
    public static void setPhoneImei(Context context, String imei) {
        if (!TextUtils.isEmpty(imei)) {
            putString(context, "phone_imei", imei);
        }
    }

    /**
     * Get the selected SIM
     */
    public static String getSelectedSim(Context context) {
        return getString(context, "selected_sim", "");
    }

    /**
     * Set the selected SIM
     */
    public static void setSelectedSim(Context context, String sim) {
        putString(context, "selected_sim", sim);
        MoreVodafoneAppsManager.getInstance().processAlarm();
    }

    /**
     * Check is selected sim exists
     */
    public static boolean alreadySelectedSim(Context context) {
        return contains(context, "selected_sim");
    }

    /**
     * Returns RCS state before entering SIM selection
     */
    public static boolean getRcseStateBeforeSelectingSim(Context context) {
        return getBoolean(context, "rcse_state_before_selecting_sim", false);
    }

    /**
     * Set current RCS state before entering SIM selection
     */
    public static void setRcseStateBeforeSelectingSim(Context context, boolean state) {
        putBoolean(context, "rcse_state_before_selecting_sim", state);
    }

    /**
     * Sets the All Basic Permissions have been accepted at least once state
     */
    public static void setAllBasicPermissionsAcceptedOnce(Context context, boolean enabled) {
        putBoolean(context, "preference_all_basic_permissions_accepted_once", enabled);
    }

    /**
     * Returns all Basic permissions have been accepted at least ones
     */
    public static boolean isAllBasicPermissionsAcceptedOnce(Context context) {
        return getBoolean(context, "preference_all_basic_permissions_accepted_once", false);
    }

    /**
     * True if battery optimization notification has been requested
     */
    public static boolean isBatteryNotificationRequested(Context context) {
        return getBoolean(context, "preference_battery_optimisations_requested_once", false);
    }

    /**
     * Sets that battery notification has been requested
     */
    public static void setBatteryNotificationRequested(Context context, boolean set) {
        putBoolean(context, "preference_battery_optimisations_requested_once", set);
    }

    /**
     * Get the requested Msisdn
     */
    public static String getRequestedMsisdn(Context context) {
        return getString(context, "requested_msisdn", "");
    }

    /**
     * Set the requested Msisdn
     */
    public static void setRequestedMsisdn(Context context, String msisdn) {
        putString(context, "requested_msisdn", msisdn);
    }

    /**
     * Get if wizard was shown from call plus
     */
    public static boolean wasWizardShownFromCallPlus(Context context) {
        return getBoolean(context, "wizard_shown_from_call_plus", false);
    }

    /**
     * Set if wizard was shown from call plus
     */
    public static void setWizardShownFromCallPlus(Context context, boolean wizardShownFromCallPlus) {
        putBoolean(context, "wizard_shown_from_call_plus", wizardShownFromCallPlus);
    }

    /**
     * Get the stored keyboard height
     */
    public static int getKeyboardHeight(int orientation) {
        return getInt(
                WmcApplication.getContext(),
                orientation == Configuration.ORIENTATION_LANDSCAPE
                        ? "height_keyboard_landscape"
                        : "height_keyboard_portrait",
                -1);
    }

    /**
     * Store keyboard height
     */
    public static void setKeyboardHeight(int orientation, int height) {
        putInt(
                WmcApplication.getContext(),
                orientation == Configuration.ORIENTATION_LANDSCAPE
                        ? "height_keyboard_landscape"
                        : "height_keyboard_portrait", height);
    }

    /**
     * Get share dialog last page
     */
    public static int getShareDialogLastPage(Context context) {
        return getInt(context, "share_dialog_last_page", 0);
    }

    /**
     * Set share dialog last open page
     */
    public static void setShareDialogLastPage(Context context, int shareDialogLastPage) {
        putInt(context, "share_dialog_last_page", shareDialogLastPage);
    }

    /**
     * Get if empty dialog should be shown or not
     */
    public static boolean getShowEmptySmsDialog(Context context) {
        return getBoolean(context, "preferences_show_empty_sms_dialog", true);
    }

    /**
     * Store if empty dialog should be shown or not
     */
    public static void setShowEmptySmsDialog(Context context, boolean shouldShow) {
        putBoolean(context, "preferences_show_empty_sms_dialog", shouldShow);
    }

    /**
     * Get if gallery composer toast was already shown
     */
    public static boolean getGalleryComposerToastShown(Context context) {
        return getBoolean(context, "gallery_composer_toast_already_shown", false);
    }

    /**
     * Set if gallery composer toast was already shown
     */
    public static void setGalleryComposerToastShown(Context context, boolean isGalleryComposerToastShown) {
        putBoolean(context, "gallery_composer_toast_already_shown", isGalleryComposerToastShown);
    }

    /**
     * Get if Beta Invite notification should be shown or not
     */
    public static boolean getShowBetaInviteNotification(Context context) {
        return getBoolean(context, "preferences_show_beta_invite_notification", true);
    }

    /**
     * Store if Beta Invite notification should be shown or not
     */
    public static void setShowBetaInviteNotification(Context context, boolean shouldShow) {
        putBoolean(context, "preferences_show_beta_invite_notification", shouldShow);
    }

    /**
     * Get the stored notification led color
     */
    public static int getNotificationLedColor() {
        return getInt(WmcApplication.getContext(), "notification_led_color", Color.GREEN);
    }

    /**
     * Store notification led color
     */
    public static void setNotificationLedColor(int color) {
        putInt(WmcApplication.getContext(), "notification_led_color", color);
    }

    public static boolean getWebAccessWasAvailableOnce(Context context) {
        return getBoolean(context, "web_access_was_available_once", false);
    }

    public static void setWebAccessWasAvailableOnce(Context context, boolean wasAvailable) {
        putBoolean(context, "web_access_was_available_once", wasAvailable);
    }

    public static int getAppInitializeCount() {
        return getInt(WmcApplication.getContext(), "app_initialize_count", 0);
    }

    public static void incrementAppInitializeCount() {
        putInt(WmcApplication.getContext(), "app_initialize_count", getAppInitializeCount() + 1);
    }

    public static boolean wasStorageMigrationCompleted(Context context) {
        return getBoolean(context, "storage_migration_completed", false);
    }

    public static void setStorageMigrationCompleted(Context context) {
        putBoolean(context, "storage_migration_completed", true);
    }

    public static int getStickerStoreState(Context context) {
        return getInt(context, "sticker_store_state", -1);
    }

    public static void setStickerStoreState(Context context, int state) {
        putInt(context, "sticker_store_state", state);
    }

    public static void setWebAccessConnectionNotificationEnabled(Context context, boolean enabled) {
        putBoolean(context, "web_access_connection_notification_enabled", enabled);
    }

    public static boolean isWebAccessConnectionsNotificationEnabled(Context context) {
        return getBoolean(context, "web_access_connection_notification_enabled", false);
    }

    /**
     * Gets alias for SIM card on device
     *
     * @param context Context to get preferences
     * @param simSubscriberId SIM Subscriber id to find the alias
     * @return The alias of the requested SIM Card
     */
    public static String getAliasForSimCard(Context context, String simSubscriberId) {
        String aliasToReturn = "";
        try {
            String savedAliases = getString(context, "sim_cards_aliases", "");
            if (!TextUtils.isEmpty(savedAliases)) {
                JSONArray jsonArray = new JSONArray(savedAliases);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject simAliasJson = (JSONObject) jsonArray.get(i);
                    String id = simAliasJson.getString("id");
                    if (id.equals(simSubscriberId)) {
                        aliasToReturn = simAliasJson.getString("alias");
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            Logger.debug("Preferences", "Unable to parse sims aliases");
            putString(context, "sim_cards_aliases", "");
        }
        return aliasToReturn;
    }

    /**
     * Persists given alias for a SIM Card
     *
     * @param context Context to get preferences
     * @param simSubscriberId SIM Subscriber id to persist alias
     * @param alias Alias to save in SIM Card entry
     */
    public static void setAliasForSimCard(Context context, String simSubscriberId, String alias) {
        String savedAliases = getString(context, "sim_cards_aliases", "");
        JSONArray cardsAliasesArray;
        try {
            if (TextUtils.isEmpty(savedAliases)) {
                cardsAliasesArray = new JSONArray();
            } else {
                cardsAliasesArray = new JSONArray(savedAliases);
            }
        } catch (JSONException e) {
            Logger.debug("Preferences", "Unable to parse current sims aliases");
            cardsAliasesArray = new JSONArray();
        }

        try {
            for (int i = 0; i < cardsAliasesArray.length(); i++) {
                JSONObject simAliasJson = (JSONObject) cardsAliasesArray.get(i);
                String id = simAliasJson.getString("id");
                if (id.equals(simSubscriberId)) {
                    simAliasJson.put("alias", alias);
                    putString(context, "sim_cards_aliases", cardsAliasesArray.toString());
                    return;
                }
            }

            JSONObject simAlias = new JSONObject();
            simAlias.put("id", simSubscriberId);
            simAlias.put("alias", alias);
            cardsAliasesArray.put(simAlias);
            putString(context, "sim_cards_aliases", cardsAliasesArray.toString());
        } catch (JSONException e) {
            Logger.debug("Preferences", "Unable to parse sims aliases");
            putString(context, "sim_cards_aliases", "");
        }
    }

    /**
     * Sets if campaigns are enabled
     *
     * @param context Context to get preferences
     * @param enabled Whether campaigns are enabled or not
     */
    public static void setCampaignsEnabled(Context context, boolean enabled) {
        putBoolean(context, "campaigns_enabled", enabled);
    }

    /**
     * Returns if campaigns are enabled
     *
     * @param context Context to get preferences
     *
     * @return True if campaigns are enabled, false otherwise
     */
    public static boolean isCampaignsEnabled(Context context) {
        return getBoolean(context, "campaigns_enabled", true);
    }

    /**
     * Returns RCS state before changing default SMS app
     */
    public static boolean getRcseStateBeforeChangingDefaultSmsApp(Context context) {
        return getBoolean(context, "rcse_state_before_changing_default_sms_app", false);
    }

    /**
     * Set current RCS state before changing default SMS app
     */
    public static void setRcseStateBeforeChangingDefaultSmsApp(Context context, boolean state) {
        putBoolean(context, "rcse_state_before_changing_default_sms_app", state);
    }

    /**
     * Get last MSISDN request timestamp
     */
    public static long getLastMsisdnRequestTimestamp(Context context) {
        return getLong(context, "last_msisdn_request_timestamp", 0);
    }

    /**
     * Set last MSISDN request timestamp
     */
    public static void setLastMsisdnRequestTimestamp(Context context, long date) {
        putLong(context, "last_msisdn_request_timestamp", date);
    }

    /**
     * Is last MSISDN requested first time
     */
    public static boolean isLastMsisdnRequestedFirstTime(Context context) {
        return getBoolean(context, "last_msisdn_requested_first_time", true);
    }

    /**
     * Disable last MSISDN requested first time
     */
    public static void disableLastMsisdnRequestedFirstTime(Context context) {
        putBoolean(context, "last_msisdn_requested_first_time", false);
    }

    /**
     * Enable last MSISDN requested first time
     */
    public static void enableLastMsisdnRequestedFirstTime(Context context) {
        putBoolean(context, "last_msisdn_requested_first_time", true);
    }

    public static long getProvisioningAlarmTimestamp(Context context) {
        return getLong(context, "provisioning_alarm_timestamp", 0);
    }

    public static void setProvisioningAlarmTimestamp(Context context, long date) {
        putLong(context, "provisioning_alarm_timestamp", date);
    }

    /**
     * Get default country code
     */
    public static String getDefaultCountryCode(Context context) {
        return PreferencesHelper.getString(context, "preferences_default_country_code", "");
    }

    /**
     * Set default country code
     */
    public static void setDefaultCountryCode(Context context, String countryCode) {
        putString(context, "preferences_default_country_code", countryCode);
    }

    /**
     * Get network whitelist
     */
    public static String getNetworkWhitelist(Context context) {
        return PreferencesHelper.getString(context, "network_whitelist", "");
    }

    /**
     * Set network whitelist
     */
    public static void setNetworkWhitelist(Context context, String networksMccMnc) {
        putString(context, "network_whitelist", networksMccMnc);
    }

    /**
     * Get reporting environment airship value
     */
    public static int getReportingEnvironmentAirship(Context context) {
        return PreferencesHelper.getInt(context, "reporting_environment_airship", 0);
    }

    /**
     * Set reporting environment airship value
     */
    public static void setReportingEnvironmentAirship(Context context, int environment) {
        putInt(context, "reporting_environment_airship", environment);
    }

    /**
     * Get Airship SDK channel ID
     */
    public static String getAirshipSdkChannelId(Context context) {
        return PreferencesHelper.getString(context, "channel id airship", "");
    }

    /**
     * Set Airship SDK channel ID
     */
    public static void setAirshipSdkChannelId(Context context, String channelId) {
        putString(context, "channel id airship", channelId);
    }
    
    /**
     * Get the last crash dump sent timestamp
     */
    public static long getLastCrashDumpSentTimestamp(Context context) {
        return getLong(context, "preferences_last_crash_dump_sent", 0);
    }

    /**
     * Set last crash dump sent timestamp
     */
    public static void setLastCrashDumpSentTimestamp(Context context, long date) {
        putLong(context, "preferences_last_crash_dump_sent", date);
    }

    /**
     * Get push notification is supported or not
     */
    public static boolean hasPushNotificationSupport(Context context) {
        return getBoolean(context, "push_notification_support", true);
    }

    /**
     * Set push notification is supported or not
     */
    public static void setPushNotificationSupport(Context context, boolean pushNotificationSupport) {
        putBoolean(context, "push_notification_support", pushNotificationSupport);
    }

    /**
     * Get whether web phase out dialog was shown or not
     */
    public static boolean wasWebPhaseOutDialogShown(Context context) {
        return getBoolean(context, "web_phase_out_dialog_shown", false);
    }

    /**
     * Set web phase out dialog was shown
     */
    public static void setWebPhaseOutDialogShown(Context context, boolean shown) {
        putBoolean(context, "web_phase_out_dialog_shown", shown);
    }

    /**
     * Set draft for single chat
     * @param context
     * @param draft
     */
    public static void setDraftForSingleChat(Context context,String draft){
        putString(context, "preferences_single_chat_composer", draft);
    }

    /**
     * Get draft for group chat
     * @param context
     * @return string
     */
    public static String getDraftForGroupChat(Context context){
        return getString(context ,"preferences_group_chat_composer","");
    }

    /**
     * Set draft for group chat
     * @param context
     * @param draft
     */
    public static void setDraftForGroupChat(Context context,String draft){
        putString(context ,"preferences_group_chat_composer",draft);

    }


    /**
     * The record HD video modes under the name some callers use.
     */
    public static final class RecordHdVideo {
        public static final RecordHdVideoMode DEFAULT_HD_ON = RecordHdVideoMode.DEFAULT_HD_ON;
        public static final RecordHdVideoMode DEFAULT_HD_OFF = RecordHdVideoMode.DEFAULT_HD_OFF;

        private RecordHdVideo() {
        }
    }

    /**
     * Maximum MMS size of the active SIM
     */
    public static int getMaxMmsSize() {
        return getMyMaxMmsSize();
    }

    /**
     * Checks if sms with download link feature should be enabled
     */
    public static boolean getSmsWithDownloadLinkPreference(Context context) {
        return getBoolean(context, "sms_with_download_link", true);
    }

    public static void setNotificationInBackground(Context context, boolean enabled) {
        putBoolean(context, "settings_notification_background", enabled);
    }

    public static void setNotificationInForeground(Context context, boolean enabled) {
        putBoolean(context, "settings_notification_foreground", enabled);
    }

    public static void setNotificationInChat(Context context, boolean enabled) {
        putBoolean(context, "settings_notification_chat", enabled);
    }

    /**
     * True if a notification is shown when a sent chat message is delivered
     */
    public static boolean hasDeliveredNotificationInChat(Context context) {
        return getBoolean(context, "settings_notification_delivered_chat", false);
    }

    public static void setDeliveredNotificationInChat(Context context, boolean enabled) {
        putBoolean(context, "settings_notification_delivered_chat", enabled);
    }

    public static void setLowercaseGreekInSms(Context context, boolean enabled) {
        putBoolean(context, "use_lowercase_Greek_in_SMS", enabled);
    }

    /**
     * True if the composer accepts several lines (Enter inserts a new line)
     */
    public static boolean isMultilineActive(Context context) {
        return getBoolean(context, Values.APP_MODULES_ARG_SETTINGS_CHAT_MULTILINE_INPUT, false);
    }

    /**
     * True if native SMS are synchronized with the history
     */
    public static boolean isSmsSynchronizationActive() {
        return getBoolean(WmcApplication.getContext(), Values.APP_MODULES_ARG_SETTINGS_CHAT_SYNC_SMS, true);
    }

    /**
     * True if the dialog telling that the technology changed is still to be shown
     */
    public static boolean getShowTechnologyChangedDialog(Context context) {
        return getBoolean(context, "show_technology_changed_dialog", true);
    }

    /**
     * Index in {@link ImageResize.ImageSize} of the default size of pictures sent
     */
    public static int getFtPictureDefaultSize(Context context) {
        int index = getInt(context, "ft_picture_default_size", ImageResize.ImageSize.STANDARD.ordinal());
        return index >= 0 && index < ImageResize.ImageSize.values().length ? index : 0;
    }

    public static boolean shouldUseCustomVideoRecorder(Context context) {
        return getBoolean(context, "use_custom_video_recorder", true);
    }

    public static void setUseCustomVideoRecorder(Context context, boolean enabled) {
        putBoolean(context, "use_custom_video_recorder", enabled);
    }

    /**
     * True if only files of address book contacts are accepted automatically
     */
    public static boolean getFtAutoAcceptAddressBookOnlyCfg() {
        return getBoolean(WmcApplication.getContext(), "ft_auto_accept_address_book_only", false);
    }

    /**
     * Roaming access chosen by the user: 0 deny, 1 allow, 2 always ask
     */
    public static int getRoamingAccessType() {
        return getInt(WmcApplication.getContext(), "rcse_while_roaming", 2);
    }

    /**
     * Gets the user setting for the sms interception
     */
    public static boolean getSmsInterceptMode(Context context) {
        return getBoolean(context, "sms_intercept_active", false);
    }

    public static boolean isMasterSwitchEnabled() {
        return isRcseEnabled(WmcApplication.getContext());
    }

    public static boolean isAdXFirstRun() {
        return getBoolean(WmcApplication.getContext(), "preference_adx_is_first_run", true);
    }

    /**
     * True if a sticker store update is available
     */
    public static boolean getStickerStoreUpdateAvailable(Context context) {
        return getBoolean(context, "store_update_available", false);
    }

    public static String getVideoLibRemoteWhiteListFilePath() {
        return getString(WmcApplication.getContext(), "videolib_remote_whitelist_path", null);
    }

    public static void setVideoLibRemoteWhiteListFilePath(String path) {
        putString(WmcApplication.getContext(), "videolib_remote_whitelist_path", path);
    }

    public static long getVideoLibWhiteListLastUpdate() {
        return getLong(WmcApplication.getContext(), "videolib_whitelist_last_update", -1);
    }

    public static void setVideoLibWhiteListLastUpdate(long timestamp) {
        putLong(WmcApplication.getContext(), "videolib_whitelist_last_update", timestamp);
    }

    /**
     * Time the user joined the beta program, or -1 if not joined
     */
    public static long getBetaRecruitmentJoinTime(Context context) {
        return getLong(context, "beta_recruitment_join_time", -1);
    }

    public static boolean isBetaRecruitmentAlreadyJoined(Context context) {
        return getBetaRecruitmentJoinTime(context) != -1L;
    }
}
