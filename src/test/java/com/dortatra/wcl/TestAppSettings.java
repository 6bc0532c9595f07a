package com.dortatra.wcl;

import android.util.Pair;

import com.dortatra.wcl.api.settings.AppSettingsFormatData;
import com.dortatra.wcl.api.settings.AppSettingsInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** App settings of the test application: the defaults of a fresh install (services on, nothing chosen). */
public class TestAppSettings extends AppSettingsInterface {
    private final String mFilesPath;

    public TestAppSettings(String filesPath) {
        mFilesPath = filesPath;
    }

    @Override public boolean isFirstRun() { return false; }
    @Override public boolean isPrimaryDevice() { return true; }
    @Override public boolean isSendImDisplayNotificationEnabled(URI peer) { return true; }
    @Override public boolean isUseLastActiveEnabled(URI peer) { return true; }
    @Override public List<String> getVoiceOverWiFiSSIDs() { return new ArrayList<>(); }
    @Override public boolean isVoiceOverWiFiEnabled() { return false; }
    @Override public boolean isCallWaitingEnabled() { return true; }
    @Override public boolean getTIPEnabled() { return false; }
    @Override public SharePresenceInfo getPresenceSentToContactsOnlyValue() { return SharePresenceInfo.SHARE_PRESENCE_INFO_CONTACTS_ONLY; }
    @Override public boolean isReportingEnabled() { return false; }
    @Override public String getAvatarFilesPath() { return mFilesPath; }
    @Override public String getReceivedFilesPath(MediaType mediaType) { return mFilesPath; }
    @Override public String getFormattedString(int contextId, AppSettingsFormatData formatData) { return ""; }
    @Override public String getTrialId() { return ""; }
    @Override public MasterSwitch getMasterSwitchValue() { return MasterSwitch.MASTER_SWITCH_ENABLED; }
    @Override public boolean isServiceEnabled(ServiceName serviceName) { return true; }
    @Override public boolean isAutoDeleteMessageFromBlockContactsEnable() { return false; }
    @Override public boolean isVibrateOnRingEnabled() { return true; }
    @Override public String getSoundFilePath(int ringToneContext, String fileName) { return ""; }
    @Override public CallAction getCallActionOnCSCall() { return CallAction.NONE; }
    @Override public OIROverride getOIROverride() { return OIROverride.OIR_OVERRIDE_AS_PROVIDED; }
    @Override public TIROverride getTIROverride() { return TIROverride.TIR_OVERRIDE_AS_PROVIDED; }
    @Override public FTAutoAccept getFtAutoAcceptCfg() { return FTAutoAccept.FT_AUTO_ACCEPT_DEFAULT; }
    @Override public boolean getRoamingAutoAcceptCfg() { return false; }
    @Override public boolean getFtAutoAcceptWifiVideosCfg() { return false; }
    @Override public boolean getFtAutoAcceptWifiImagesCfg() { return true; }
    @Override public boolean getFtAutoAcceptWifiAudiosCfg() { return true; }
    @Override public boolean getFtAutoAcceptWifiOtherCfg() { return false; }
    @Override public boolean getFtAutoAcceptRoamingVideosCfg() { return false; }
    @Override public boolean getFtAutoAcceptRoamingImagesCfg() { return false; }
    @Override public boolean getFtAutoAcceptRoamingAudiosCfg() { return false; }
    @Override public boolean getFtAutoAcceptRoamingOtherCfg() { return false; }
    @Override public boolean getFtAutoAcceptMobileVideosCfg() { return false; }
    @Override public boolean getFtAutoAcceptMobileImagesCfg() { return true; }
    @Override public boolean getFtAutoAcceptMobileAudiosCfg() { return true; }
    @Override public boolean getFtAutoAcceptMobileOtherCfg() { return false; }
    @Override public VideoQuality getVideoQualityCellular() { return VideoQuality.VIDEO_QUALITY_AVERAGE; }
    @Override public VideoQuality getVideoQualityWideband() { return VideoQuality.VIDEO_QUALITY_GOOD; }
    @Override public int getVideoShareAllowedNetworks() { return 0; }
    @Override public Map<String, String> getAdditionalConfigSettings(String mcc, String mnc, ConfigJobType jobType) { return new HashMap<>(); }
    @Override public List<Pair<String, String>> getFtPluginRegexMap() { return new ArrayList<>(); }
}
