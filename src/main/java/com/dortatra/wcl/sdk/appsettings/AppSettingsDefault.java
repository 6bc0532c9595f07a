/*
 * Defines the application settings that the rest of the program queries: nested enums, groups of
 * int constants, and an abstract set of getters that a concrete subclass must supply. Each enum's
 * fromInt maps a zero-based integer to the constant in declaration order and returns null for any
 * other value, so callers must check the result. Every setter, isEnhancedFCDEnabled and
 * isServiceEnabled have default bodies here, so a subclass overrides only the ones it actually
 * stores or supports.
 */
package com.dortatra.wcl.sdk.appsettings;

import android.util.Pair;

import com.dortatra.wcl.AppSettingsDefinitionsFormatData;

import java.util.List;
import java.util.Map;

public abstract class AppSettingsDefault {

	public enum ServiceName {
		SERVICE_CALLCOMPOSER,
		SERVICE_CALLUNANSWERED,
		SERVICE_INCALLSHARING,
		SERVICE_CALL,
		SERVICE_SMSOIP;
		
		/**
		 * Maps 0 to 4 to the constants in declaration order. Any other value, such as 5 or -1,
		 * matches no case and returns null.
		 */
		public static ServiceName fromInt(int value) {
			ServiceName serviceName = null;
			switch (value) {
			case 0:
				serviceName = SERVICE_CALLCOMPOSER;
				break;
			case 1:
				serviceName = SERVICE_CALLUNANSWERED;
				break;
			case 2:
				serviceName = SERVICE_INCALLSHARING;
				break;
			case 3:
				serviceName = SERVICE_CALL;
				break;
			case 4:
				serviceName = SERVICE_SMSOIP;
				break;
			}
			return serviceName;
		}
	}
	
	/**
	 * These are plain int identifiers from 0 to 7 with no gaps. Because they are ints rather than
	 * an enum, nothing stops a caller from passing an out-of-range value.
	 */
	public static final class FormattedStringContext {
		private FormattedStringContext () {}
		
		public static final int FORMATTED_STRING_FT_HTTP = 0;
		public static final int FORMATTED_STRING_GEOLOCATION_HTTP = 1;
		public static final int FORMATTED_STRING_CALL_COMPOSER = 2;
		public static final int FORMATTED_STRING_CALL_UNANSWERED = 3;
		public static final int FORMATTED_STRING_CALL_IN_CALL_SHARING_TEXT = 4;
		public static final int FORMATTED_STRING_CALL_IN_CALL_SHARING_FILE = 5;
		public static final int FORMATTED_STRING_CALL_IN_CALL_SHARING_LOCATION = 6;
		public static final int FORMATTED_STRING_INVALID_PEER = 7;
	}
	
	/**
	 * Plain int identifiers from 0 to 6. Code that receives one has no type check that keeps it
	 * within this range.
	 */
	public static final class SoundType {
		private SoundType () {}
		
		public static final int SOUNDTYPE_BUSY = 0; 
		public static final int SOUNDTYPE_CALLING = 1;
		public static final int SOUNDTYPE_DIAL = 2;
		public static final int SOUNDTYPE_END = 3;
		public static final int SOUNDTYPE_RINGING = 4;
		public static final int SOUNDTYPE_WAITING = 5;
		public static final int SOUNDTYPE_FAST_BUSY = 6;
	}

	/**
	 * Each network gets its own bit, so values combine with bitwise OR and are tested with AND.
	 * NETWORK_TYPE_ALL, 0x3F, is the OR of the six single bits 0x01 through 0x20. A mask of 0x21
	 * means WIFI plus LTE, and 0x21 & NETWORK_TYPE_EDGE gives 0.
	 */
	public static final class NetworkType {
		public static final int NETWORK_TYPE_NONE = 0x00000000;
		public static final int NETWORK_TYPE_WIFI = 0x00000001;
		public static final int NETWORK_TYPE_EDGE = 0x00000002;
		public static final int NETWORK_TYPE_GPRS = 0x00000004;
		public static final int NETWORK_TYPE_UMTS = 0x00000008;
		public static final int NETWORK_TYPE_HSPA = 0x00000010;
		public static final int NETWORK_TYPE_LTE  = 0x00000020;
		public static final int NETWORK_TYPE_ALL  = 0x0000003F;
	}
	
	public enum OIROverride {
		OIR_OVERRIDE_AS_PROVIDED,
		OIR_DO_NOT_RESTRICT,
		OIR_ID,
		OIR_HEADER;

		/**
		 * Maps 0 to 3 in declaration order, so 3 gives OIR_HEADER. Values outside 0 to 3 return
		 * null.
		 */
		public static OIROverride fromInt(int value) {
			OIROverride oirOverride = null;
			switch (value) {
				case 0:
					oirOverride = OIR_OVERRIDE_AS_PROVIDED;
					break;
				case 1:
					oirOverride = OIR_DO_NOT_RESTRICT;
					break;
				case 2:
					oirOverride = OIR_ID;
					break;
				case 3:
					oirOverride = OIR_HEADER;
					break;
			}
			return oirOverride;
		}
	}
	
	public enum TIROverride {
		TIR_OVERRIDE_AS_PROVIDED,
		TIR_DO_NOT_RESTRICT,
		TIR_ID;
		
		/**
		 * There are only three constants, so 3 returns null here even though OIROverride.fromInt
		 * accepts it.
		 */
		public static TIROverride fromInt(int value) {
			TIROverride tirOverride = null;
			switch (value) {
				case 0:
					tirOverride = TIR_OVERRIDE_AS_PROVIDED;
					break;
				case 1:
					tirOverride = TIR_DO_NOT_RESTRICT;
					break;
				case 2:
					tirOverride = TIR_ID;
					break;
			}
			return tirOverride;
		}
	}
	
	public enum VideoQuality {
		VIDEO_QUALITY_LOW,
		VIDEO_QUALITY_AVERAGE,
		VIDEO_QUALITY_GOOD,
		VIDEO_QUALITY_BEST;
		
		/**
		 * For example, fromInt(2) returns VIDEO_QUALITY_GOOD and fromInt(4) returns null. The
		 * constants run from lowest to best, matching ordinals 0 to 3.
		 */
		public static VideoQuality fromInt(int value) {
			VideoQuality videoQuality = null;
			switch (value) {
				case 0:
					videoQuality = VIDEO_QUALITY_LOW;
					break;
				case 1:
					videoQuality = VIDEO_QUALITY_AVERAGE;
					break;
				case 2:
					videoQuality = VIDEO_QUALITY_GOOD;
					break;
				case 3:
					videoQuality = VIDEO_QUALITY_BEST;
					break;
			}
			return videoQuality;
		}
	}
	
	public enum ConfigJobType {
		CONFIG_JOB_SMS, 
		CONFIG_JOB_3GPP, 
		CONFIG_JOB_SECONDARY;
		
		/**
		 * Unlike the other fromInt methods, this one is private and can only be called from inside
		 * this enum. It maps 0 to 2 in order and returns null otherwise.
		 */
		private static ConfigJobType fromInt(int value) {
			ConfigJobType jobType = null;
			switch (value) {
				case 0:
					jobType = CONFIG_JOB_SMS;
					break;
				case 1:
					jobType = CONFIG_JOB_3GPP;
					break;
				case 2:
					jobType = CONFIG_JOB_SECONDARY;
					break;
			}
			return jobType;
		}
	}
	
	/**
	 * Two int values, 0 and 1. getReportingEnvironment returns a plain int, so its result is not
	 * tied to these constants by type.
	 */
	public static final class ReportingEnvironment {
		private ReportingEnvironment() {}
		
		public static final int REPORT_ENV_PRODUCTION = 0;
		public static final int REPORT_ENV_REFERENCE = 1;
	}
	
	public enum RoamingAccess {
		ROAMING_ACCESS_DENY,
		ROAMING_ACCESS_ALLOW,
		ROAMING_ACCESS_ALWAYS_ASK;
		
		/**
		 * 0 gives DENY, 1 gives ALLOW and 2 gives ALWAYS_ASK. Any other value returns null, and a
		 * setter given that null would receive no usable access type.
		 */
		public static RoamingAccess fromInt(int value) {
			RoamingAccess roamingAccess = null;
			switch (value) {
				case 0:
					roamingAccess = ROAMING_ACCESS_DENY;
					break;
				case 1:
					roamingAccess = ROAMING_ACCESS_ALLOW;
					break;
				case 2:
					roamingAccess = ROAMING_ACCESS_ALWAYS_ASK;
					break;
			}
			return roamingAccess;
		}
	}
	
	public enum FTAutoAccept {
		FT_AUTO_ACCEPT_DEFAULT,
		FT_AUTO_ACCEPT_YES,
		FT_AUTO_ACCEPT_NO;
		
		/**
		 * 0 gives DEFAULT, 1 gives YES and 2 gives NO. Anything else returns null.
		 */
		public static FTAutoAccept fromInt(int value) {
			FTAutoAccept roamingAccess = null;
			switch (value) {
				case 0:
					roamingAccess = FT_AUTO_ACCEPT_DEFAULT;
					break;
				case 1:
					roamingAccess = FT_AUTO_ACCEPT_YES;
					break;
				case 2:
					roamingAccess = FT_AUTO_ACCEPT_NO;
					break;
			}
			return roamingAccess;
		}
	}
	
	/**
	 * Every abstract method from here to getVideoQualityWideband must be implemented before a
	 * subclass can be instantiated. The base class gives no defaults for these values.
	 */
	public abstract OIROverride getOIROverride();
	public abstract TIROverride getTIROverride();
	public abstract int getVideoShareAllowedNetworks();
	public abstract boolean isCallSynchronizationActive();
	public abstract boolean isCallWaitingEnabled();
	public abstract boolean isMasterSwitchEnabled();
	public abstract boolean isMmsRequestDeliveryReportActive();
	public abstract boolean isMmsRequestReadReportActive();
	public abstract boolean isMmsSendDeliveryReportActive();
	public abstract boolean isMmsSendReadReportActive();
	public abstract boolean isMmsUserSettingsActive();
	public abstract boolean isFirstRun();
	public abstract boolean isXmsInterceptActive();
	/**
	 * formatContext is a plain int, so nothing at compile time ties it to the
	 * FormattedStringContext constants.
	 */
	public abstract String getFormattedString(int formatContext, AppSettingsDefinitionsFormatData formatData);
	public abstract String getReceivedFilesPath();
	public abstract boolean getTIPEnabled();
	public abstract String getTemporaryFilesPath();
	public abstract long getMmsAutoAcceptCfgTimeMillis();
	public abstract long getMmsRoamingAutoAcceptCfgTimeMillis();
	public abstract String getMmsProxyHost();
	public abstract int getMmsProxyPort();
	public abstract String getMmscUrl();
	public abstract int getMaxMmsSize();
	public abstract boolean isPrimaryDevice();
	public abstract boolean isSMSQueuedSyncEnabled();
	public abstract boolean isUseLastActiveEnabled();
	public abstract String getAvatarFilesPath();
	/**
	 * soundId is likewise a plain int with no type link to the SoundType constants.
	 */
	public abstract String getSoundFilePath(int soundId, String extension);
	public abstract boolean getFtAutoAcceptAddressBookOnlyCfg();
	public abstract FTAutoAccept getFtAutoAcceptCfg();
	public abstract boolean getFtAutoAcceptMobileAudiosCfg();
	public abstract boolean getFtAutoAcceptMobileImagesCfg();
	public abstract boolean getFtAutoAcceptMobileOtherCfg();
	public abstract boolean getFtAutoAcceptMobileVideosCfg();
	public abstract boolean getFtAutoAcceptRoamingAudiosCfg();
	public abstract boolean getFtAutoAcceptRoamingImagesCfg();
	public abstract boolean getFtAutoAcceptRoamingOtherCfg();
	public abstract boolean getFtAutoAcceptRoamingVideosCfg();
	public abstract boolean getFtAutoAcceptWifiAudiosCfg();
	public abstract boolean getFtAutoAcceptWifiImagesCfg();
	public abstract boolean getFtAutoAcceptWifiOtherCfg();
	public abstract boolean getFtAutoAcceptWifiVideosCfg();
	public abstract int getReportingEnvironment();
	public abstract boolean isReportingEnabled();
	public abstract String getTrialId();
	public abstract List<String> getVoiceOverWifiSSIDs();
	/**
	 * Takes the ConfigJobType constant directly, so callers here need no int conversion.
	 */
	public abstract Map<String, String> getAdditionalConfigSettings(ConfigJobType jobType);
	public abstract boolean isSMSDeliveryReportsEnabled();
	public abstract boolean isVoiceOverWiFiEnabled();
	public abstract List<Pair<String, String>> getFtPluginRegexMap();
	public abstract boolean isSendImDisplayNotificationEnabled();
	public abstract RoamingAccess getRoamingAccessType();
	public abstract boolean getRoamingAutoAcceptCfg();
	public abstract VideoQuality getVideoQualityCellular();
	public abstract VideoQuality getVideoQualityWideband();
	/**
	 * One of the few concrete queries: it returns false unless a subclass overrides it.
	 */
	public boolean isEnhancedFCDEnabled() { return false; }

	/**
	 * This setter and every one below it have empty bodies. Unless a subclass overrides a setter,
	 * the value passed in is dropped and the matching getter keeps returning whatever the subclass
	 * computes.
	 */
	public void setRoamingAccessType(RoamingAccess roamingAccess) {}
	public void setRoamingAutoAcceptCfg(boolean roamingAutoAcceptCfg) {}
	public void setMmsAutoAcceptCfgTimeMillis(long mmsAutoAcceptCfg) {}
	public void setMmsRoamingAutoAcceptCfgTimeMillis(long mmsAutoAcceptCfg) {}
	public void setMaxMmsSize(int mmsMaxSizeCfg) {}
	public void setFtAutoAcceptCfg(FTAutoAccept ftAutoAcceptCfg) {}
	public void setFtAutoAcceptAddressBookOnlyCfg(boolean ftAutoAcceptAddressBookOnlyCfg) {}
	public void setFtAutoAcceptMobileImagesCfg(boolean ftAutoAcceptMobileImagesCfg) {}
	public void setFtAutoAcceptMobileVideosCfg(boolean ftAutoAcceptMobileVideosCfg) {}
	public void setFtAutoAcceptMobileAudiosCfg(boolean ftAutoAcceptMobileAudiosCfg) {}
	public void setFtAutoAcceptMobileOtherCfg(boolean ftAutoAcceptMobileOtherCfg) {}
	public void setFtAutoAcceptWifiImagesCfg(boolean ftAutoAcceptWifiImagesCfg) {}
	public void setFtAutoAcceptWifiVideosCfg(boolean ftAutoAcceptWifiVideosCfg) {}
	public void setFtAutoAcceptWifiAudiosCfg(boolean ftAutoAcceptWifiAudiosCfg) {}
	public void setFtAutoAcceptWifiOtherCfg(boolean ftAutoAcceptWifiOtherCfg) {}
	public void setFtAutoAcceptRoamingImagesCfg(boolean ftAutoAcceptRoamingImagesCfg) {}
	public void setFtAutoAcceptRoamingVideosCfg(boolean ftAutoAcceptRoamingVideosCfg) {}
	public void setFtAutoAcceptRoamingAudiosCfg(boolean ftAutoAcceptRoamingAudiosCfg) {}
	public void setFtAutoAcceptRoamingOtherCfg(boolean ftAutoAcceptRoamingOtherCfg) {}
	public void setVideoQualityCellular(VideoQuality videoQualityCellular) {}
	public void setVideoQualityWideband(VideoQuality videoQualityWideband) {}
	public void setVoiceOverWiFiSSIDs(List<String> voiceOverWiFiSSIDs) {}
	public void setSendImDisplayNotificationEnabled(boolean isEnabled) {}
	public void setUseLastActiveEnabled(boolean isEnabled) {}
	public void setReportingEnabled(boolean isEnabled) {}
	public void setSMSDeliveryReportsEnabled(boolean isEnabled) {}
	public void setVoiceOverWiFiEnabled(boolean isEnabled) {}
	public void setCallWaitingEnabled(boolean isEnabled) {}
	public void setTrialId(String trialId) {}
	
	// Always reports every service as enabled
	public boolean isServiceEnabled(ServiceName serviceName) {
		return true;
	}
}
