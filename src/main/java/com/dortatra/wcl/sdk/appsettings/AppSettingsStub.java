package com.dortatra.wcl.sdk.appsettings;

import android.content.pm.PackageManager;
import android.util.Pair;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.MediaType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of the application settings
 */
public class AppSettingsStub
        implements IAppSettings {

    /**
     * Application first run status
     */
    private static boolean sFirstRun = true;

    /**
     * Returns a new, empty, modifiable map on every call, whatever the job type, including null.
     */
    @Override
    public Map<String, String> getAdditionalConfigSettings(final ConfigJobType jobType) {
        return new HashMap<>();
    }

    /**
     * Get the path to the avatar files directory
     *
     * @return the path to the avatar files directory
     */
    @Override
    public String getAvatarFilesPath() {
        // Avatars share the temporary directory, which is the application's data directory.
        // Changing getTemporaryFilesPath therefore moves avatar files too.
        return getTemporaryFilesPath();
    }

    /**
     * Get the path to the received files directory
     *
     * @return the path to the received files directory
     */
    @Override
    public String getReceivedFilesPath() {
        // Received files go to the application's private data directory, the same directory
        // getTemporaryFilesPath returns.
        return COMLib.getContext().getApplicationInfo().dataDir;
    }

    /**
     * Get the path to a sound file according to the number and the sound type
     *
     * @param soundType The type of sound to play SOUNDTYPE_DIAL,SOUNDTYPE_BUSY
     * @param number    The called number
     *
     * @return the path to the sound file
     */
    @Override
    public String getSoundFilePath(
            final int soundType, final String number) {
        // Sound files live in the files directory, which is not the data directory that the other
        // path getters return.
        final String tempFilesPath = COMLib.getContext().getFilesDir().getAbsolutePath();
        final String result;

        // Each known type appends a fixed name. For example, SOUNDTYPE_DIAL gives the files
        // directory followed by "/call-dial.wav".
        switch (soundType) {
            case SoundType.SOUNDTYPE_BUSY:
                result = tempFilesPath + "/call-busy.wav";
                break;

            case SoundType.SOUNDTYPE_CALLING:
                result = tempFilesPath + "/call-calling.wav";
                break;

            case SoundType.SOUNDTYPE_DIAL:
                result = tempFilesPath + "/call-dial.wav";
                break;

            case SoundType.SOUNDTYPE_END:
                result = tempFilesPath + "/call-end.wav";
                break;

            case SoundType.SOUNDTYPE_WAITING:
                result = tempFilesPath + "/call-waiting.wav";
                break;

            // SOUNDTYPE_RINGING, SOUNDTYPE_FAST_BUSY and any unknown code yield an empty string,
            // never null.
            default:
                result = "";
                break;
        }
        return result;
    }

    /**
     * Get the requested preformatted string given its id
     *
     * @param stringId The string id to retrieve
     *
     * @return the preformatted string
     */
    @Override
    public String getString(final int stringId) {
        // Placeholder text built from the id, never null. For example, id 7 gives "stub-string-7".
        return "stub-string-" + stringId;
    }

    /**
     * Get the path to the temporary files directory
     *
     * @return the path to the temporary files directory
     */
    @Override
    public String getTemporaryFilesPath() {
        // Same directory as getReceivedFilesPath, and getAvatarFilesPath resolves here as well.
        return COMLib.getContext().getApplicationInfo().dataDir;
    }

    /**
     * File transfer settings
     */
    /**
     * Get the FT auto-accept configuration
     * Returns @FTAutoAccept.FT_AUTO_ACCEPT_DEFAULT
     *
     * @return one of the FT_AUTO_ACCEPT_* values
     */
    @Override
    public int getFtAutoAcceptCfg() {
        // FT_AUTO_ACCEPT_DEFAULT is 0, the same value an unset int holds.
        return FTAutoAccept.FT_AUTO_ACCEPT_DEFAULT;
    }

    /**
     * Get the FT auto-accept address book only configuration
     * Returns true
     *
     * @return true if ft auto accept only from address book
     */
    @Override
    public boolean getFtAutoAcceptAddressBookOnlyCfg() {
        // Auto-accept is limited to senders in the address book, on top of the per-network and
        // per-type switches below.
        return true;
    }

    /**
     * Get the FT auto-accept Mobile Network images content configuration
     * Returns true
     *
     * @return true if ft auto-accept mobile network for images
     */
    @Override
    public boolean getFtAutoAcceptMobileImagesCfg() {
        // On mobile and WiFi, images, videos and audios are auto-accepted while other content is
        // not. In roaming nothing is auto-accepted.
        return true;
    }

    /**
     * Get the FT auto-accept Mobile Network videos content configuration
     * Returns true
     *
     * @return true if ft auto-accept mobile network for videos
     */
    @Override
    public boolean getFtAutoAcceptMobileVideosCfg() {
        return true;
    }

    /**
     * Get the FT auto-accept Mobile Network audios content configuration
     * Returns true
     *
     * @return true if ft auto-accept mobile network for audios
     */
    @Override
    public boolean getFtAutoAcceptMobileAudiosCfg() {
        return true;
    }

    /**
     * Get the FT auto-accept Mobile Network others content configuration
     * Returns false
     *
     * @return true if ft auto-accept mobile network for others
     */
    @Override
    public boolean getFtAutoAcceptMobileOtherCfg() {
        return false;
    }

    /**
     * Get the FT auto-accept WiFi images content configuration
     * Returns true
     *
     * @return true if ft auto-accept wifi for images
     */
    @Override
    public boolean getFtAutoAcceptWifiImagesCfg() {
        return true;
    }

    /**
     * Get the FT auto-accept WiFi videos content configuration
     * Returns true
     *
     * @return true if ft auto-accept wifi for videos
     */
    @Override
    public boolean getFtAutoAcceptWifiVideosCfg() {
        return true;
    }

    /**
     * Get the FT auto-accept WiFi audios content configuration
     * Returns true
     *
     * @return true if ft auto-accept wifi for audios
     */
    @Override
    public boolean getFtAutoAcceptWifiAudiosCfg() {
        return true;
    }

    /**
     * Get the FT auto-accept WiFi others content configuration
     * Returns false
     *
     * @return true if ft auto-accept wifi for others
     */
    @Override
    public boolean getFtAutoAcceptWifiOtherCfg() {
        return false;
    }

    /**
     * Get the FT auto-accept Roaming images content configuration
     * Returns false
     *
     * @return true if ft auto-accept roaming for images
     */
    @Override
    public boolean getFtAutoAcceptRoamingImagesCfg() {
        return false;
    }

    /**
     * Get the FT auto-accept Roaming videos content configuration
     * Returns false
     *
     * @return true if ft auto-accept roaming for videos
     */
    @Override
    public boolean getFtAutoAcceptRoamingVideosCfg() {
        return false;
    }

    /**
     * Get the FT auto-accept Roaming audios content configuration
     * Returns false
     *
     * @return true if ft auto-accept roaming for audios
     */
    @Override
    public boolean getFtAutoAcceptRoamingAudiosCfg() {
        return false;
    }

    /**
     * Get the FT auto-accept Roaming others content configuration
     * Returns false
     *
     * @return true if ft auto-accept roaming for others
     */
    @Override
    public boolean getFtAutoAcceptRoamingOtherCfg() {
        // This is the last of the twelve per-network, per-type switches. All four roaming ones
        // return false.
        return false;
    }

    /**
     * Get the FT plugin regular expression map configuration
     * Returns an empty list
     *
     * @return the plugin regular expression configuration
     */
    @Override
    public List<Pair<MediaType, String>> getFtPluginRegexMap() {
        // Returns a new empty list on each call, so no plugin pattern applies, and changes a
        // caller makes do not carry over to later calls.
        return new ArrayList<>();
    }

    /**
     * Get Roaming Access Type
     *
     * @return one of the ROAMING_ACCESS_* values
     */
    @Override
    public int getRoamingAccessType() {
        // Roaming access is allowed (value 1) without asking the user.
        return RoamingAccess.ROAMING_ACCESS_ALLOW;
    }

    /**
     * Get Roaming Auto Accept Status
     *
     * @return true if enabled
     */
    @Override
    public boolean getRoamingAutoAcceptCfg() {
        // Roaming auto-accept is on, while every per-type roaming file-transfer switch above is
        // off.
        return true;
    }

    /**
     * Call settings
     */
    /**
     * Get Call Synchronization Status
     *
     * @return true if enabled
     */
    @Override
    public boolean isCallSynchronizationActive() {
        return true;
    }
    /**
     * SMS settings
     */

    /**
     * Get SMS Synchronization Status
     * Returns true - always active
     *
     * @return true if active
     */
    @Override
    public boolean isSmsSynchronizationActive() {
        return true;
    }

    /**
     * Get SMS Delivery Report Status
     * Returns true - always active
     *
     * @return true if active
     */
    @Override
    public boolean isSmsDeliveryReportActive() {
        return true;
    }

    /**
     * Get SMS Intercept Status
     * Returns true - always active
     *
     * @return true if active
     */
    @Override
    public boolean isXmsInterceptActive() {
        return true;
    }

    /**
     * MMS settings
     */

    /**
     * Get User Force MMS cfg
     * Returns false - always disabled
     *
     * @return true if enabled
     */
    @Override
    public boolean isMmsUserSettingsActive() {
        return false;
    }

    /**
     * Get MMS Delivery Report Status
     * Returns true - always active
     *
     * @return true if active
     */
    @Override
    public boolean isMmsRequestDeliveryReportActive() {
        return true;
    }

    /**
     * Get MMS Send Delivery Report Status
     * Returns true - always active
     *
     * @return true if active
     */
    @Override
    public boolean isMmsSendDeliveryReportActive() {
        return true;
    }

    /**
     * Get MMS Read Report Status
     * Returns true - always active
     *
     * @return true if active
     */
    @Override
    public boolean isMmsRequestReadReportActive() {
        return true;
    }

    /**
     * Get MMS Send Read Report Status
     * Returns true - always active
     *
     * @return true if active
     */
    @Override
    public boolean isMmsSendReadReportActive() {
        return true;
    }

    /**
     * Get MMSC URL
     * Returns null
     *
     * @return the url
     */
    @Override
    public String getMmscUrl() {
        // Returns null rather than an empty string when no MMSC is configured.
        return null;
    }

    /**
     * Get MMS Proxy HOST
     * Returns null
     *
     * @return the proxy host
     */
    @Override
    public String getMmsProxyHost() {
        // Returns null, matching the zero port from getMmsProxyPort.
        return null;
    }

    /**
     * Get MMS Proxy PORT
     * Returns 0
     *
     * @return the proxy port
     */
    @Override
    public int getMmsProxyPort() {
        return 0;
    }

    /**
     * Get MAX MMS Size
     *
     * @return the MMS max size
     */
    @Override
    public int getMaxMmsSize() {
        // Fixed at 256000, which is 250 KiB if the caller reads it as bytes (256000 / 1024 = 250).
        return 256000;
    }

    /**
     * Get MMS Auto Accept Time Period
     * Returns 0
     *
     * @return the auto accept time period in milliseconds
     */
    @Override
    public long getMmsAutoAcceptCfgTimeMillis() {
        // A zero period is returned for both the home and the roaming auto-accept getters.
        return 0;
    }

    /**
     * Get MMS Roaming Auto Accept Time Period
     * Returns 0
     *
     * @return the roaming auto accept time period in milliseconds
     */
    @Override
    public long getMmsRoamingAutoAcceptCfgTimeMillis() {
        return 0;
    }

    /**
     * Video quality settings
     */

    /**
     * Get video quality setting for Cellular
     * Returns @VideoQuality.VIDEO_QUALITY_LOW - low quality
     *
     * @return one of the VIDEO_QUALITY_* values
     */
    @Override
    public int getVideoQualityCellular() {
        // VIDEO_QUALITY_LOW is 0, one step below the wideband setting.
        return VideoQuality.VIDEO_QUALITY_LOW;
    }

    /**
     * Get video quality setting for WideBand
     * Returns @VideoQuality.VIDEO_QUALITY_AVERAGE - average quality
     *
     * @return one of the VIDEO_QUALITY_* values
     */
    @Override
    public int getVideoQualityWideband() {
        // VIDEO_QUALITY_AVERAGE is 1, one step above the cellular setting.
        return VideoQuality.VIDEO_QUALITY_AVERAGE;
    }

    /**
     * Get list of Wifi Network SSIDs over which to use Voice over Wi-Fi (if enabled)
     *
     * @return list of Wifi SSIDs.
     */
    @Override
    public List<String> getVoiceOverWifiSSIDs() {
        // Returns null, not an empty list as getFtPluginRegexMap does. Voice over WiFi is also
        // reported disabled.
        return null;
    }

    /**
     * Get Master Switch Status
     * Returns true - always ON
     *
     * @return boolean (true == On, false == Off)
     */
    @Override
    public boolean isMasterSwitchEnabled() {
        return true;
    }

    /**
     * Get Primary Device Status
     * Returns whether the device has the telephony feature
     *
     * @return boolean (true == primary device, false == secondary device)
     */
    @Override
    public boolean isPrimaryDevice() {
        // Primary means the device reports the telephony feature. A device without
        // FEATURE_TELEPHONY, such as a WiFi-only tablet, counts as secondary.
        return COMLib.getContext()
                .getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Get Send IM Display Notification Status
     * Returns true - always ON
     *
     * @return boolean (true == On, false == Off)
     */
    @Override
    public boolean isSendImDisplayNotificationEnabled() {
        return true;
    }

    /**
     * Get Use Last Active device Status
     *
     * @return boolean (true == On, false == Off)
     */
    @Override
    public boolean isUseLastActiveEnabled() {
        return true;
    }

    /**
     * Determines if this is the first time running
     *
     * @return Returns true if this is the first run of the application
     */
    @Override
    public boolean isFirstRun() {
        // The flag is static, so only the first call in the process returns true, from any
        // instance. It is not persisted, so a new process starts with true again.
        final boolean result = sFirstRun;

        // The flag is cleared after reading it, so the current call still returns the old value.
        sFirstRun = false;
        return result;
    }

    /**
     * Test support
     */
    /**
     * Get Reporting JSON status
     * Returns "false"
     *
     * @return boolean (true == enabled, false == disabled)
     */
    @Override
    public boolean isReportingEnabled() {
        return false;
    }

    /**
     * Get Test Report for SMS Delivery Status
     * Returns "false"
     *
     * @return boolean (true == enabled, false == disabled)
     */
    @Override
    public boolean isSMSDeliveryReportsEnabled() {
        return false;
    }

    /**
     * Get VideoShare Mobile Network  Status
     *
     * @return boolean (true == On, false == Off)
     */
    @Override
    public boolean isVideoShareMobileNetworkEnabled() {
        return true;
    }

    @Override
    public int getReportingEnvironment() {
        // REPORT_ENV_PRODUCTION is 0.
        return ReportingEnvironment.REPORT_ENV_PRODUCTION;
    }

    @Override
    public int getOIROverride() {
        // OIR_OVERRIDE_AS_PROVIDED is 0.
        return OIROverride.OIR_OVERRIDE_AS_PROVIDED;
    }

    @Override
    public boolean getTIPEnabled() {
        return false;
    }

    @Override
    public int getTIROverride() {
        // TIR_OVERRIDE_AS_PROVIDED is 0.
        return TIROverride.TIR_OVERRIDE_AS_PROVIDED;
    }

    @Override
    public String getTrialId() {
        // Returns null, not an empty string.
        return null;
    }

    @Override
    public boolean isVoiceOverWiFiEnabled() {
        // Disabled. getVoiceOverWifiSSIDs returns null to match.
        return false;
    }
};
