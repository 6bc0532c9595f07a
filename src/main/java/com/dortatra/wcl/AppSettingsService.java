package com.dortatra.wcl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Pair;

import com.dortatra.wcl.sdk.appsettings.IAppSettings;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * This class acts as a facade for the IAppSettings implementation configured in the application meta-data.
 */
public final class AppSettingsService
{
    /**
     * Manifest meta-data key whose value is the fully qualified name of the IAppSettings
     * implementation.
     */
    private static final String META_APPSETTINGS = "com.dortatra.wcl.AppSettings";
    /**
     * Created on first use by instance() and then kept for the life of the process.
     */
    private static volatile IAppSettings sInstance = null;
    /**
     * -1 means the version has not been parsed yet. Each getter checks its own field, and
     * parseVersion fills all three together.
     */
    private static int sVersionMajor = -1;
    private static int sVersionMinor = -1;
    private static int sVersionBuild = -1;

    /**
     * Double-checked lazy creation of the configured IAppSettings. Every dynamic getter below goes
     * through here, so a misconfigured manifest only shows up on the first such call.
     */
    private static IAppSettings instance()
    {
        if (sInstance == null)
        {
            synchronized(AppSettingsService.class)
            {
                if (sInstance == null)
                {
                    // try to instantiate the configured class
                    final Context ctx = COMLib.getContext();
                    try
                    {
                        final ApplicationInfo app =
                                        ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                        // getString returns null when the key is absent, and Class.forName(null)
                        // then throws NullPointerException. That exception is caught and wrapped
                        // below.
                        final String className = app.metaData.getString(META_APPSETTINGS);
                        // The class needs an accessible no-argument constructor, otherwise
                        // newInstance throws.
                        final Object instance = Class.forName(className).newInstance();
                        // Throws ClassCastException if the configured class does not implement
                        // IAppSettings; the catch below wraps it as well.
                        sInstance = (IAppSettings) instance;
                    }
                    catch (Exception e)
                    {
                        // Every failure is rethrown unchecked, and sInstance stays null. The next
                        // call therefore tries the whole lookup again.
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return sInstance;
    }

    /**
     * Reports a change of the setting matching the given cached setting through {@link #notifySettingChanged(AppSetting)}.
     *
     * @param property the cached setting whose value has changed.
     */
    @Deprecated
    public static void invalidateCache(CachedSetting property)
    {
        // Translates a deprecated CachedSetting to the AppSetting of the same name. Any value
        // without a match sends no notification.
        AppSetting appSetting = null;
        // A null property throws NullPointerException here, because a switch on a null enum always
        // does.
        switch(property)
        {
            case CACHED_SETTING_TRIAL_ID:
                appSetting = AppSetting.APPSETTING_TRIAL_ID;
                break;
            case CACHED_SETTING_IS_REPORTING_ENABLED:
                appSetting = AppSetting.APPSETTING_IS_REPORTING_ENABLED;
                break;
            case CACHED_SETTING_FT_PLUGIN_REGEX_MAP:
                appSetting = AppSetting.APPSETTING_FT_PLUGIN_REGEX_MAP;
                break;
            default:
                break;
        }
        if(null != appSetting)
        {
            notifySettingChanged(appSetting);
        }
    }

    // -------- STATIC CONFIGURATION PROPERTIES

    /**
     * Get the preferred language, which may be used for user interface or speech recognition.
     *
     * @return A string containing the preferred language.
     */
    public static String getLanguage()
    {
        // Read on every call, so a later change of the default locale is reflected.
        return Locale.getDefault().getLanguage();
    }

    /**
     * Get the application name.
     *
     * @return A string containing the application name.
     */
    public static String getName()
    {
        // ApplicationInfo.name is the manifest android:name of the application element, not its
        // user-visible label. It is null when that attribute is absent.
        return COMLib.getContext().getApplicationInfo().name;
    }

    /**
     * Get the application version build number.
     *
     * @return The version build number.
     */
    public static int getVersionBuild()
    {
        // The first call of any version getter parses all three parts. A getter calls again only
        // while its own field is still -1.
        if (sVersionBuild == -1)
        {
            parseVersion();
        }

        return sVersionBuild;
    }

    /**
     * Get the application version major number.
     *
     * @return The version major number.
     */
    public static int getVersionMajor()
    {
        if (sVersionMajor == -1)
        {
            parseVersion();
        }

        return sVersionMajor;
    }

    /**
     * Get the application version minor number.
     *
     * @return The version minor number.
     */
    public static int getVersionMinor()
    {
        if (sVersionMinor == -1)
        {
            parseVersion();
        }

        return sVersionMinor;
    }

    // -------- DYNAMIC CONFIGURATION PROPERTIES

    /**
     * Get additional configuration settings.
     *
     * @param jobType The configuration job type.
     * @return A dictionary object containing key-value pairs of the additional configuration settings.
     */
    public static Map<String, String> getAdditionalConfigSettings(IAppSettings.ConfigJobType jobType)
    {
        // Like every dynamic getter below, this delegates to the configured implementation. It
        // throws RuntimeException if that implementation cannot be created.
        return instance().getAdditionalConfigSettings(jobType);
    }

    /**
     * Get the file path for Avatar files.
     *
     * @return A string containing the file path toward Avatar files.
     */
    public static String getAvatarFilesPath()
    {
        return instance().getAvatarFilesPath();
    }

    /**
     * Get the file path for received files.
     *
     * @return A string containing the file path toward received files.
     */
    public static String getReceivedFilesPath()
    {
        return instance().getReceivedFilesPath();
    }

    /**
     * Get the file path for a given sound type.
     *
     * @param soundType ordinal value for the sound type.
     * @param deviceId number of the caller.
     * @return A string containing the file path toward the sound file.
     */
    public static String getSoundFilePath(int soundType, String deviceId)
    {
        return instance().getSoundFilePath(soundType, deviceId);
    }

    /**
     * Get the configured string for a given string ID.
     *
     * @param stringId the ID of the string
     * @return A string containing the configured string.
     */
    public static String getString(int stringId)
    {
        return instance().getString(stringId);
    }

    /**
     * Get the file path for temporary files.
     *
     * @return A string containing the file path toward temporary files.
     */
    public static String getTemporaryFilesPath()
    {
        return instance().getTemporaryFilesPath();
    }

    /**
     * Get the configuration for automatically accept inbound file transfers.
     *
     * @return Configuration for automatically accept inbound file transfers.
     */
    public static int getFtAutoAcceptCfg()
    {
        return instance().getFtAutoAcceptCfg();
    }

    /**
     * Get the configuration for auto-accepting inbound file transfers from address book only.
     *
     * @return Configuration for auto-accepting inbound file transfers from address book only.
     */
    public static boolean getFtAutoAcceptAddressBookOnlyCfg()
    {
        return instance().getFtAutoAcceptAddressBookOnlyCfg();
    }

    /**
     * Get the configuration for autoaccept for mobile network (2G/3G/4G) file transfers and images.
     *
     * @return Configuration for auto-accept images for mobile network (2G/3G/4G) file transfers.
     */
    public static boolean getFtAutoAcceptMobileImagesCfg()
    {
        return instance().getFtAutoAcceptMobileImagesCfg();
    }

    /**
     * Get the configuration for auto-accept for mobile network (2G/3G/4G) file transfers and videos.
     *
     * @return Configuration for auto-accept videos for mobile network (2G/3G/4G) file transfers.
     */
    public static boolean getFtAutoAcceptMobileVideosCfg()
    {
        return instance().getFtAutoAcceptMobileVideosCfg();
    }

    /**
     * Get the configuration for auto-accept for mobile network (2G/3G/4G) file transfers and audio.
     *
     * @return Configuration for auto-accept audio for mobile network (2G/3G/4G) file transfers.
     */
    public static boolean getFtAutoAcceptMobileAudiosCfg()
    {
        return instance().getFtAutoAcceptMobileAudiosCfg();
    }

    /**
     * Get the configuration for auto-accept for mobile network (2G/3G/4G) file transfers and others.
     *
     * @return Configuration for auto-accept others for mobile network (2G/3G/4G) file transfers.
     */
    public static boolean getFtAutoAcceptMobileOtherCfg()
    {
        return instance().getFtAutoAcceptMobileOtherCfg();
    }

    /**
     * Get the configuration for auto-accept for Wi-Fi file transfers and images.
     *
     * @return Configuration for auto-accept images for Wi-Fi file transfers.
     */
    public static boolean getFtAutoAcceptWifiImagesCfg()
    {
        return instance().getFtAutoAcceptWifiImagesCfg();
    }

    /**
     * Get the configuration for auto-accept for Wi-Fi file transfers and videos.
     *
     * @return Configuration for auto-accept videos for Wi-Fi file transfers.
     */
    public static boolean getFtAutoAcceptWifiVideosCfg()
    {
        return instance().getFtAutoAcceptWifiVideosCfg();
    }

    /**
     * Get the configuration for auto-accept for Wi-Fi file transfers and audio.
     *
     * @return Configuration for auto-accept audio for Wi-Fi file transfers.
     */
    public static boolean getFtAutoAcceptWifiAudiosCfg()
    {
        return instance().getFtAutoAcceptWifiAudiosCfg();
    }

    /**
     * Get the configuration for auto-accept for Wi-Fi file transfers and others.
     *
     * @return Configuration for auto-accept others for Wi-Fi file transfers.
     */
    public static boolean getFtAutoAcceptWifiOtherCfg()
    {
        return instance().getFtAutoAcceptWifiOtherCfg();
    }

    /**
     * Get the configuration for auto-accept cellular roaming file transfers and images.
     *
     * @return Configuration for auto-accept images for cellular roaming file transfers.
     */
    public static boolean getFtAutoAcceptRoamingImagesCfg()
    {
        return instance().getFtAutoAcceptRoamingImagesCfg();
    }

    /**
     * Get the configuration for auto-accept cellular roaming file transfers and videos.
     *
     * @return Configuration for auto-accept videos for cellular roaming file transfers.
     */
    public static boolean getFtAutoAcceptRoamingVideosCfg()
    {
        return instance().getFtAutoAcceptRoamingVideosCfg();
    }

    /**
     * Get the configuration for auto-accept cellular roaming file transfers and audio.
     *
     * @return Configuration for auto-accept audio for cellular roaming file transfers.
     */
    public static boolean getFtAutoAcceptRoamingAudiosCfg()
    {
        return instance().getFtAutoAcceptRoamingAudiosCfg();
    }

    /**
     * Get the configuration for auto-accept cellular roaming file transfers and others.
     *
     * @return Configuration for auto-accept others for cellular roaming file transfers.
     */
    public static boolean getFtAutoAcceptRoamingOtherCfg()
    {
        return instance().getFtAutoAcceptRoamingOtherCfg();
    }

    /**
     * Get the mapping between media content types and regex patterns for the file transfer plugin. For example, the media type and regex
     * pairs can loosely resemble the following: {{IMAGE, *.jpeg}, {VIDEO, *.mp4}}
     *
     * @return a list holding the pairs of type of media and accompanying regular expression.
     */
    public static List<Pair<MediaType, String>> getFtPluginRegexMap()
    {
        // The returned list comes straight from the implementation. Whether it is a copy depends
        // on that implementation.
        return instance().getFtPluginRegexMap();
    }

    /**
     * Get the cellular network configuration for when using the client application in roaming cases.
     *
     * @return The ordinal value for the roaming access type for the client application.
     */
    public static int getRoamingAccessType()
    {
        return instance().getRoamingAccessType();
    }

    /**
     * Get the state of automatic acceptance for roaming inbound file transfers.
     *
     * @return A boolean indicating whether or not to automatically accept roaming inbound file transfers.
     */
    public static boolean getRoamingAutoAcceptCfg()
    {
        return instance().getRoamingAutoAcceptCfg();
    }

    /**
     * Get the active state for call synchronization.
     *
     * @return A boolean indicating whether or not call synchronization is active.
     */
    public static boolean isCallSynchronizationActive()
    {
        return instance().isCallSynchronizationActive();
    }

    /**
     * Get the active state for SMS synchronization.
     *
     * @return A boolean indicating whether or not SMS synchronization is active.
     */
    public static boolean isSmsSynchronizationActive()
    {
        return instance().isSmsSynchronizationActive();
    }

    /**
     * Query the configuration for SMS delivery report request.
     *
     * @return A boolean indicating whether or not the SMS delivery request is enabled.
     */
    @Deprecated
    public static boolean isSmsDeliveryReportActive()
    {
        return instance().isSmsDeliveryReportActive();
    }

    /**
     * Get the active state of SMS/MMS intercept service.
     *
     * @return A boolean indicating whether or not the service is active.
     */
    public static boolean isXmsInterceptActive()
    {
        return instance().isXmsInterceptActive();
    }

    /**
     * Get the configuration for MMS user settings.
     *
     * @return A boolean indicating whether or not MMS user settings are active.
     */
    public static boolean isMmsUserSettingsActive()
    {
        return instance().isMmsUserSettingsActive();
    }

    /**
     * Get the configuration for MMS delivery request.
     *
     * @return Configuration for MMS delivery request.
     */
    public static boolean isMmsRequestDeliveryReportActive()
    {
        return instance().isMmsRequestDeliveryReportActive();
    }

    /**
     * Get the configuration for MMS client send delivery.
     *
     * @return Configuration for MMS client send delivery.
     */
    public static boolean isMmsSendDeliveryReportActive()
    {
        return instance().isMmsSendDeliveryReportActive();
    }

    /**
     * Get the configuration for MMS read delivery request.
     *
     * @return Configuration for MMS read delivery request.
     */
    public static boolean isMmsRequestReadReportActive()
    {
        return instance().isMmsRequestReadReportActive();
    }

    /**
     * Get the configuration for MMS client send read.
     *
     * @return Configuration for MMS client send read.
     */
    public static boolean isMmsSendReadReportActive()
    {
        return instance().isMmsSendReadReportActive();
    }

    /**
     * Get the URL of the MMSC server.
     *
     * @return A string containing the URL of the MMSC server.
     */
    public static String getMmscUrl()
    {
        return instance().getMmscUrl();
    }

    /**
     * Get the MMS proxy host details.
     *
     * @return A string containing the host name proxying the MMS infrastructure.
     */
    public static String getMmsProxyHost()
    {
        return instance().getMmsProxyHost();
    }

    /**
     * Get the MMS proxy port.
     *
     * @return The port of the proxy to use to reach the MMS infrastructure.
     */
    public static int getMmsProxyPort()
    {
        return instance().getMmsProxyPort();
    }

    /**
     * Get Maximum MMS size.
     *
     * @return Maximum MMS size.
     */
    public static int getMaxMmsSize()
    {
        return instance().getMaxMmsSize();
    }

    /**
     * Get Auto accept configuration time in millis.
     *
     * @return Auto accept configuration time in millis.
     */
    public static long getMmsAutoAcceptCfgTimeMillis()
    {
        return instance().getMmsAutoAcceptCfgTimeMillis();
    }

    /**
     * Get Auto accept configuration time in millis when roaming.
     *
     * @return Auto accept configuration time in millis when roaming.
     */
    public static long getMmsRoamingAutoAcceptCfgTimeMillis()
    {
        return instance().getMmsRoamingAutoAcceptCfgTimeMillis();
    }

    /**
     * Get the video quality used on mobile network.
     *
     * @return The video quality used on mobile network
     */
    public static int getVideoQualityCellular()
    {
        return instance().getVideoQualityCellular();
    }

    /**
     * Get the video quality used on Wifi network.
     *
     * @return The video quality used on Wifi network
     */
    public static int getVideoQualityWideband()
    {
        return instance().getVideoQualityWideband();
    }

    /**
     * Get the Wifi SSIDs for VoWiFi.
     *
     * @return A list of Wifi SSIDs authorized for VoWiFi service.
     */
    public static List<String> getVoiceOverWiFiSSIDs()
    {
        return instance().getVoiceOverWifiSSIDs();
    }

    /**
     * Get the state for the master switches.
     *
     * @return The state for the master switches.
     */
    public static boolean isMasterSwitchEnabled()
    {
        return instance().isMasterSwitchEnabled();
    }

    /**
     * Get the Primary Device state.
     *
     * @return A boolean indicating whether or not this is the primary device.
     */
    public static boolean isPrimaryDevice()
    {
        return instance().isPrimaryDevice();
    }

    /**
     * Get the enablement state for sending IMDN notification to peer.
     *
     * @return The enablement state for sending IMDN notification to peer.
     */
    public static boolean isSendImDisplayNotificationEnabled()
    {
        return instance().isSendImDisplayNotificationEnabled();
    }

    /**
     * Get the enablement state for using the last active status.
     *
     * @return The enablement state for using the last active status.
     */
    public static boolean isUseLastActiveEnabled()
    {
        return instance().isUseLastActiveEnabled();
    }

    /**
     * Get the first run state.
     *
     * @return The first run state.
     */
    public static boolean isFirstRun()
    {
        return instance().isFirstRun();
    }

    /**
     * Query the enablement for reporting (such as Analytics).
     *
     * @return A boolean indicating whether or not the reporting is enabled for the client.
     */
    public static boolean isReportingEnabled()
    {
        return instance().isReportingEnabled();
    }

    /**
     * Query if SMS delivery reports are enabled.
     *
     * @return true if SMS delivery reports are enabled
     */
    public static boolean isSMSDeliveryReportsEnabled()
    {
        return instance().isSMSDeliveryReportsEnabled();
    }

    /**
     * Query if the video sharing service can be used over mobile network.
     *
     * @return true if the video sharing service can be used over mobile network
     */
    public static boolean isVideoShareMobileNetworkEnabled()
    {
        return instance().isVideoShareMobileNetworkEnabled();
    }

    /**
     * Query if the voice over Wifi network service is enabled.
     *
     * @return true if voice over Wifi is enabled
     */
    public static boolean isVoiceOverWiFiEnabled()
    {
        return instance().isVoiceOverWiFiEnabled();
    }

    /**
     * Get the configuration of log reporting towards Analytics.
     *
     * @return The corresponding ordinal value for the log reporting environment.
     */
    public static int getReportingEnvironment()
    {
        return instance().getReportingEnvironment();
    }

    /**
     * Get the override for Originating Identification Restriction (OIR) mode.
     *
     * @return the OIR override mode
     */
    public static int getOIROverride()
    {
        return instance().getOIROverride();
    }

    /**
     * Query if the Terminating Identify Presentation (TIP) feature is to be used.
     *
     * @return A boolean indicating whether or not the TIP feature is requested to be used.
     */
    public static boolean getTIPEnabled()
    {
        return instance().getTIPEnabled();
    }

    /**
     * Get the override for Terminating Identification Restriction (TIR) mode.
     *
     * @return the TIR override mode
     */
    public static int getTIROverride()
    {
        return instance().getTIROverride();
    }

    /**
     * Query the trial ID identifier.
     *
     * @return A string containing the trial ID identifier.
     */
    public static String getTrialId()
    {
        return instance().getTrialId();
    }

    /**
     * synchronized so concurrent getters cannot parse at the same time; parsing twice stores the
     * same values.
     */
    private static synchronized void parseVersion()
    {
        try
        {
            PackageInfo pInfo = COMLib.getContext().getPackageManager().getPackageInfo(COMLib.getContext().getPackageName(), 0);

            // Pattern.quote is needed because split takes a regex, and a bare "." would match
            // every character. Example: "2.5.113" gives major 2, minor 5, build 113; "3.1" gives
            // build 0. Each part must be a plain integer. A part such as "0-beta" makes
            // Integer.valueOf throw NumberFormatException, which is not caught here and reaches
            // the caller of the getter.
            String[] versionNumbers = pInfo.versionName.split(Pattern.quote("."));

            // In case the version is not fully described
            if (versionNumbers.length >= 1)
            {
                sVersionMajor = Integer.valueOf(versionNumbers[0]);
            }
            else
            {
                sVersionMajor = 0;
            }
            if (versionNumbers.length >= 2)
            {
                sVersionMinor = Integer.valueOf(versionNumbers[1]);
            }
            else
            {
                sVersionMinor = 0;
            }
            if (versionNumbers.length >= 3)
            {
                sVersionBuild = Integer.valueOf(versionNumbers[2]);
            }
            else
            {
                sVersionBuild = 0;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // All three parts become 0 instead of staying -1, so the getters do not retry the
            // lookup.
            sVersionMajor = 0;
            sVersionMinor = 0;
            sVersionBuild = 0;
        }
    }

    /**
     * Notifies the native side that the given setting has changed.
     */
    public native static void notifySettingChanged(AppSetting appSetting);

    /**
     * Only the codes 0 to 2 are mapped. fromInt follows declaration order, so fromInt(c.ordinal())
     * returns c only while the constants keep this order.
     */
    @Deprecated
    public static enum CachedSetting
    {
        CACHED_SETTING_TRIAL_ID,
        CACHED_SETTING_IS_REPORTING_ENABLED,
        CACHED_SETTING_FT_PLUGIN_REGEX_MAP;

        /**
         * Returns the CachedSetting enum for a given int.
         *
         * @param value the int value
         * @return the enum
         */
        public static CachedSetting fromInt(final int value)
        {
            // Unknown codes return null, and passing that null on to invalidateCache throws
            // NullPointerException.
            CachedSetting result = null;
            switch (value)
            {
                case 0:
                    result = CACHED_SETTING_TRIAL_ID;
                    break;
                case 1:
                    result = CACHED_SETTING_IS_REPORTING_ENABLED;
                    break;
                case 2:
                    result = CACHED_SETTING_FT_PLUGIN_REGEX_MAP;
                    break;
                default:
                    break;
            }
            return result;
        }
    }

    /**
     * Only the codes 0 to 4 are mapped. fromInt follows declaration order, so adding or reordering
     * constants requires the switch below to be updated to match.
     */
    public static enum AppSetting
    {
        APPSETTING_TRIAL_ID,
        APPSETTING_IS_REPORTING_ENABLED,
        APPSETTING_FT_PLUGIN_REGEX_MAP,
        APPSETTING_VOICE_OVER_WIFI_ENABLED,
        APPSETTING_VOICE_OVER_WIFI_SSIDS;

        /**
         * Returns the AppSetting enum for a given int.
         *
         * @param value the int value
         * @return the enum
         */
        public static AppSetting fromInt(final int value)
        {
            // Unknown codes return null instead of throwing.
            AppSetting result = null;
            switch (value)
            {
                case 0:
                    result = APPSETTING_TRIAL_ID;
                    break;
                case 1:
                    result = APPSETTING_IS_REPORTING_ENABLED;
                    break;
                case 2:
                    result = APPSETTING_FT_PLUGIN_REGEX_MAP;
                    break;
                case 3:
                    result = APPSETTING_VOICE_OVER_WIFI_ENABLED;
                    break;
                case 4:
                    result = APPSETTING_VOICE_OVER_WIFI_SSIDS;
                    break;
                default:
                    break;
            }
            return result;
        }
    }
}
