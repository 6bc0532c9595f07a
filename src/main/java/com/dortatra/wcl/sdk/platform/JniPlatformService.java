/*
 * Bridges native code and the Java platform singleton in both directions. Each private static
 * method forwards one query or action to PlatformService.getInstance() or its network() manager
 * and returns the result unchanged. The singleton is fetched anew on every call, so it must exist
 * before any of these methods runs. The static native methods carry the other direction: Java code
 * such as PowerMonitor calls them to push events like power or idle changes into native code. The
 * jniSubscribe and jniUnsubscribe pairs exchange a long subscription id. The nested callback class
 * hands the result of a cellular network access request to native code.
 */
package com.dortatra.wcl.sdk.platform;

import android.content.pm.PackageManager;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.jni.Native;
import com.dortatra.wcl.sdk.platform.device.data.CellularData;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;
import com.dortatra.wcl.sdk.platform.network.NetworkManager;

import java.util.Date;
import java.util.List;

class JniPlatformService
{
	/**
	 * Private and never called, so the class cannot be instantiated; every member except the
	 * nested class is static.
	 */
	private JniPlatformService()
	{ }

	/**
	 * PowerMonitor.onReceive calls this after storing the new state, so a Java read of
	 * isPowerConnected already sees the value being reported.
	 */
	static native void onPowerConnectedChanged(boolean connected);

	/**
	 * Private static with no Java caller in this class; a private method can be reached from
	 * elsewhere only through JNI or reflection, so its name and signature must stay as any such
	 * caller expects.
	 */
	private static String getApplicationPackageName()
	{
		return PlatformService.getInstance().getApplicationPackageName();
	}

	private static String getApplicationUniqueID()
	{
		return PlatformService.getInstance().getApplicationUniqueID();
	}

	private static String getApplicationFilesDir()
	{
		return PlatformService.getInstance().getApplicationFilesDir();
	}

	private static String getDeviceModel()
	{
		return PlatformService.getInstance().getDeviceModel();
	}

	private static String getOSVersion()
	{
		return PlatformService.getInstance().getOSVersion();
	}

	private static int getOSAPILevel()
	{
		return PlatformService.getInstance().getOSAPILevel();
	}

	/**
	 * Network queries go through the network() manager rather than the service itself, so both
	 * getInstance() and network() must return an object.
	 */
	private static int getCellularNetworkType()
	{
		return PlatformService.getInstance().network().getCellularNetworkType();
	}

	private static int getIPNetworkType(boolean roughType)
	{
		return PlatformService.getInstance().network().getIPNetworkType(roughType);
	}

	private static boolean isIPNetworkConnected()
	{
		return PlatformService.getInstance().network().isIPNetworkConnected();
	}

	private static List<String> getDNSServersList(boolean shouldDumpDnsTable)
	{
		return PlatformService.getInstance().network().getDNSServersList(shouldDumpDnsTable);
	}

	/**
	 * The annotation promises a request id of at least 1, and that id is what
	 * releaseCellularNetworkAccess takes back later; the callback must not be null.
	 */
	@IntRange(from = 1)
	private static int requestCellularNetworkAccess(@NonNull JniNetworkAccessCallback callback)
	{
		return PlatformService.getInstance().network().requestCellularNetworkAccess(callback);
	}

	/**
	 * Pairs with requestCellularNetworkAccess: pass the id it returned.
	 */
	private static void releaseCellularNetworkAccess(int requestId)
	{
		PlatformService.getInstance().network().releaseCellularNetworkAccess(requestId);
	}

	/**
	 * The subscription id is forwarded as is; no range check happens at this layer.
	 */
	private static String getNetworkMCC(int subId)
	{
		return PlatformService.getInstance().getNetworkMCC(subId);
	}

	private static String getNetworkMNC(int subId)
	{
		return PlatformService.getInstance().getNetworkMNC(subId);
	}

	private static String getDeviceId(int simSlotIndex, int subId, boolean deviceId)
	{
		return PlatformService.getInstance().getDeviceId(simSlotIndex, subId, deviceId);
	}

	private static String getDeviceFirmware()
	{
		return PlatformService.getInstance().getDeviceFirmware();
	}

	private static int getDeviceType()
	{
		return PlatformService.getInstance().getDeviceType();
	}

	private static int getDeviceOrientation()
	{
		return PlatformService.getInstance().getDeviceOrientation();
	}

	/**
	 * Returns the Pair as PlatformService built it; the order of its two values is defined there,
	 * not here.
	 */
	private static Pair<Integer, Integer> getDisplayPixelMetrics()
	{
		return PlatformService.getInstance().getDisplayPixelMetrics();
	}

	private static String getOSLocale()
	{
		return PlatformService.getInstance().getOSLocale();
	}

	private static boolean isPowerConnected()
	{
		return PlatformService.getInstance().isPowerConnected();
	}

	private static boolean isVoiceCapable()
	{
		return PlatformService.getInstance().isVoiceCapable();
	}

	private static boolean isSystemApp()
	{
		return PlatformService.getInstance().isSystemApp();
	}

	private static boolean isXMSAvailable()
	{
		return PlatformService.getInstance().isXMSAvailable();
	}

	private static long getUpTime()
	{
		return PlatformService.getInstance().getUpTime();
	}

	private static boolean isAppForeground()
	{
		return PlatformService.getInstance().isAppForeground();
	}

	private static boolean hasPermission(int permissionId)
	{
		return PlatformService.getInstance().hasPermission(permissionId);
	}

	private static boolean isSystemFeatureSupported(int featureId)
	{
		return PlatformService.getInstance().isSystemFeatureSupported(featureId);
	}

	/**
	 * Native methods have no Java body: Java code calls these to report system events into native
	 * code.
	 */
	static native void onOSShutdown(int phase);

	static native void onSystemIPNetworkChanged(int netType, boolean connected);

	static native void onApplicationStateChanged(boolean foreground);

	static native void onScreenStateChanged(boolean on);

	static native void onIdleModeChanged(boolean deviceIdle);

	private static boolean isCellularNetworkRoaming()
	{
		return PlatformService.getInstance().isCellularNetworkRoaming();
	}

	/**
	 * Overload taking a subscription id; a JNI caller must select it by its full signature because
	 * the name is shared with the method above.
	 */
	private static boolean isCellularNetworkRoaming(int subId)
	{
		return PlatformService.getInstance().isCellularNetworkRoaming(subId);
	}

	/**
	 * This returns an EventSubscription that unsubscribe takes back, while the jni-prefixed pairs
	 * below use a raw long id; each unsubscribe call needs the value returned by its own subscribe
	 * call.
	 */
	static native EventSubscription subscribeCellularNetworkChanged(@NonNull PlatformService.CellularNetworkChangedEventCallback callback);

	static native void unsubscribe(EventSubscription subscription);

	static native long jniSubscribeCellularNetworkChangedEvent(@NonNull PlatformService.CellularNetworkChangedEventCallback callback);

	static native void jniUnsubscribeCellularNetworkChangedEvent(long subscriptionId);

	static native void onCellularNetworkStateChanged(int state);

	private static PlatformService.ServiceState getServiceState()
	{
		return PlatformService.getInstance().getServiceState();
	}

	static native long jniSubscribeServiceStateChangedEvent(@NonNull PlatformService.ServiceStateChangedEventCallback callback);

	static native void jniUnsubscribeServiceStateChangedEvent(long subscriptionId);

	static native void onServiceStateChangedCallback(PlatformService.ServiceState state);

	private static CellularData.CellularCallState getCellularCallState()
	{
		return PlatformService.getInstance().getCellularCallState();
	}

	static native long jniSubscribeCellularCallStateChangedEvent(@NonNull PlatformService.CellularCallStateChangedEventCallback callback);

	static native void jniUnsubscribeCellularCallStateChangedEvent(long subscriptionId);

	private static SIMSlotInfo.SIMState getSIMSlotState(int slotIndex)
	{
		return PlatformService.getInstance().getSIMSlotState(slotIndex);
	}

	private static List<SIMSlotInfo> getSIMSlotInfoList()
	{
		return PlatformService.getInstance().getSIMSlotInfoList();
	}

	static native long jniSubscribeSIMSlotInfoChangedEvent(@NonNull PlatformService.SIMSlotInfoChangedEventCallback callback);

	static native void jniUnsubscribeSIMSlotInfoChangedEvent(long subscriptionId);

	static native void onSIMSlotInfoChangedCallback(@NonNull SIMSlotInfo info);

	private static CellIdInfo getCellIdInfo()
	{
		return PlatformService.getInstance().getCellIdInfo();
	}

	/**
	 * Forwards to PlatformService.unregisterReceivers; the data SMS methods below register and
	 * unregister one port at a time.
	 */
	private static void unregisterReceivers()
	{
		PlatformService.getInstance().unregisterReceivers();
	}

	private static void registerDataSMSReceiver(int port)
	{
		PlatformService.getInstance().registerDataSMSReceiver(port);
	}

	private static void unregisterDataSMSReceiver(int port)
	{
		PlatformService.getInstance().unregisterDataSMSReceiver(port);
	}

	static native void onDataSMSReceivedCallback(String phoneNumber, int port, int result);

	/**
	 * The same port must be passed again to jniUnsubscribeDataSMSReceivedEvent together with the
	 * returned id; here it is a short, while the receiver registration methods above take an int.
	 */
	static native long jniSubscribeDataSMSReceivedEvent(@NonNull PlatformService.DataSMSReceivedEventCallback callback, short port);

	static native void jniUnsubscribeDataSMSReceivedEvent(long subscriptionId, short port);

	static native void onMaxSpeakerLevelChanged(int deviceType, int maxSpeakerLevel);

	private static String getHardwareVendor()
	{
		return PlatformService.getInstance().getHardwareVendor();
	}

	private static String getHardwareModel()
	{
		return PlatformService.getInstance().getHardwareModel();
	}

	private static String getNotificationTag()
	{
		return PlatformService.getInstance().getNotificationTag();
	}

	private static String getWiFiSSID()
	{
		return PlatformService.getInstance().network().getWiFiSSID();
	}

	private static String getWiFiBSSID()
	{
		return PlatformService.getInstance().network().getWiFiBSSID();
	}

	private static String getWiFiMacAddress()
	{
		return PlatformService.getInstance().network().getWiFiMacAddress();
	}

	private static int getMaxSpeakerLevel()
	{
		return PlatformService.getInstance().getMaxSpeakerLevel();
	}

	private static int getMaxMicLevel()
	{
		return PlatformService.getInstance().getMaxMicLevel();
	}

	private static PlatformService.DefaultSmsApp getDefaultSmsApp()
	{
		return PlatformService.getInstance().getDefaultSmsApp();
	}

	private static String getDefaultSmsPackage()
	{
		return PlatformService.getInstance().getDefaultSmsPackage();
	}

	private static String getDefaultDialerPackage()
	{
		return PlatformService.getInstance().getDefaultDialerPackage();
	}

	private static String getDefaultDBPath(String dataBaseName)
	{
		return PlatformService.getInstance().getDefaultDBPath(dataBaseName);
	}

	static native void onDefaultSmsAppChanged(PlatformService.DefaultSmsApp smsApp);

	private static String getNotificationToken()
	{
		return PlatformService.getInstance().getNotificationToken();
	}

	private static String getRingtoneFilePath(String defaultFileName)
	{
		return PlatformService.getInstance().getRingtoneFilePath(defaultFileName);
	}

	/**
	 * loop is forwarded unchanged; stopVibrating is the matching call that ends vibration started
	 * here.
	 */
	private static void startVibrating(boolean loop)
	{
		PlatformService.getInstance().startVibrating(loop);
	}

	private static void stopVibrating()
	{
		PlatformService.getInstance().stopVibrating();
	}

	private static boolean useAudioTrackQuirk()
	{
		return PlatformService.getInstance().useAudioTrackQuirk();
	}

	private static boolean useAudioRecordQuirk()
	{
		return PlatformService.getInstance().useAudioRecordQuirk();
	}

	private static boolean hasLowLatencyQuirk()
	{
		return PlatformService.getInstance().hasLowLatencyQuirk();
	}

	private static List<String> getOMXDecoderWhitelist()
	{
		return PlatformService.getInstance().getOMXDecoderWhitelist();
	}

	private static List<String> getOMXEncoderWhitelist()
	{
		return PlatformService.getInstance().getOMXEncoderWhitelist();
	}

	/**
	 * All four arguments pass through untouched; maxAge, frequency and strict are interpreted by
	 * PlatformService.getLastBestLocation.
	 */
	private static LocationInfo getLastBestLocation(PlatformService.LocationProvider provider, long maxAge, int frequency, boolean strict)
	{
		return PlatformService.getInstance().getLastBestLocation(provider, maxAge, frequency, strict);
	}

	/**
	 * The checked exception from PlatformService is not caught here and reaches whichever caller
	 * invoked this method.
	 */
	private static Date getApplicationInstallDate() throws PackageManager.NameNotFoundException
	{
		return PlatformService.getInstance().getApplicationInstallDate();
	}

	/**
	 * Although public, these methods are reachable by name only inside this package because the
	 * enclosing class is package-private.
	 */
	public static boolean isDeviceIdle()
	{
		return PlatformService.getInstance().isDeviceIdle();
	}

	public static boolean isAppStandby()
	{
		return PlatformService.getInstance().isAppStandby();
	}

	public static boolean isDataSaveMode(boolean checkStatusOnly)
	{
		return PlatformService.getInstance().isDataSaveMode(checkStatusOnly);
	}

	public static boolean isPowerSaveMode(boolean checkPlatformOnly)
	{
		return PlatformService.getInstance().isPowerSaveMode(checkPlatformOnly);
	}

	/**
	 * Byte data and the charset name pass through unchanged; charset handling happens in
	 * PlatformService.
	 */
	public static List<byte[]> getStringChars(byte[] data, String charsetName)
	{
		return PlatformService.getInstance().getStringChars(data, charsetName);
	}

	public static String getUTF16String(byte[] data, String bufferStringFormatName)
	{
		return PlatformService.getInstance().getUTF16String(data, bufferStringFormatName);
	}

	public static String getUnicodeNormalization(String text)
	{
		return PlatformService.getInstance().getUnicodeNormalization(text);
	}

	/**
	 * Lets native code serve as a NetworkManager.NetworkAccessCallback: the constructor hands a
	 * long pointer value to the Native base, and onNetworkAccess has no Java body, so the granted
	 * flag goes straight to native code.
	 */
	static class JniNetworkAccessCallback extends Native implements NetworkManager.NetworkAccessCallback
	{
		/**
		 * Private, so instances can be created only inside JniPlatformService or through JNI,
		 * never by other Java classes.
		 */
		private JniNetworkAccessCallback(long jniPtr)
		{
			super(jniPtr);
		}

		/**
		 * jniCtor and jniDtor implement hooks declared by Native in native code; when they run is
		 * decided by the Native base.
		 */
		@Override
		protected native long jniCtor();

		@Override
		protected native void jniDtor(long jniPtr);

		@Override
		public native void onNetworkAccess(boolean granted);
	}
}
