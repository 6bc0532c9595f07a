package com.dortatra.wcl.sdk.appsettings;

import android.util.Pair;

import com.dortatra.wcl.MediaType;

import java.util.List;
import java.util.Map;

/**
 * Application settings used by the SDK
 */
public interface IAppSettings {
    /**
     * Extra key/value configuration for one job type. The stub returns an empty map for every
     * type.
     */
    Map<String, String> getAdditionalConfigSettings(final ConfigJobType jobType);

    /**
     * Get the path to the avatar files directory
     *
     * @return the path to the avatar files directory
     */
    public String getAvatarFilesPath();

    /**
     * Get the path to the received files directory
     *
     * @return the path to the received files directory
     */
    public String getReceivedFilesPath();

    /**
     * Get the path to a sound file according to the number and the sound type
     *
     * @param soundType The type of sound to play SOUNDTYPE_DIAL,SOUNDTYPE_BUSY
     * @param number    The called number
     *
     * @return the path to the sound file
     */
    public String getSoundFilePath(
            final int soundType, final String number);

    /**
     * Get the requested preformatted string given its id
     *
     * @param stringId The string id to retrieve
     *
     * @return the preformatted string
     */
    public String getString(final int stringId);

    /**
     * Get the path to the temporary files directory
     *
     * @return the path to the temporary files directory
     */
    public String getTemporaryFilesPath();

    /**
     * File transfer settings
     */
    /**
     * Get the FT auto-accept configuration
     *
     * @return one of the FT_AUTO_ACCEPT_* values
     */
    public int getFtAutoAcceptCfg();

    /**
     * Get the FT auto-accept address book only configuration
     *
     * @return true if ft auto accept only from address book
     */
    public boolean getFtAutoAcceptAddressBookOnlyCfg();

    /**
     * Get the FT auto-accept Mobile Network images content configuration
     *
     * @return true if ft auto-accept mobile network for images
     */
    public boolean getFtAutoAcceptMobileImagesCfg();

    /**
     * Get the FT auto-accept Mobile Network videos content configuration
     *
     * @return true if ft auto-accept mobile network for videos
     */
    public boolean getFtAutoAcceptMobileVideosCfg();

    /**
     * Get the FT auto-accept Mobile Network audios content configuration
     *
     * @return true if ft auto-accept mobile network for audios
     */
    public boolean getFtAutoAcceptMobileAudiosCfg();

    /**
     * Get the FT auto-accept Mobile Network others content configuration
     *
     * @return true if ft auto-accept mobile network for others
     */
    public boolean getFtAutoAcceptMobileOtherCfg();

    /**
     * Get the FT auto-accept WiFi images content configuration
     *
     * @return true if ft auto-accept wifi for images
     */
    public boolean getFtAutoAcceptWifiImagesCfg();

    /**
     * Get the FT auto-accept WiFi videos content configuration
     *
     * @return true if ft auto-accept wifi for videos
     */
    public boolean getFtAutoAcceptWifiVideosCfg();

    /**
     * Get the FT auto-accept WiFi audios content configuration
     *
     * @return true if ft auto-accept wifi for audios
     */
    public boolean getFtAutoAcceptWifiAudiosCfg();

    /**
     * Get the FT auto-accept WiFi others content configuration
     *
     * @return true if ft auto-accept wifi for others
     */
    public boolean getFtAutoAcceptWifiOtherCfg();

    /**
     * Get the FT auto-accept Roaming images content configuration
     *
     * @return true if ft auto-accept roaming for images
     */
    public boolean getFtAutoAcceptRoamingImagesCfg();

    /**
     * Get the FT auto-accept Roaming videos content configuration
     *
     * @return true if ft auto-accept roaming for videos
     */
    public boolean getFtAutoAcceptRoamingVideosCfg();

    /**
     * Get the FT auto-accept Roaming audios content configuration
     *
     * @return true if ft auto-accept roaming for audios
     */
    public boolean getFtAutoAcceptRoamingAudiosCfg();

    /**
     * Get the FT auto-accept Roaming others content configuration
     *
     * @return true if ft auto-accept roaming for others
     */
    public boolean getFtAutoAcceptRoamingOtherCfg();

    /**
     * Get the FT plugin regular expression map configuration
     *
     * @return the plugin regular expression configuration
     */
    public List<Pair<MediaType, String>> getFtPluginRegexMap();

    /**
     * Get Roaming Access Type
     *
     * @return one of the ROAMING_ACCESS_* values
     */
    public int getRoamingAccessType();

    /**
     * Get Roaming Auto Accept Status
     *
     * @return true if enabled
     */
    public boolean getRoamingAutoAcceptCfg();

    /**
     * Call settings
     */
    /**
     * Get Call Synchronization Status
     *
     * @return true if enabled
     */
    public boolean isCallSynchronizationActive();

    /**
     * SMS settings
     */
    /**
     * Get SMS Synchronization Status
     *
     * @return true if active
     */
    public boolean isSmsSynchronizationActive();

    /**
     * Get SMS Delivery Report Status
     *
     * @return true if active
     */
    @Deprecated
    public boolean isSmsDeliveryReportActive();

    /**
     * Get SMS Intercept Status
     *
     * @return true if active
     */
    public boolean isXmsInterceptActive();

    /**
     * MMS settings
     */
    /**
     * Get User Force MMS cfg
     *
     * @return true if enabled
     */
    public boolean isMmsUserSettingsActive();

    /**
     * Get MMS Delivery Report Status
     *
     * @return true if active
     */
    public boolean isMmsRequestDeliveryReportActive();

    /**
     * Get MMS Send Delivery Report Status
     *
     * @return true if active
     */
    public boolean isMmsSendDeliveryReportActive();

    /**
     * Get MMS Read Report Status
     *
     * @return true if active
     */
    public boolean isMmsRequestReadReportActive();

    /**
     * Get MMS Send Read Report Status
     *
     * @return true if active
     */
    public boolean isMmsSendReadReportActive();

    /**
     * Get MMSC URL
     *
     * @return the url
     */
    public String getMmscUrl();

    /**
     * Get MMS Proxy HOST
     *
     * @return the proxy host
     */
    public String getMmsProxyHost();

    /**
     * Get MMS Proxy PORT
     *
     * @return the proxy port
     */
    public int getMmsProxyPort();

    /**
     * Get MAX MMS Size
     *
     * @return the MMS max size
     */
    public int getMaxMmsSize();

    /**
     * Get MMS Auto Accept Time Period
     *
     * @return the auto accept time period in milliseconds
     */
    public long getMmsAutoAcceptCfgTimeMillis();

    /**
     * Get MMS Roaming Auto Accept Time Period
     *
     * @return the roaming auto accept time period in milliseconds
     */
    public long getMmsRoamingAutoAcceptCfgTimeMillis();

    /**
     * Video quality settings
     */
    /**
     * Get video quality setting for Cellular
     *
     * @return one of the VIDEO_QUALITY_* values
     */
    public int getVideoQualityCellular();

    /**
     * Get video quality setting for WideBand
     *
     * @return one of the VIDEO_QUALITY_* values
     */
    public int getVideoQualityWideband();

    /**
     * Get list of Wifi Network SSIDs over which to use Voice over Wi-Fi (if enabled)
     *
     * @return list of Wifi SSIDs.
     */
    public List<String> getVoiceOverWifiSSIDs();

    /**
     * Get Master Switch Status
     *
     * @return boolean (true == On, false == Off)
     */
    public boolean isMasterSwitchEnabled();

    /**
     * Get Primary Device Status
     *
     * @return boolean (true == primary device, false == secondary device)
     */
    public boolean isPrimaryDevice();

    /**
     * Get Send IM Display Notification Status
     *
     * @return boolean (true == On, false == Off)
     */
    public boolean isSendImDisplayNotificationEnabled();

    /**
     * Get Use Last Active device Status
     *
     * @return boolean (true == On, false == Off)
     */
    public boolean isUseLastActiveEnabled();

    /**
     * Determines if this is the first time running
     *
     * @return Returns true if this is the first run of the application
     */
    public boolean isFirstRun();

    /**
     * Test support
     */
    /**
     * Get Reporting JSON status
     *
     * @return boolean (true == enabled, false == disabled)
     */
    public boolean isReportingEnabled();

    /**
     * Get Test Report for SMS Delivery Status
     *
     * @return boolean (true == enabled, false == disabled)
     */
    public boolean isSMSDeliveryReportsEnabled();

    /**
     * Get VideoShare Mobile Network  Status
     *
     * @return boolean (true == On, false == Off)
     */
    public boolean isVideoShareMobileNetworkEnabled();

    /**
     * Returns one of the ReportingEnvironment values.
     */
    public int getReportingEnvironment();

    /**
     * Returns one of the OIROverride values.
     */
    public int getOIROverride();

    public boolean getTIPEnabled();

    /**
     * Returns one of the TIROverride values.
     */
    public int getTIROverride();

    public String getTrialId();

    public boolean isVoiceOverWiFiEnabled();

    /**
     * Each of these holders only groups int codes and cannot be instantiated. Because getters
     * return plain ints, out-of-range codes are not rejected by the compiler.
     */
    public final class ReportingEnvironment {
        public static final int REPORT_ENV_PRODUCTION = 0;
        public static final int REPORT_ENV_REFERENCE = 1;

        private ReportingEnvironment() {}
    }

    /**
     * Codes run from 0 to 2. OIROverride uses the same first three codes and adds OIR_HEADER as 3.
     */
    public final class TIROverride {
        public static final int TIR_OVERRIDE_AS_PROVIDED = 0;
        public static final int TIR_DO_NOT_RESTRICT = 1;
        public static final int TIR_ID = 2;

        private TIROverride() {}
    }

    public final class OIROverride {
        public static final int OIR_OVERRIDE_AS_PROVIDED = 0;
        public static final int OIR_DO_NOT_RESTRICT = 1;
        public static final int OIR_ID = 2;
        public static final int OIR_HEADER = 3;

        private OIROverride() {}
    }

    /**
     * Codes rise with quality, from LOW (0) to BEST (3), so comparing two values compares quality.
     */
    public final class VideoQuality {
        /**
         * Low video quality value
         */
        public static final int VIDEO_QUALITY_LOW = 0;
        /**
         * Average video quality value
         */
        public static final int VIDEO_QUALITY_AVERAGE = 1;
        /**
         * Good video quality value
         */
        public static final int VIDEO_QUALITY_GOOD = 2;
        /**
         * Best video quality value
         */
        public static final int VIDEO_QUALITY_BEST = 3;

        private VideoQuality() {}
    }

    /**
     * 0 denies, 1 allows and 2 asks each time. The stub returns ROAMING_ACCESS_ALLOW.
     */
    public final class RoamingAccess {
        /**
         * Deny value
         */
        public static final int ROAMING_ACCESS_DENY = 0;
        /**
         * Allow value
         */
        public static final int ROAMING_ACCESS_ALLOW = 1;
        /**
         * Always ask value
         */
        public static final int ROAMING_ACCESS_ALWAYS_ASK = 2;

        private RoamingAccess() {}
    }

    /**
     * DEFAULT is 0, so an uninitialized int field reads as the default setting.
     */
    public final class FTAutoAccept {
        /**
         * Default value
         */
        public static final int FT_AUTO_ACCEPT_DEFAULT = 0;
        /**
         * Yes value
         */
        public static final int FT_AUTO_ACCEPT_YES = 1;
        /**
         * No value
         */
        public static final int FT_AUTO_ACCEPT_NO = 2;

        private FTAutoAccept() {}
    }

    /**
     * The mapping from native codes lives in fromInt, not in ordinal(). A new constant needs its
     * own case there.
     */
    enum ConfigJobType {
        CONFIG_JOB_SMS,
        CONFIG_JOB_3GPP,
        CONFIG_JOB_SECONDARY;

        /**
         * Maps 0 to SMS, 1 to 3GPP and 2 to SECONDARY. Any other code, negative or larger, yields
         * null instead of throwing.
         */
        private static ConfigJobType fromInt(int nativeJobType) {
            switch (nativeJobType) {
                case 0:
                    return CONFIG_JOB_SMS;
                case 1:
                    return CONFIG_JOB_3GPP;
                case 2:
                    return CONFIG_JOB_SECONDARY;
                default:
                    return null;
            }
        }
    }

    /**
     * With the stub, getString(STRINGID_GEOLOCATION_SMSFORMAT) returns "stub-string-1".
     */
    final class StringId {
        public static final int STRINGID_FTHTTP_SMSFORMAT = 0;
        public static final int STRINGID_GEOLOCATION_SMSFORMAT = 1;

        private StringId() {}
    }

    /**
     * Codes 0 to 6 for getSoundFilePath. The stub maps BUSY, CALLING, DIAL, END and WAITING to
     * files and returns an empty string for RINGING (4) and FAST_BUSY (6).
     */
    final class SoundType {
        public static final int SOUNDTYPE_BUSY = 0;
        public static final int SOUNDTYPE_CALLING = 1;
        public static final int SOUNDTYPE_DIAL = 2;
        public static final int SOUNDTYPE_END = 3;
        public static final int SOUNDTYPE_RINGING = 4;
        public static final int SOUNDTYPE_WAITING = 5;
        public static final int SOUNDTYPE_FAST_BUSY = 6;

        private SoundType() {}
    }
}
