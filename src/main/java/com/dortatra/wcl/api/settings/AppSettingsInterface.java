/*
 * Serves as the base class an application extends to supply settings, and implements
 * AppSettingsDefinitions so its enums can be used unqualified. Most getters are abstract. A few
 * have overridable defaults, and two are final and always read COMLibApp.getGlobalSettings() on
 * each call. The notify methods turn a typed key and value into a SettingValue and pass it to
 * native callbacks. Native construction goes through jniCtor/jniDtor from Native.
 */
package com.dortatra.wcl.api.settings;

import android.util.Pair;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.jni.Native;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class AppSettingsInterface extends Native implements AppSettingsDefinitions
{
	/**
	 * Reads the JVM default locale at each call, so a locale change shows up immediately;
	 * getLanguage returns the lowercase ISO 639 code, for example "en".
	 */
	public String getLanguage()
	{
		return Locale.getDefault().getLanguage();
	}

	public abstract boolean isFirstRun();

	public abstract boolean isPrimaryDevice();

	public abstract boolean isSendImDisplayNotificationEnabled(URI peer);

	public abstract boolean isUseLastActiveEnabled(URI peer);

	public abstract List<String> getVoiceOverWiFiSSIDs();

	public abstract boolean isVoiceOverWiFiEnabled();

	public abstract boolean isCallWaitingEnabled();

	public abstract boolean getTIPEnabled();

	public abstract SharePresenceInfo getPresenceSentToContactsOnlyValue();

	public abstract boolean isReportingEnabled();

	public abstract String getAvatarFilesPath();

	public abstract String getReceivedFilesPath(MediaType mediaType);

	public abstract String getFormattedString(int contextId, AppSettingsFormatData formatData);

	public abstract String getTrialId();

	/**
	 * Final, so subclasses cannot override it; the value always comes from the global settings
	 * object at call time.
	 */
	public final int getMaxMmsSize()
	{
		return COMLibApp.getGlobalSettings().getMmsMaxSize();
	}

	/**
	 * The default is an empty string; a subclass overrides this to provide a value.
	 */
	public String getConfigUtilsDefaultMcc()
	{
		return "";
	}

	public abstract MasterSwitch getMasterSwitchValue();

	public abstract boolean isServiceEnabled(ServiceName serviceName);

	public abstract boolean isAutoDeleteMessageFromBlockContactsEnable();

	public abstract boolean isVibrateOnRingEnabled();

	/**
	 * Defaults to false unless a subclass overrides it.
	 */
	public boolean isEnhancedFCDEnabled()
	{
		return false;
	}

	/**
	 * Final, and delegates to the global settings on each call like getMaxMmsSize.
	 */
	public final boolean isSMSDeliveryReportsEnabled()
	{
		return COMLibApp.getGlobalSettings().isSmsDeliveryReportsEnabled();
	}

	public abstract String getSoundFilePath(int ringToneContext, String fileName);

	public abstract CallAction getCallActionOnCSCall();

	public abstract AppSettingsDefinitions.OIROverride getOIROverride();

	public abstract AppSettingsDefinitions.TIROverride getTIROverride();

	public abstract AppSettingsDefinitions.FTAutoAccept getFtAutoAcceptCfg();

	public abstract boolean getRoamingAutoAcceptCfg();

	public abstract boolean getFtAutoAcceptWifiVideosCfg();

	public abstract boolean getFtAutoAcceptWifiImagesCfg();

	public abstract boolean getFtAutoAcceptWifiAudiosCfg();

	public abstract boolean getFtAutoAcceptWifiOtherCfg();

	public abstract boolean getFtAutoAcceptRoamingVideosCfg();

	public abstract boolean getFtAutoAcceptRoamingImagesCfg();

	public abstract boolean getFtAutoAcceptRoamingAudiosCfg();

	public abstract boolean getFtAutoAcceptRoamingOtherCfg();

	public abstract boolean getFtAutoAcceptMobileVideosCfg();

	public abstract boolean getFtAutoAcceptMobileImagesCfg();

	public abstract boolean getFtAutoAcceptMobileAudiosCfg();

	public abstract boolean getFtAutoAcceptMobileOtherCfg();

	public abstract VideoQuality getVideoQualityCellular();

	public abstract VideoQuality getVideoQualityWideband();

	public abstract int getVideoShareAllowedNetworks();

	public abstract Map<String, String> getAdditionalConfigSettings(String mcc, String mnc, ConfigJobType jobType);

	public abstract List<Pair<String, String>> getFtPluginRegexMap();

	/**
	 * Passes only the key to the native side; no value is converted or sent.
	 */
	public <T, Param1, Param2> void notifySettingInvalidated(SyncSettingKey<T, Param1, Param2> syncSettingKey)
	{
		cbSettingInvalidated(syncSettingKey);
	}

	/**
	 * A key typed with Void parameters takes no arguments, so both parameter slots go to native as
	 * null.
	 */
	public <T> void notifySettingChanged(SyncSettingKey<T, Void, Void> syncSettingKey, T value)
	{
		cbSettingChanged(syncSettingKey, syncSettingKey.toSettingValue(value), null, null);
	}

	/**
	 * Covers keys with one parameter; the second slot is always null.
	 */
	public <T, Param1> void notifySettingChanged(SyncSettingKey<T, Param1, Void> syncSettingKey, Param1 param1, T value)
	{
		cbSettingChanged(syncSettingKey, syncSettingKey.toSettingValue(value), param1, null);
	}

	/**
	 * toSettingValue chooses the encoding. For an enum key it sends the ordinal, so OIR_HEADER
	 * becomes 3.
	 */
	public <T, Param1, Param2> void notifySettingChanged(SyncSettingKey<T, Param1, Param2> syncSettingKey, Param1 param1, Param2 param2, T value)
	{
		cbSettingChanged(syncSettingKey, syncSettingKey.toSettingValue(value), param1, param2);
	}

	/**
	 * The native side receives the untyped base SettingKey and SettingValue, with the parameters
	 * as plain Objects, so type information exists only in the Java generics.
	 */
	private native void cbSettingChanged(SettingKey key, SettingValue value, Object param1, Object param2);
	private native void cbSettingInvalidated(SettingKey key);
	
	/**
	 * Final so subclasses cannot replace how the native context is created.
	 */
	@Override
	protected final native long jniCtor();
	
	@Override
	protected native void jniDtor(long context);
}
