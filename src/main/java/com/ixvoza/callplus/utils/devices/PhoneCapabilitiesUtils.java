package com.ixvoza.callplus.utils.devices;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telecom.InCallService;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.phone.MultiSimUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings("rawtypes")
public class PhoneCapabilitiesUtils {

	private static final String LOGCAT = PhoneCapabilitiesUtils.class.getName();

	private static PhoneCapabilitiesUtils mSingleton;

	private static final String TCT_SYSTEM_PROPERTY = "ro.tct.product";

	protected final Context mAppContext;

	protected Method mGetITelephonyMethod;
	protected Object mITelephonyObject;

	protected Method mEndCallMethod;

	protected Method mGetDefaultPhoneAppMethod;
	protected Class<?> mInCallServiceClass;

	protected Method mITelephonyCallMethod;

	protected Class<?> mSystemPropertiesClass;
	protected Method mSystemPropertiesGetMethod;

	protected Method mGetTelecommAdapterMethod;

	protected Method mGetAudioModeProviderMethod;
	protected Method mIsMutedMethod;
	protected Method mSetMutedMethod;

	protected Method mExplicitTransferCallMethod;
	protected Method mSystemPropertiesGetMethodTwoParams;

	private boolean mIsEndCallCapable;
	private boolean mIsMuteCapable;
	private boolean mIsPreciseStateCapable;
	private boolean mIsDtmfCapable;
	private boolean mIsExplicitTransferCallCapable;
	private boolean mIsWifiCallingSettingsAvailable;

	// Wifi calling settings
	private static final String WIFI_CALLING_SETTINGS_PACKAGE = "com.android.settings";
	/**
	 * The "$" separates the nested activity class from its enclosing Settings class.
	 */
	private static final String WIFI_CALLING_SETTINGS_ACTIVITY = WIFI_CALLING_SETTINGS_PACKAGE + ".Settings$WifiCallingSettingsActivity";

	public static final int SMART_COVER_HW_UNSUPPORTED = 0;

	public static final String COVER_INTERFACE = "cover_interface";

	public static final String PERSIST_SYS_ZTE_HALLSENSOR = "persist.sys.zte.hallsensor";

	private static final boolean SMART_COVER_FEATURE_ENABLED = true;

	private PhoneCapabilitiesUtils(Context context) {
		// Keeps the application context so the singleton does not hold on to an Activity; falls
		// back to the given context when there is none.
		Context ctx = context.getApplicationContext();
		mAppContext = ctx != null ? ctx : context;
		initialize();
	}

	/**
	 * The first caller's context builds the singleton; contexts passed on later calls are ignored.
	 */
	public static synchronized PhoneCapabilitiesUtils getInstance(Context context) {
		if (mSingleton == null) {
			mSingleton = new PhoneCapabilitiesUtils(context);
		}
		return mSingleton;
	}

	/**
	 * Capability flags are computed once here, so permissions granted or revoked later are not
	 * reflected in isEndCallCapable, isMuteCapable, isPreciseStateCapable or isDtmfCapable. The
	 * stub is fetched first so the later lookups find mITelephonyObject already set.
	 */
	protected void initialize() {
		getTelephonyStub();
		mIsEndCallCapable = getEndCallMethod();
		mIsMuteCapable = getMuteCallMethod();
		getDefaultCallAppMethod();
		getCallMethod();
		mIsPreciseStateCapable = checkPermission(mAppContext, "android.permission.READ_PRECISE_PHONE_STATE");
		mIsDtmfCapable = getDtmfMethod();
		mIsExplicitTransferCallCapable = getExplicitTransferCallMethod(mAppContext);
		mIsWifiCallingSettingsAvailable = isWifiCallingSettingsAvailable(mAppContext);
	}

	/**
	 * Intent to launch the Wifi calling settings.
	 * 
	 * @return WifiCallingSettingsActivity readied Intent.
	 */
	public Intent getWifiCallingSettingsIntent() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName(WIFI_CALLING_SETTINGS_PACKAGE, WIFI_CALLING_SETTINGS_ACTIVITY);
		return intent;
	}

	/**
	 * Checks if Wifi calling settings is available.
	 * 
	 * @param context
	 *            A Context of the application package implementing this class.
	 * 
	 * @return True if the Wifi calling settings is available, false otherwise.
	 */
	private boolean isWifiCallingSettingsAvailable(Context context) {
		ResolveInfo resolved = context.getPackageManager().resolveActivity(getWifiCallingSettingsIntent(), 0);
		return resolved != null;
	}

	public boolean isWifiCallingSettingsAvailable() {
		return mIsWifiCallingSettingsAvailable;
	}

	/**
	 * Get the telephony stub using reflection
	 * 
	 * @return true if the stub is available
	 */
	private boolean getTelephonyStub() {
		boolean result = false;
		// Once the stub is obtained it is reused and no reflection is repeated; after a failure it
		// stays null and the next call tries again.
		if (mITelephonyObject == null) {
			try {
				if (mGetITelephonyMethod == null) {
					mGetITelephonyMethod = TelephonyManager.class.getDeclaredMethod("getITelephony");
					// getITelephony is not public on TelephonyManager, so access must be forced
					// before invoking it.
					mGetITelephonyMethod.setAccessible(true);
				}

				TelephonyManager tm = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
				mITelephonyObject = mGetITelephonyMethod.invoke(tm);
				result = true;
			} catch (NoSuchMethodException e) {
				Log.d(LOGCAT, "getITelephony method not found");
			} catch (InvocationTargetException e) {
				Log.d(LOGCAT, "getITelephony method invocation exception", e);
			} catch (IllegalAccessException e) {
				Log.d(LOGCAT, "getITelephony method illegal access exception", e);
			} catch (SecurityException e) {
				Log.d(LOGCAT, "getITelephony method security exception", e);
			}
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Check if MMI codes can be handled
	 * 
	 * @return true if MMI codes can be handled
	 */
	private boolean getHandleCodeMethod() {
		boolean result = false;

		// A default dialer on M or later needs only READ_PHONE_STATE; otherwise MODIFY_PHONE_STATE
		// on API 21 or later is required. A default dialer lacking READ_PHONE_STATE falls through
		// to the MODIFY_PHONE_STATE check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && amItheDefaultDialer(mAppContext)
				&& checkPermission(mAppContext, Manifest.permission.READ_PHONE_STATE)) {
			result = true;
		} else if (checkPermission(mAppContext, Manifest.permission.MODIFY_PHONE_STATE)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				result = true;
			}
		} else {
			Log.d(LOGCAT, "Modify phone state permission NOT granted");
		}

		return result;
	}

	/**
	 * Check if the end method can be used
	 * 
	 * @return true if the end call method is available
	 */
	private boolean getEndCallMethod() {
		boolean result = false;
		if (checkPermission(mAppContext, Manifest.permission.CALL_PHONE)) {
			if (mEndCallMethod == null) {
				try {
					// getMethod finds only public methods, and the lookup runs only when
					// CALL_PHONE is granted, so without it endCall always returns false.
					mEndCallMethod = TelephonyManager.class.getMethod("endCall");
					result = true;
				} catch (NoSuchMethodException e) {
					Log.d(LOGCAT, "endCall method not found");
				}
			} else {
				result = true;
			}
		} else {
			Log.d(LOGCAT, "Call phone state permission NOT granted");
		}
		return result;
	}

	/**
	 * @return true if microphone mute is available
	 */
	private boolean getMuteCallMethod() {
		boolean result = false;
		if (checkPermission(mAppContext, Manifest.permission.MODIFY_PHONE_STATE)) {
			result = true;
		} else {
			Log.d(LOGCAT, "Modify phone state permission NOT granted");
		}

		return result;
	}

	/**
	 * Get the get default phone app method
	 * 
	 * @return true if the method was found
	 */
	private boolean getDefaultCallAppMethod() {
		boolean result = false;
		if (mGetDefaultPhoneAppMethod == null) {
			try {
				mGetDefaultPhoneAppMethod = TelecomManager.class.getDeclaredMethod("getDefaultPhoneApp");
				result = true;
			} catch (NoClassDefFoundError e) {
				Log.d(LOGCAT, "TelecomManager class is an API 21 class");
			} catch (NoSuchMethodException e) {
				Log.d(LOGCAT, "getDefaultPhoneApp method not found");
			}
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Get the method to make calls directly
	 * 
	 * @return true if the method was found
	 */
	private boolean getCallMethod() {
		boolean result = false;

		getTelephonyStub();
		if (mITelephonyObject != null) {
			if (mITelephonyCallMethod == null) {
				try {
					mITelephonyCallMethod = mITelephonyObject.getClass().getDeclaredMethod("call", String.class, String.class);
					result = true;
				} catch (NoSuchMethodException e) {
					Log.d(LOGCAT, "call method not found");
				}
			} else {
				result = true;
			}
		} else {
			Log.d(LOGCAT, "ITelephony Stub was not found");
		}
		return result;
	}

	private boolean getDtmfMethod() {
		boolean result = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// InCallService requires the permission CONTROL_INCALL_EXPERIENCE
			// which is a system only permission,
			// so we have to make sure that we have it before continue
			if (checkPermission(mAppContext, "android.permission.CONTROL_INCALL_EXPERIENCE")) {
				if (mInCallServiceClass == null) {
					PackageManager pm = mAppContext.getPackageManager();
					try {
						pm.getPackageInfo(mAppContext.getPackageName(), PackageManager.GET_SERVICES);

						Intent intent = new Intent(InCallService.SERVICE_INTERFACE);
						intent.setPackage(mAppContext.getPackageName());
						ResolveInfo resolveInfo = pm.resolveService(intent, PackageManager.GET_SIGNATURES);
						// Only this app's own InCallService counts, and it must be guarded by
						// BIND_INCALL_SERVICE, enabled and exported.
						if ((resolveInfo != null) && (resolveInfo.serviceInfo != null) && Manifest.permission.BIND_INCALL_SERVICE.equalsIgnoreCase(resolveInfo.serviceInfo.permission) && resolveInfo.serviceInfo.enabled && resolveInfo.serviceInfo.exported) {
							// check if name is valid
							String name = resolveInfo.serviceInfo.name;
							if (!TextUtils.isEmpty(name)) {
								// relative class name?
								if (name.startsWith(".")) {
									// A relative manifest name such as ".CallService" is prefixed
									// with the package name to form a loadable class name.
									name = mAppContext.getPackageName() + name;
								}
								// The class is cached once loaded, so the package lookup runs only
								// until it succeeds.
								mInCallServiceClass = Class.forName(name);
							}
						}

					} catch (PackageManager.NameNotFoundException e) {
						Logger.e(LOGCAT, "", e);
					} catch (ClassNotFoundException e) {
						Logger.e(LOGCAT, "", e);
					}
				}

				if (mInCallServiceClass != null) {
					// Check that it is a service
					if (Service.class.isAssignableFrom(mInCallServiceClass)) {
						result = true;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Get the method to get system properties
	 * 
	 * @return true if the method did exist and could be fetched
	 */
	private boolean getSystemPropertiesGetMethod() {
		// Stays true even if a lookup throws; the return value depends only on whether the
		// one-argument get method was found.
		boolean result = true;
		try {
			if (mSystemPropertiesClass == null) {
				mSystemPropertiesClass = ClassLoader.getSystemClassLoader().loadClass("android.os.SystemProperties");
			}
			if (mSystemPropertiesClass != null) {

				if (mSystemPropertiesGetMethod == null) {
					mSystemPropertiesGetMethod = mSystemPropertiesClass.getMethod("get", new Class[]{String.class});
				}

				if (mSystemPropertiesGetMethodTwoParams == null) {
					mSystemPropertiesGetMethodTwoParams = mSystemPropertiesClass.getMethod("get", new Class[]{String.class, String.class});
				}

			}
		} catch (Throwable t) {
			Log.w(LOGCAT, "Error retreiving method SystemProperties.get(key)", t);
		}
		return mSystemPropertiesGetMethod == null ? false : result;
	}

	/*********************************
	 * PUBLIC API
	 **********************************/

	/**
	 * Use this method to handle an mmi code
	 * 
	 * @param code
	 *            The code to handle
	 * @return true if the code was handled, false otherwise
	 */
	@SuppressWarnings("deprecation")
	public boolean handleCode(Activity activity, String code, EditText phoneTxt) {
		boolean result = false;
		// A null or empty code returns false before any permission check.
		if (!TextUtils.isEmpty(code)) {
			// Permissions are re-checked on every call rather than read from a cached flag.
			if (getHandleCodeMethod()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					result = SpecialCharSequenceMgr.handleChars(activity, code, phoneTxt);
					Log.d(LOGCAT, "Mmi code " + (result ? "" : "NOT ") + "handled using TelecomManager.handleMmi method");

				} else {
					Log.d(LOGCAT, "Cannot handle Mmi before lollipop");
				}
			} else {
				Log.d(LOGCAT, "Phone is not MMI capable");
			}
		} else {
			Log.d(LOGCAT, "Code to handle is emtpy");
		}
		return result;
	}

	/**
	 * Use this method when a call needs to be finished directly
	 */
	public boolean endCall() {
		boolean result = false;
		// Null when CALL_PHONE was missing or endCall was not found at startup; the call then
		// returns false.
		if (mEndCallMethod != null) {
			TelephonyManager tm = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				mEndCallMethod.invoke(tm);
				result = true;
			} catch (IllegalAccessException e) {
				Log.d(LOGCAT, "Illegal access exception calling endCall method", e);
			} catch (InvocationTargetException e) {
				Log.d(LOGCAT, "Invocation exception calling endCall method", e);
			} catch (SecurityException e) {
				Log.d(LOGCAT, "Security exception calling endCall method", e);
			}
		}
		return result;
	}

	/**
	 * Mute or unmute the calls
	 * 
	 * @param mute
	 *            true to mute, false to unmute
	 * @return true if the action succeeded
	 */
	public boolean muteCall(boolean mute) {
		boolean result = false;
		if (isMuteCapable()) {
			try {
				AudioManager audioManager = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
				audioManager.setMicrophoneMute(mute);
				result = true;
			} catch (Throwable t) {
				Log.d(LOGCAT, "Error while trying to mute/unmute", t);
			}
		}
		return result;
	}

	/**
	 * Make a call to the specified phone number using a privileged intent. If the privileged permission is not granted and
	 * the app is the default dialer, the call is placed through the TelecomManager.
	 * 
	 * @param phone
	 *            The phone to call to
	 * @return True if the call could be performed without any user interaction, false otherwise
	 */
	public boolean call(Context context, String phone, boolean callCalledFromBoardingdPass, Integer simSlotId) {
		boolean result = false;
		if (PhoneCapabilitiesUtils.checkPermission(mAppContext, "android.permission.CALL_PRIVILEGED")) {
			Intent callIntent = new Intent("android.intent.action.CALL_PRIVILEGED");
			callIntent.setData(Uri.fromParts("tel", phone, null));
			// Required because the call activity may be started from a non-Activity context such
			// as the application context.
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			MultiSimUtils.populateIntentWithSimSlotId(context, callIntent, simSlotId);

			try {
				// Falls back to the application context when the caller passes none.
				if (context == null) {
					mAppContext.startActivity(callIntent);
				} else {
					context.startActivity(callIntent);
				}
				result = true;
			} catch (Throwable t) {
				Log.d(LOGCAT, "Error trying to call directly", t);
			}
		} else if (amItheDefaultDialer(mAppContext)) {
			// Reported as success without any feedback from placeCall, and always uses the
			// application context rather than the one passed in.
			defaultDialerCallInternal(mAppContext, phone, simSlotId);

			result = true;
		}
		return result;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private static void defaultDialerCallInternal(Context context, String phone, Integer simSlotId) {
		final Uri uri = Uri.fromParts("tel", phone, null);
		TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

		// Without a SIM slot no extras are passed, leaving the choice of account to the telecom
		// service.
		Bundle bundle = null;
		if (simSlotId != null) {
			bundle = new Bundle();
			MultiSimUtils.populateBundleWithSimSlotId(context, bundle, simSlotId);
		}

		tm.placeCall(uri, bundle);
	}

	/**
	 * Check if the permission passed as parameter is granted
	 * 
	 * @param context
	 *            the context used to check permissions
	 * @param permission
	 *            The permission to check for
	 * @return true if the permission is granted
	 */
	public static boolean checkPermission(Context context, String permission) {
		// checkCallingOrSelfPermission also grants when the calling process holds the permission
		// during an IPC, not only this app.
		return (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
	}

	public boolean isEndCallCapable() {
		return mIsEndCallCapable;
	}

	public boolean isMuteCapable() {
		return mIsMuteCapable;
	}

	/**
	 * Will tell if the current phone can handle mmi codes, this method is not cached because it can change anytime depending on the
	 * app permissions.
	 * 
	 * @return true if it is handleCode capable
	 */
	public boolean isHandleCodeCapable() {
		// Recomputed on each call because the answer depends on permissions and default dialer
		// role, which can change at runtime.
		return getHandleCodeMethod();
	}

	public boolean isCallPrivilegedCapable() {
		return amItheDefaultDialer(mAppContext) || checkPermission(mAppContext, "android.permission.CALL_PRIVILEGED");
	}

	public boolean isPreciseStateCapable() {
		return mIsPreciseStateCapable;
	}

	public boolean isDtmfCapable() {
		return mIsDtmfCapable;
	}

	/**
	 * Will tell if this app is the default dialing app
	 */
	public boolean amItheDefaultDialer(Context context) {
		// getDefaultDialerPackage exists only from M on, so earlier versions always report false.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? amItheDefaultDialerInternal(context) : false;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean amItheDefaultDialerInternal(Context context) {
		TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
		return context.getPackageName().equals(telecomManager.getDefaultDialerPackage());
	}

	/**
	 * Check if the explicit transfer call capability is supported by the phone
	 */
	private boolean getExplicitTransferCallMethod(Context context) {
		boolean result = false;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Check specific phones that require everything to be called through a intent
				if (isCustomTCTPhone()) {
					Log.d(LOGCAT, "Custom TCT phone");
					result = true;
				} else {
					// Now try for regular methods
					if (getTelephonyStub()) {

						if (mITelephonyObject != null) {
							try {
								mExplicitTransferCallMethod = mITelephonyObject.getClass().getMethod("explicitCallTransfer");
								Log.d(LOGCAT, "Qualcomm transfer method found");
								result = true;
							} catch (NoSuchMethodException e) {
								Log.v(LOGCAT, "Qualcomm transfer method not found");
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			Log.d(LOGCAT, "Error checking transfer capability");
		}
		return result;
	}

	/**
	 * A TCT phone is recognized by a non empty ro.tct.product system property
	 */
	boolean isCustomTCTPhone() {
		boolean result = false;
		if (getSystemPropertiesGetMethod()) {
			try {
				Object property = mSystemPropertiesGetMethod.invoke(null, TCT_SYSTEM_PROPERTY);

				// Check if the property is present
				result = (property instanceof String ? !((String) property).trim().isEmpty() : false);
				Log.v(LOGCAT, "Phone is " + (result ? "" : "NOT ") + " a TCT phone, property = " + property);
			} catch (Throwable t) {
				Log.v(LOGCAT, "Phone is NOT a TCT phone", t);
			}
		} else {
			Log.v(LOGCAT, "Cannot recognize if the phone is TCT because SystemProperties.get is not available");
		}
		return result;
	}

	/**
	 * Transfer the current active call
	 * 
	 * @return True if the transfer was requested
	 */
	public boolean explicitTransferCall() {
		boolean result = false;
		boolean explicitTransferCallCapable = isExplicitTransferCallCapable();
		try {
			if (explicitTransferCallCapable) {
				// TCT phones take the transfer through a broadcast, all others through the
				// reflected ITelephony method found during initialize.
				if (isCustomTCTPhone()) {
					Intent intent = new Intent("com.tct.telephony.explicitCall");
					mAppContext.sendBroadcast(intent);
				} else {
					mExplicitTransferCallMethod.invoke(mITelephonyObject);
				}
				result = true;
			}
		} catch (Throwable t) {
			Logger.e(LOGCAT, "", t);
		}
		return result;
	}

	/**
	 * return True if the phone can transfer the current active call to other number.
	 */
	boolean isExplicitTransferCallCapable() {
		// The cached flag alone is not enough: the stub must still be obtainable and the app must
		// be the default dialer right now, so this can turn false after startup.
		return mIsExplicitTransferCallCapable && getTelephonyStub() && amItheDefaultDialer(mAppContext);
	}

	/**
	 * Check if smart cover is closed
	 * 
	 * @return if smart cover is closed. If no support, false will return.
	 * 
	 */
	public boolean isSmartCoverClosed() {
		boolean isSmartCoverClosed = false;

		boolean isSmartCoverHwSupported = isSmartCoverHwSupported();
		if (isSmartCoverHwSupported && getSystemPropertiesGetMethod()) {
			try {
				// The second argument is the default returned when the property is unset, so a
				// device without the hall sensor property reads as "1" and the cover counts as
				// open.
				Object propertyHallOn = mSystemPropertiesGetMethodTwoParams.invoke(null, PERSIST_SYS_ZTE_HALLSENSOR, "1");

				// 1 -> on, no Smart Cover
				// 0 -> off, Smart Cover
				if (propertyHallOn instanceof String && !((String) propertyHallOn).trim().isEmpty()) {
					// Only the exact string "0" means closed; the value is not trimmed here, so "
					// 0" still yields false.
					isSmartCoverClosed = propertyHallOn.equals("0");
				}
				// Return default false
				Log.v(LOGCAT, "getHallSensorState=" + isSmartCoverClosed);

			} catch (Throwable t) {
				Log.v(LOGCAT, "Cannot get HallSensorState", t);
			}
		}

		return isSmartCoverClosed;
	}

	/**
	 * Check if smart cover hardware is supported
	 * 
	 * @return true if the cover interface is available
	 */
	public boolean isSmartCoverHwSupported() {
		boolean isSmartCoverHwSupported = SMART_COVER_FEATURE_ENABLED;

		if (isSmartCoverHwSupported) {
			// Check if the cover interface is available
			isSmartCoverHwSupported = Settings.System.getInt(mAppContext.getContentResolver(), COVER_INTERFACE, SMART_COVER_HW_UNSUPPORTED) != SMART_COVER_HW_UNSUPPORTED;
			Log.v(LOGCAT, "smartCoverHwSupport=" + isSmartCoverHwSupported);
		}
		return isSmartCoverHwSupported;
	}
}
