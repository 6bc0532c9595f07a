/*
 * Gives the rest of the library one static place to read and change app settings. Most getters and
 * setters hand off to a single AppSettingsDefault object. That object is built lazily by
 * reflection from a class name stored in the app manifest's meta-data. Typed setting-change
 * notifications turn each value into a SettingValue through its key and then pass it to native
 * code. Version numbers are parsed from the package versionName once and cached in static fields,
 * while language and name are read from the platform on each call. COMLib.getContext() must
 * already return a usable context before the first call that needs it.
 */
package com.dortatra.wcl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Pair;

import com.dortatra.wcl.api.settings.SettingKey;
import com.dortatra.wcl.api.settings.SettingValue;
import com.dortatra.wcl.api.settings.SyncSettingKey;
import com.dortatra.wcl.sdk.appsettings.AppSettingsDefault;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Raw types are needed because the native notify method takes SettingKey and SettingValue without
 * type arguments.
 */
@SuppressWarnings("rawtypes")
public final class AppSettingsHandler {

    /**
     * Marked volatile so that the unlocked first check in instance() sees a fully built object
     * once another thread has published it.
     */
    private static volatile AppSettingsDefault sInstance;

    /**
     * Meta-data key whose string value must be the fully qualified name of an AppSettingsDefault
     * subclass with an accessible no-argument constructor, as Class.newInstance requires.
     */
    private static final String META_APPSETTINGS = "com.dortatra.wcl.AppSettings";

    /**
     * Uses double-checked locking: the outer null check keeps later calls lock-free, and the inner
     * check stops two threads that both saw null from building two instances.
     */
    private static AppSettingsDefault instance() {
        if (sInstance == null) {
            synchronized (AppSettingsHandler.class) {
                if (sInstance == null) {
                    Context context = COMLib.getContext();
                    try {
                        final ApplicationInfo ai = context.getPackageManager()
                                .getApplicationInfo(context.getPackageName(),
                                        PackageManager.GET_META_DATA);
                        // If the manifest has no meta-data bundle, or the bundle has no entry for
                        // this key, one of these calls throws, and the catch below handles it.
                        String settingsClassName = ai.metaData.getString(META_APPSETTINGS);
                        // The cast throws ClassCastException when the named class is not an
                        // AppSettingsDefault, which is also caught below.
                        sInstance = (AppSettingsDefault) Class.forName(settingsClassName)
                                .newInstance();
                    } catch (Exception e) {
                        // Every setup failure is rethrown unchecked, and sInstance stays null.
                        // Each later call through instance() therefore tries the lookup again and
                        // throws again until the manifest entry resolves.
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        return sInstance;
    }

    /**
     * A value of -1 means the version has not been parsed yet. parseVersion assigns all three
     * fields in the same pass, so each getter only needs to test its own field.
     */
    private static int sVersionMajor = -1;
    private static int sVersionMinor = -1;
    private static int sVersionBuild = -1;

    /*
     * Public interface
     */

    /*
     * Functions to notify setting changes
     */
    public static <T> void notifySettingChanged(SyncSettingKey<T, Void, Void> key, T value) {
        // For keys without parameters, both parameter slots are passed to native code as null.
        notifySettingChanged(key, null, null, key.toSettingValue(value));
    }

    public static <T, Param1> void notifySettingChanged(SyncSettingKey<T, Param1, Void> key,
            Param1 param1, T value) {
        notifySettingChanged(key, param1, null, key.toSettingValue(value));
    }

    /**
     * Each overload relies on the key to convert the typed value with toSettingValue. The
     * parameter generics make the caller supply exactly as many parameters as the key declares.
     */
    public static <T, Param1, Param2> void notifySettingChanged(SyncSettingKey<T, Param1, Param2> key,
            Param1 param1, Param2 param2, T value) {
        notifySettingChanged(key, param1, param2, key.toSettingValue(value));
    }

    /**
     * Implemented natively, and receives the already converted value along with the key and up to
     * two parameters.
     */
    private static native void notifySettingChanged(SettingKey key,
            Object param1,
            Object param2,
            SettingValue settingValue);

    public static String getLanguage() {
        // Not cached, so a change to the default Locale shows up on the next call. The result is
        // the language code only, for example "en" for the locale en_US.
        return Locale.getDefault().getLanguage();
    }

    public static String getName() {
        Context context = COMLib.getContext();

        // ApplicationInfo.name comes from the application element's android:name attribute and is
        // null when the manifest does not declare one.
        return context.getApplicationInfo().name;
    }

    /**
     * The version is parsed on the first call. After a NameNotFoundException all three values
     * become 0, which is not -1, so parsing is not attempted again.
     */
    public static int getVersionBuild() {
        if (sVersionBuild == -1)
            parseVersion();

        return sVersionBuild;
    }

    public static int getVersionMajor() {
        if (sVersionMajor == -1)
            parseVersion();

        return sVersionMajor;
    }

    public static int getVersionMinor() {
        if (sVersionMinor == -1)
            parseVersion();

        return sVersionMinor;
    }

    /**
     * This and every delegate below go through instance(), so any of them can throw the
     * RuntimeException from the reflection setup on its first use.
     */
    public static Map<String, String> getAdditionalConfigSettings(AppSettingsDefault.ConfigJobType configJobType) {

        return instance().getAdditionalConfigSettings(configJobType);
    }

    public static String getAvatarFilesPath() {

        return instance().getAvatarFilesPath();
    }

    public static String getReceivedFilesPath() {

        return instance().getReceivedFilesPath();
    }

    public static String getSoundFilePath(int soundType, String soundName) {

        return instance().getSoundFilePath(soundType, soundName);
    }

    public static String getTemporaryFilesPath() {

        return instance().getTemporaryFilesPath();
    }

    public static AppSettingsDefault.FTAutoAccept getFtAutoAcceptCfg() {

        return instance().getFtAutoAcceptCfg();
    }

    public static boolean getFtAutoAcceptAddressBookOnlyCfg() {

        return instance().getFtAutoAcceptAddressBookOnlyCfg();
    }

    public static boolean getFtAutoAcceptMobileImagesCfg() {

        return instance().getFtAutoAcceptMobileImagesCfg();
    }

    public static boolean getFtAutoAcceptMobileVideosCfg() {

        return instance().getFtAutoAcceptMobileVideosCfg();
    }

    public static boolean getFtAutoAcceptMobileAudiosCfg() {

        return instance().getFtAutoAcceptMobileAudiosCfg();
    }

    public static boolean getFtAutoAcceptMobileOtherCfg() {

        return instance().getFtAutoAcceptMobileOtherCfg();
    }

    public static boolean getFtAutoAcceptWifiImagesCfg() {

        return instance().getFtAutoAcceptWifiImagesCfg();
    }

    public static boolean getFtAutoAcceptWifiVideosCfg() {

        return instance().getFtAutoAcceptWifiVideosCfg();
    }

    public static boolean getFtAutoAcceptWifiAudiosCfg() {

        return instance().getFtAutoAcceptWifiAudiosCfg();
    }

    public static boolean getFtAutoAcceptWifiOtherCfg() {

        return instance().getFtAutoAcceptWifiOtherCfg();
    }

    public static boolean getFtAutoAcceptRoamingImagesCfg() {

        return instance().getFtAutoAcceptRoamingImagesCfg();
    }

    public static boolean getFtAutoAcceptRoamingVideosCfg() {

        return instance().getFtAutoAcceptRoamingVideosCfg();
    }

    public static boolean getFtAutoAcceptRoamingAudiosCfg() {

        return instance().getFtAutoAcceptRoamingAudiosCfg();
    }

    public static boolean getFtAutoAcceptRoamingOtherCfg() {

        return instance().getFtAutoAcceptRoamingOtherCfg();
    }

    public static List<Pair<String, String>> getFtPluginRegexMap() {

        return instance().getFtPluginRegexMap();
    }

    public static AppSettingsDefault.RoamingAccess getRoamingAccessType() {

        return instance().getRoamingAccessType();
    }

    public static boolean getRoamingAutoAcceptCfg() {

        return instance().getRoamingAutoAcceptCfg();
    }

    public static boolean isCallSynchronizationActive() {

        return instance().isCallSynchronizationActive();
    }

    public static boolean isXmsInterceptActive() {

        return instance().isXmsInterceptActive();
    }

    public static boolean isMmsUserSettingsActive() {

        return instance().isMmsUserSettingsActive();
    }

    public static boolean isMmsRequestDeliveryReportActive() {

        return instance().isMmsRequestDeliveryReportActive();
    }

    public static boolean isMmsSendDeliveryReportActive() {

        return instance().isMmsSendDeliveryReportActive();
    }

    public static boolean isMmsRequestReadReportActive() {

        return instance().isMmsRequestReadReportActive();
    }

    public static boolean isMmsSendReadReportActive() {

        return instance().isMmsSendReadReportActive();
    }

    public static String getMmscUrl() {

        return instance().getMmscUrl();
    }

    public static String getMmsProxyHost() {

        return instance().getMmsProxyHost();
    }

    public static int getMmsProxyPort() {

        return instance().getMmsProxyPort();
    }

    public static int getMaxMmsSize() {

        return instance().getMaxMmsSize();
    }

    public static long getMmsAutoAcceptCfgTimeMillis() {

        return instance().getMmsAutoAcceptCfgTimeMillis();
    }

    public static long getMmsRoamingAutoAcceptCfgTimeMillis() {

        return instance().getMmsRoamingAutoAcceptCfgTimeMillis();
    }

    public static AppSettingsDefault.VideoQuality getVideoQualityCellular() {

        return instance().getVideoQualityCellular();
    }

    public static AppSettingsDefault.VideoQuality getVideoQualityWideband() {

        return instance().getVideoQualityWideband();
    }

    public static int getVideoShareAllowedNetworks() {

        return instance().getVideoShareAllowedNetworks();
    }

    public static List<String> getVoiceOverWiFiSSIDs() {

        // Passes straight through to the instance method, whose name is spelled
        // getVoiceOverWifiSSIDs.
        return instance().getVoiceOverWifiSSIDs();
    }

    public static String getFormattedString(int messageId,
            AppSettingsDefinitionsFormatData appSettingsDefinitionsFormatData) {

        return instance().getFormattedString(messageId, appSettingsDefinitionsFormatData);
    }

    public static boolean isEnhancedFCDEnabled() {

        return instance().isEnhancedFCDEnabled();
    }

    public static boolean isMasterSwitchEnabled() {

        return instance().isMasterSwitchEnabled();
    }

    public static boolean isPrimaryDevice() {

        return instance().isPrimaryDevice();
    }

    public static boolean isSendImDisplayNotificationEnabled() {

        return instance().isSendImDisplayNotificationEnabled();
    }

    public static boolean isUseLastActiveEnabled() {

        return instance().isUseLastActiveEnabled();
    }

    public static boolean isFirstRun() {

        return instance().isFirstRun();
    }

    public static boolean isReportingEnabled() {

        return instance().isReportingEnabled();
    }

    public static boolean isSMSDeliveryReportsEnabled() {

        return instance().isSMSDeliveryReportsEnabled();
    }

    public static boolean isSMSQueuedSyncEnabled() {

        return instance().isSMSQueuedSyncEnabled();
    }

    public static boolean isVoiceOverWiFiEnabled() {

        return instance().isVoiceOverWiFiEnabled();
    }

    public static boolean isCallWaitingEnabled() {

        return instance().isCallWaitingEnabled();
    }

    public static boolean isServiceEnabled(AppSettingsDefault.ServiceName serviceName) {

        return instance().isServiceEnabled(serviceName);
    }

    public static int getReportingEnvironment() {

        return instance().getReportingEnvironment();
    }

    public static AppSettingsDefault.OIROverride getOIROverride() {

        return instance().getOIROverride();
    }

    public static boolean getTIPEnabled() {

        return instance().getTIPEnabled();
    }

    public static AppSettingsDefault.TIROverride getTIROverride() {

        return instance().getTIROverride();
    }

    public static String getTrialId() {

        return instance().getTrialId();
    }

    /*
     * Private methods
     */
    private synchronized static void parseVersion() {
        // Synchronized so that two threads reaching an unparsed version at the same time do not
        // interleave the three assignments. The getters themselves read the fields without
        // locking.
        try {
            PackageInfo info = COMLib.getContext().getPackageManager()
                    .getPackageInfo(COMLib.getContext().getPackageName(), 0);

            // Splits on dots and hyphens. For example, "3.12.7-beta" gives ["3","12","7","beta"],
            // so major is 3, minor is 12 and build is 7, and any parts after the third are
            // ignored. The value "2.5" gives major 2 and minor 5, and build falls through to 0.
            String[] components = info.versionName.split("[.-]");

            // An array of length zero occurs when versionName contains only separators, such as
            // ".", because split drops trailing empty strings. In that case all three values
            // default to 0.
            if (components.length >= 1)
                sVersionMajor = Integer.valueOf(components[0]);
            else
                sVersionMajor = 0;

            if (components.length >= 2)
                sVersionMinor = Integer.valueOf(components[1]);
            else
                sVersionMinor = 0;

            if (components.length >= 3)
                sVersionBuild = Integer.valueOf(components[2]);
            else
                sVersionBuild = 0;

        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package should succeed. If it does not, zeros are stored so
            // that callers still get a defined version.
            sVersionMajor = 0;
            sVersionMinor = 0;
            sVersionBuild = 0;
        }
    }

    /*
     * Setters
     */
    public static void setFtAutoAcceptCfg(AppSettingsDefault.FTAutoAccept value) {

        // These setters only forward to the instance and do not call notifySettingChanged, so any
        // storage or notification depends on the AppSettingsDefault implementation.
        instance().setFtAutoAcceptCfg(value);
    }

    public static void setFtAutoAcceptAddressBookOnlyCfg(boolean value) {

        instance().setFtAutoAcceptAddressBookOnlyCfg(value);
    }

    public static void setFtAutoAcceptMobileImagesCfg(boolean value) {

        instance().setFtAutoAcceptMobileImagesCfg(value);
    }

    public static void setFtAutoAcceptMobileVideosCfg(boolean value) {

        instance().setFtAutoAcceptMobileVideosCfg(value);
    }

    public static void setFtAutoAcceptMobileAudiosCfg(boolean value) {

        instance().setFtAutoAcceptMobileAudiosCfg(value);
    }

    public static void setFtAutoAcceptMobileOtherCfg(boolean value) {

        instance().setFtAutoAcceptMobileOtherCfg(value);
    }

    public static void setFtAutoAcceptWifiImagesCfg(boolean value) {

        instance().setFtAutoAcceptWifiImagesCfg(value);
    }

    public static void setFtAutoAcceptWifiVideosCfg(boolean value) {

        instance().setFtAutoAcceptWifiVideosCfg(value);
    }

    public static void setFtAutoAcceptWifiAudiosCfg(boolean value) {

        instance().setFtAutoAcceptWifiAudiosCfg(value);
    }

    public static void setFtAutoAcceptWifiOtherCfg(boolean value) {

        instance().setFtAutoAcceptWifiOtherCfg(value);
    }

    public static void setFtAutoAcceptRoamingImagesCfg(boolean value) {

        instance().setFtAutoAcceptRoamingImagesCfg(value);
    }

    public static void setFtAutoAcceptRoamingVideosCfg(boolean value) {

        instance().setFtAutoAcceptRoamingVideosCfg(value);
    }

    public static void setFtAutoAcceptRoamingAudiosCfg(boolean value) {

        instance().setFtAutoAcceptRoamingAudiosCfg(value);
    }

    public static void setFtAutoAcceptRoamingOtherCfg(boolean value) {

        instance().setFtAutoAcceptRoamingOtherCfg(value);
    }

    public static void setRoamingAccessType(AppSettingsDefault.RoamingAccess roamingAccessType) {

        // The roaming access type is passed through unchanged; whether null is accepted depends on
        // the instance.
        instance().setRoamingAccessType(roamingAccessType);
    }

    public static void setRoamingAutoAcceptCfg(boolean value) {

        instance().setRoamingAutoAcceptCfg(value);
    }

    public static void setMmsAutoAcceptCfgTimeMillis(long value) {

        // The value is handed over as given, with no check of its range here.
        instance().setMmsAutoAcceptCfgTimeMillis(value);
    }

    public static void setMmsRoamingAutoAcceptCfgTimeMillis(long value) {

        instance().setMmsRoamingAutoAcceptCfgTimeMillis(value);
    }

    public static void setMaxMmsSize(int maxSizeInKB) {

        instance().setMaxMmsSize(maxSizeInKB);
    }

    public static void setVideoQualityCellular(AppSettingsDefault.VideoQuality videoQualityCellular) {

        instance().setVideoQualityCellular(videoQualityCellular);
    }

    public static void setVideoQualityWideband(AppSettingsDefault.VideoQuality videoQualityWideband) {

        instance().setVideoQualityWideband(videoQualityWideband);
    }

    public static void setVoiceOverWiFiSSIDs(List<String> ssidList) {

        // The list reference itself is forwarded; whether it is copied is up to the instance.
        instance().setVoiceOverWiFiSSIDs(ssidList);
    }

    public static void setSendImDisplayNotificationEnabled(boolean sendImDisplayNotification) {

        instance().setSendImDisplayNotificationEnabled(sendImDisplayNotification);
    }

    public static void setUseLastActiveEnabled(boolean useLastActive) {

        instance().setUseLastActiveEnabled(useLastActive);
    }

    public static void setReportingEnabled(boolean reportingEnabled) {

        instance().setReportingEnabled(reportingEnabled);
    }

    public static void setSMSDeliveryReportsEnabled(boolean value) {

        instance().setSMSDeliveryReportsEnabled(value);
    }

    public static void setVoiceOverWiFiEnabled(boolean value) {

        instance().setVoiceOverWiFiEnabled(value);
    }

    public static void setCallWaitingEnabled(boolean value) {

        instance().setCallWaitingEnabled(value);
    }
    
    public static void setTrialId(String trialId) {
    	
    	// Like every setter here, this one goes through instance() and can throw the same
    	// unchecked setup exception on first use.
    	instance().setTrialId(trialId);
    }
}
