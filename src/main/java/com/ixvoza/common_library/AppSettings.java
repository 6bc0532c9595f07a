/*
 * Answers COMLib's application and global settings queries by forwarding each one to a settings
 * object taken from one of the two plugins that COMLibImpl loads. Both plugin settings objects are
 * fetched once in the constructor and kept for the life of the instance. Each query reads through
 * to them on every call, with no caching here. Only the video-share network query goes to the
 * call-plus settings, and only the blocked-contacts auto-delete query returns a fixed value. Every
 * other method forwards to the message-plus settings. COMLibImpl creates one shared instance
 * lazily and returns it from both its application and global settings hooks.
 */
package com.ixvoza.common_library;

import android.util.Pair;

import com.ixvoza.common_library.callplus.ICPlusSettings;
import com.ixvoza.common_library.messageplus.IMPlusSettings;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.settings.AppSettingsDefinitions;
import com.dortatra.wcl.api.settings.AppSettingsFormatData;
import com.dortatra.wcl.api.settings.AppSettingsInterface;
import com.dortatra.wcl.api.settings.GlobalSettingsInterface;

import java.util.List;
import java.util.Map;

/**
 * This class is part of the WIT COMLib settings infrastructure, allowing querying application
 * settings.
 * <p/>
 * Most settings are delegated to the message-plus and call-plus settings interfaces.
 */
public class AppSettings extends AppSettingsInterface implements GlobalSettingsInterface {

    /**
     * Message-plus plugin settings, the target of nearly every query; final, so the object
     * obtained at construction is used for this instance's whole life.
     */
    private final IMPlusSettings sMPlusSettings;
    /**
     * Call-plus plugin settings, read only by getVideoShareAllowedNetworks.
     */
    private final ICPlusSettings sCPlusSettings;

    /**
     * Requires COMLibImpl.onCreate to have loaded both plugins first; if either static getter
     * still returns null, calling getAppSettingsInterface on it throws NullPointerException and no
     * settings object is built.
     */
    public AppSettings() {
        sMPlusSettings = COMLibImpl.getMPlusCommonApp().getAppSettingsInterface();
        sCPlusSettings = COMLibImpl.getCPlusCommonApp().getAppSettingsInterface();
    }

    /**
     * Returns the message-plus map for the given config job type as is.
     */
    @Override
    public Map<String, String> getAdditionalConfigSettings(String param1, String param2, AppSettingsDefinitions.ConfigJobType configJobType) {
        return sMPlusSettings.getAdditionalConfigSettings(configJobType);
    }

    @Override
    public String getAvatarFilesPath() {
        return sMPlusSettings.getAvatarFilesPath();
    }

    @Override
    public AppSettingsDefinitions.CallAction getCallActionOnCSCall() {
        return sMPlusSettings.getCallActionOnCSCall();
    }

    /**
     * Overall auto-accept policy for incoming file transfers; the twelve boolean getters below add
     * one flag for each network (mobile, Wi-Fi, roaming) and media kind (images, videos, audios,
     * other), each read from message-plus on every call.
     */
    @Override
    public AppSettingsDefinitions.FTAutoAccept getFtAutoAcceptCfg() {
        return sMPlusSettings.getFtAutoAcceptCfg();
    }

    @Override
    public boolean getFtAutoAcceptMobileImagesCfg() {
        return sMPlusSettings.getFtAutoAcceptMobileImagesCfg();
    }

    @Override
    public boolean getFtAutoAcceptMobileVideosCfg() {
        return sMPlusSettings.getFtAutoAcceptMobileVideosCfg();
    }

    @Override
    public boolean getFtAutoAcceptMobileAudiosCfg() {
        return sMPlusSettings.getFtAutoAcceptMobileAudiosCfg();
    }

    @Override
    public boolean getFtAutoAcceptMobileOtherCfg() {
        return sMPlusSettings.getFtAutoAcceptMobileOtherCfg();
    }

    @Override
    public boolean getFtAutoAcceptWifiImagesCfg() {
        return sMPlusSettings.getFtAutoAcceptWifiImagesCfg();
    }

    @Override
    public boolean getFtAutoAcceptWifiVideosCfg() {
        return sMPlusSettings.getFtAutoAcceptWifiVideosCfg();
    }

    @Override
    public boolean getFtAutoAcceptWifiAudiosCfg() {
        return sMPlusSettings.getFtAutoAcceptWifiAudiosCfg();
    }

    @Override
    public boolean getFtAutoAcceptWifiOtherCfg() {
        return sMPlusSettings.getFtAutoAcceptWifiOtherCfg();
    }

    @Override
    public boolean getFtAutoAcceptRoamingImagesCfg() {
        return sMPlusSettings.getFtAutoAcceptRoamingImagesCfg();
    }

    @Override
    public boolean getFtAutoAcceptRoamingVideosCfg() {
        return sMPlusSettings.getFtAutoAcceptRoamingVideosCfg();
    }

    @Override
    public boolean getFtAutoAcceptRoamingAudiosCfg() {
        return sMPlusSettings.getFtAutoAcceptRoamingAudiosCfg();
    }

    @Override
    public boolean getFtAutoAcceptRoamingOtherCfg() {
        return sMPlusSettings.getFtAutoAcceptRoamingOtherCfg();
    }

    /**
     * A list of pairs rather than a map, so the order in which message-plus returns them is kept.
     */
    @Override
    public List<Pair<String, String>> getFtPluginRegexMap() {
        return sMPlusSettings.getFtPluginRegexMap();
    }

    @Override
    public AppSettingsDefinitions.OIROverride getOIROverride() {
        return sMPlusSettings.getOIROverride();
    }

    /**
     * Folder for one media type; the no-argument overload further down returns the general
     * received-files folder, also taken from message-plus.
     */
    @Override
    public String getReceivedFilesPath(MediaType mediaType) {
        return sMPlusSettings.getReceivedFilesPath(mediaType);
    }

    /**
     * Roaming-wide auto-accept switch, held apart from the per-media roaming flags above.
     */
    @Override
    public boolean getRoamingAutoAcceptCfg() {
        return sMPlusSettings.getRoamingAutoAcceptCfg();
    }

    /**
     * The sound type and the phone number both reach message-plus unchanged, and it chooses the
     * file path.
     */
    @Override
    public String getSoundFilePath(int soundType, String phoneNumber) {
        return sMPlusSettings.getSoundFilePath(soundType, phoneNumber);
    }

    @Override
    public boolean getTIPEnabled() {
        return sMPlusSettings.getTIPEnabled();
    }

    @Override
    public AppSettingsDefinitions.TIROverride getTIROverride() {
        return sMPlusSettings.getTIROverride();
    }

    @Override
    public String getTrialId() {
        return sMPlusSettings.getTrialId();
    }

    /**
     * Cellular and wideband video quality are two separate message-plus values, each read on
     * demand.
     */
    @Override
    public AppSettingsDefinitions.VideoQuality getVideoQualityCellular() {
        return sMPlusSettings.getVideoQualityCellular();
    }

    @Override
    public AppSettingsDefinitions.VideoQuality getVideoQualityWideband() {
        return sMPlusSettings.getVideoQualityWideband();
    }

    /**
     * The only query answered by the call-plus plugin; its int is returned exactly as call-plus
     * gives it.
     */
    @Override
    public int getVideoShareAllowedNetworks() {
        return sCPlusSettings.getVideoShareAllowedNetworks();
    }

    @Override
    public List<String> getVoiceOverWiFiSSIDs() {
        return sMPlusSettings.getVoiceOverWiFiSSIDs();
    }

    /**
     * Formatting the string for this id with formatData is left entirely to message-plus.
     */
    @Override
    public String getFormattedString(int id, AppSettingsFormatData formatData) {
        return sMPlusSettings.getFormattedString(id, formatData);
    }

    @Override
    public AppSettingsDefinitions.MasterSwitch getMasterSwitchValue() {
        return sMPlusSettings.getMasterSwitchValue();
    }

    /**
     * Fixed at false without consulting either plugin, so no plugin setting can turn this on.
     */
    @Override
    public boolean isAutoDeleteMessageFromBlockContactsEnable() {
        return false;
    }

    @Override
    public boolean isCallWaitingEnabled() {
        return sMPlusSettings.isCallWaitingEnabled();
    }

    @Override
    public boolean isPrimaryDevice() {
        return sMPlusSettings.isPrimaryDevice();
    }

    @Override
    public boolean isSendImDisplayNotificationEnabled(URI endPoint) {
        return sMPlusSettings.isSendImDisplayNotificationEnabled();
    }

    @Override
    public AppSettingsDefinitions.SharePresenceInfo getPresenceSentToContactsOnlyValue() {
        return sMPlusSettings.getPresenceSentToContactsOnlyValue();
    }

    @Override
    public boolean isUseLastActiveEnabled(URI endPoint) {
        return sMPlusSettings.isUseLastActiveEnabled();
    }

    @Override
    public boolean isFirstRun() {
        return sMPlusSettings.isFirstRun();
    }

    @Override
    public boolean isReportingEnabled() {
        return sMPlusSettings.isReportingEnabled();
    }

    @Override
    public boolean isVibrateOnRingEnabled() {
        return sMPlusSettings.isVibrateOnRingEnabled();
    }

    @Override
    public boolean isVoiceOverWiFiEnabled() {
        return sMPlusSettings.isVoiceOverWiFiEnabled();
    }

    /**
     * Enablement for each service; the service id is forwarded and message-plus decides for each
     * one.
     */
    @Override
    public boolean isServiceEnabled(AppSettingsDefinitions.ServiceName serviceId) {
        return sMPlusSettings.isServiceEnabled(serviceId);
    }

    /**
     * Start of the MMS group: auto-accept times in milliseconds, size limit, MMSC URL, proxy host
     * and port, config type and report flags, all forwarded to message-plus.
     */
    @Override
    public long getMmsAutoAcceptCfgTimeMillis() {
        return sMPlusSettings.getMmsAutoAcceptCfgTimeMillis();
    }

    @Override
    public int getMmsMaxSize() {
        return sMPlusSettings.getMmsMaxSize();
    }

    @Override
    public String getMmscUrl() {
        return sMPlusSettings.getMmscUrl();
    }

    @Override
    public String getMmsProxyHost() {
        return sMPlusSettings.getMmsProxyHost();
    }

    @Override
    public int getMmsProxyPort() {
        return sMPlusSettings.getMmsProxyPort();
    }

    @Override
    public long getMmsRoamingAutoAcceptCfgTimeMillis() {
        return sMPlusSettings.getMmsRoamingAutoAcceptCfgTimeMillis();
    }

    @Override
    public int getMmsConfigType() {
        return sMPlusSettings.getMmsConfigType();
    }

    /**
     * No-argument overload of the per-media-type version above.
     */
    @Override
    public String getReceivedFilesPath() {
        return sMPlusSettings.getReceivedFilesPath();
    }

    @Override
    public String getTemporaryFilesPath() {
        return sMPlusSettings.getTemporaryFilesPath();
    }

    /**
     * Call synchronization flag comes from message-plus, not call-plus.
     */
    @Override
    public boolean isCallSynchronizationActive() {
        return sMPlusSettings.isCallSynchronizationActive();
    }

    @Override
    public boolean isMmsRequestDeliveryReportActive() {
        return sMPlusSettings.isMmsRequestDeliveryReportActive();
    }

    @Override
    public boolean isMmsRequestReadReportActive() {
        return sMPlusSettings.isMmsRequestReadReportActive();
    }

    @Override
    public boolean isMmsSendDeliveryReportActive() {
        return sMPlusSettings.isMmsSendDeliveryReportActive();
    }

    @Override
    public boolean isMmsSendReadReportActive() {
        return sMPlusSettings.isMmsSendReadReportActive();
    }

    @Override
    public boolean isMmsUserSettingsActive() {
        return sMPlusSettings.isMmsUserSettingsActive();
    }

    /**
     * SMS delivery report and queued sync flags close the message-plus delegation.
     */
    @Override
    public boolean isSmsDeliveryReportsEnabled() {
        return sMPlusSettings.isSmsDeliveryReportsEnabled();
    }

    @Override
    public boolean isSmsQueuedSyncEnabled() {
        return sMPlusSettings.isSmsQueuedSyncEnabled();
    }
}
