package com.ixvoza.common_library.messageplus;

import android.content.Context;
import android.util.Pair;

import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.api.settings.AppSettingsDefinitions;
import com.dortatra.wcl.api.settings.AppSettingsFormatData;

import java.util.List;
import java.util.Map;

/**
 * Settings that the message-plus plug-in hands to the common library (read by AppSettings).
 */
public interface IMPlusSettings {
    Map<String, String> getAdditionalConfigSettings(AppSettingsDefinitions.ConfigJobType type);
    String getAvatarFilesPath();
    AppSettingsDefinitions.CallAction getCallActionOnCSCall();
    AppSettingsDefinitions.FTAutoAccept getFtAutoAcceptCfg();
    boolean getFtAutoAcceptMobileImagesCfg();
    boolean getFtAutoAcceptMobileVideosCfg();
    boolean getFtAutoAcceptMobileAudiosCfg();
    boolean getFtAutoAcceptMobileOtherCfg();
    boolean getFtAutoAcceptWifiImagesCfg();
    boolean getFtAutoAcceptWifiVideosCfg();
    boolean getFtAutoAcceptWifiAudiosCfg();
    boolean getFtAutoAcceptWifiOtherCfg();
    boolean getFtAutoAcceptRoamingImagesCfg();
    boolean getFtAutoAcceptRoamingVideosCfg();
    boolean getFtAutoAcceptRoamingAudiosCfg();
    boolean getFtAutoAcceptRoamingOtherCfg();
    List<Pair<String, String>> getFtPluginRegexMap();
    AppSettingsDefinitions.OIROverride getOIROverride();
    String getReceivedFilesPath(MediaType mediaType);
    boolean getRoamingAutoAcceptCfg();
    boolean getTIPEnabled();
    AppSettingsDefinitions.TIROverride getTIROverride();
    String getTrialId();
    AppSettingsDefinitions.VideoQuality getVideoQualityCellular();
    AppSettingsDefinitions.VideoQuality getVideoQualityWideband();
    String getSoundFilePath(int i, String s);
    List<String> getVoiceOverWiFiSSIDs();
    String getFormattedString(int msgFormat, AppSettingsFormatData appSettingsFormatData);
    AppSettingsDefinitions.MasterSwitch getMasterSwitchValue();
    boolean isCallWaitingEnabled();
    boolean isPrimaryDevice();
    boolean isSendImDisplayNotificationEnabled();
    AppSettingsDefinitions.SharePresenceInfo getPresenceSentToContactsOnlyValue();
    boolean isUseLastActiveEnabled();
    boolean isFirstRun();
    boolean isReportingEnabled();
    boolean isReportingDebugEnabled();
    boolean isReportingEnvironmentProduction(Context context);
    boolean isVibrateOnRingEnabled();
    boolean isVoiceOverWiFiEnabled();
    boolean isServiceEnabled(AppSettingsDefinitions.ServiceName serviceName);
    long getMmsAutoAcceptCfgTimeMillis();
    int getMmsMaxSize();
    String getMmscUrl();
    String getMmsProxyHost();
    int getMmsProxyPort();
    long getMmsRoamingAutoAcceptCfgTimeMillis();
    int getMmsConfigType();
    String getReceivedFilesPath();
    String getTemporaryFilesPath();
    boolean isCallSynchronizationActive();
    boolean isMmsRequestDeliveryReportActive();
    boolean isMmsRequestReadReportActive();
    boolean isMmsSendDeliveryReportActive();
    boolean isMmsSendReadReportActive();
    boolean isMmsUserSettingsActive();
    boolean isSmsDeliveryReportsEnabled();
    boolean isSmsQueuedSyncEnabled();
}
