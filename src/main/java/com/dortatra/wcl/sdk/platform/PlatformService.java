package com.dortatra.wcl.sdk.platform;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.WindowManager;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.mms.module.MmsModule;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sdk.platform.device.ITelephonyManager;
import com.dortatra.wcl.sdk.platform.device.data.CellularData;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;
import com.dortatra.wcl.sdk.platform.network.NetworkManager;
import com.dortatra.wcl.sdk.platform.network.NetworkManagerFactory;
import com.dortatra.wcl.sdk.sms.SMSModule;
import com.dortatra.wcl.util.COMLibPreferences;
import com.dortatra.wcl.util.KitKatHelper;
import com.dortatra.wcl.util.LooperThread;

import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Provides interface to device's basic components (i.e. services).
 * 
 * This is a singleton class. Instance can be obtain through getInstance().
 */
public class PlatformService
{
	private static final String TAG = "PlatformService";

	// Wake lock tag
	private static final String CPU_LOCK_TAG = "com.dortatra.wcl.CPU_LOCK_TAG";

	// For app state.
	public final static int APPSTATE_IDLE = 0;
	public final static int APPSTATE_BACKGROUND = 1;
	public final static int APPSTATE_FOREGROUND = 2;

	// Cellular network types
	public final static int CELLULAR_NETWORK_TYPE_UNKNOWN = -1;
	public final static int CELLULAR_NETWORK_TYPE_NONE = 0;
	public final static int CELLULAR_NETWORK_TYPE_EDGE = 1;
	public final static int CELLULAR_NETWORK_TYPE_GPRS = 2;
	public final static int CELLULAR_NETWORK_TYPE_UMTS = 3;
	public final static int CELLULAR_NETWORK_TYPE_HSPA = 4;
	public final static int CELLULAR_NETWORK_TYPE_LTE = 5;

	// Device types
	public final static int DEVICETYPE_PC = 0;
	public final static int DEVICETYPE_SMARTPHONE = 1;
	public final static int DEVICETYPE_TABLET = 2;
	public final static int DEVICETYPE_OTHER = 3;

	// Device orientations
	public final static int DEVICE_ORIENTATION_PORTRAIT = 0;
	public final static int DEVICE_ORIENTATION_LANDSCAPE = 1;

	// IP network types
	public final static int IP_NETWORK_TYPE_UNKNOWN = -1;
	public final static int IP_NETWORK_TYPE_NONE = 0;
	public final static int IP_NETWORK_TYPE_CELLULAR = 1;
	public final static int IP_NETWORK_TYPE_WIDEBAND = 2;

	// Location provider masks
	private final static int MASK_LOCATION_NETWORK = 1;
	private final static int MASK_LOCATION_GPS = 2;

	// OS shutdown modes
	public final static int OS_SHUTDOWN_MODE_REGULAR = 0;
	public final static int OS_SHUTDOWN_MODE_QUICK = 1;

	// Vibration pattern lengths (ms)
	private final static int PAUSE_LENGTH = 1000;
	private final static int VIBRATE_LENGTH = 1000;

	// Service states
	public final static int SERVICE_STATE_IN_SERVICE = 0;
	public final static int SERVICE_STATE_OUT_OF_SERVICE = 1;
	public final static int SERVICE_STATE_EMERGENCY_ONLY = 2;
	public final static int SERVICE_STATE_POWER_OFF = 3;

	// Show error key broadcast
	public final static String SHOW_ERROR_KEY = "key";
	public final static String SHOW_ERROR_KEY_ACTION = "com.dortatra.wcl.SHOW_ERROR_KEY";

	// SIM card states
	public final static int SIM_CARD_STATE_UNKNOWN = -1;
	public final static int SIM_CARD_STATE_ABSENT = 0;
	public final static int SIM_CARD_STATE_READY = 1;
	public final static int SIM_CARD_STATE_NOT_READY = 2;

	// System features
	public final static int SYSTEM_FEATURE_TELEPHONY = 0;

	// Singleton instance
	private static PlatformService instance = null;

	// Application files directory
	private static String mApplicationFilesDir = null;
	
	// Application's current state (foreground, background, ...)
	private static int mApplicationState = APPSTATE_BACKGROUND;

	// Cached SIM card state
	private static int mCachedSIMCardState = SIM_CARD_STATE_UNKNOWN;

	// Cached SIM card MCC
	private static String mCachedMCC = "";

	// Cached SIM card MNC
	private static String mCachedMNC = "";
	
	// Cached network MCC
	private static String mCachedNetworkMCC = "";

	// Cached network MNC
	private static String mCachedNetworkMNC = "";

	// Time of the last location update request
	private static long mLastGetBestLocationTime = 0L;

	// Location searches currently in progress
	private static Boolean mCurrentSearchNetworkLocation = false;
	/**
	 * Both search flags are read and written only while holding the PlatformService class lock.
	 */
	private static Boolean mCurrentSearchGPSLocation = false;

	// Cached max audio levels
	private static DeviceInfo.AudioQuirks mMaxAudioLevels = null;
	
	// Managers
	private TelephonyManager telephonyManager = null;
	private WifiManager wifiManager = null;
	private ConnectivityManager connectivityManager = null;
	private PackageManager mPackageManager = null;
	private CellularCallManager mCellularCallManager = null;
	private ServiceStatusListener serviceStatusListener = null;
	private PowerManager powerManager = null;
	private AlarmManager alarmManager = null;

	// Thread used for location requests and alarm scheduling
	private LooperThread platformServiceLooper = null;

	// CPU Wake lock object
	private PowerManager.WakeLock cpuWakeLock = null;

	// Pending intent used to manage alarm
	private PendingIntent alarmPendingIntent = null;

	// Override network type values
	private static boolean mOverrideNetworkTypeForce = false;
	private static int mOverrideNetworkTypeValue = -1;
	
	// Broadcast receivers used to monitor various states 
	private AlarmBroadcastReceiver alarmReceiver = null;
	private SIMCardBroadcastReceiver simReceiver = null;
	private NetworkBroadcastReceiver networkReceiver = null;
	private ShutdownBroadcastReceiver shutdownReceiver = null;
	private PowerBroadcastReceiver mPowerReceiver = null;

	// Device components: telephony, SMS/MMS managers and providers, network, power, screen, permissions
	private final DeviceInfo mDeviceInfo = new DeviceInfo();
	private DeviceController mDeviceController = null;
	private AppStateMonitor mAppStateMonitor = null;
	private NetworkManager mNetworkManager = null;
	private PowerMonitor mPowerMonitor = null;
	private ScreenBroadcastReceiver mScreenReceiver = null;
	private PermissionManager mPermissionManager = null;
	private TelephonyHelper mTelephonyHelper = null;
	private MmsModule mMmsModule = null;
	private SMSModule mSMSModule = null;

	private static final HashSet<ReloadDeviceInfoCallback> sReloadDeviceInfoCallbacks = new HashSet<ReloadDeviceInfoCallback>();
	private static final HashMap<SIMSlotInfoChangedEventCallback, Long> sSIMSlotInfoSubscriptions = new HashMap<SIMSlotInfoChangedEventCallback, Long>();


	/**
	 * Returns instance of PlatformService singleton.
	 * 
	 * @return Instance of PlatformService singleton.
	 */
	public static synchronized PlatformService getInstance()
	{
		// Lazy creation under the class lock, which the whole method holds. If construction
		// throws, the error is logged and null is returned.
		if (instance == null)
		{
			try
			{
				instance = new PlatformService();
			}
			catch (final Throwable e)
			{
				instance = null;
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "new PlatformService() failed: " + e);
			}
		}
		return instance;
	}

	/**
	 * Constructs the object.
	 */
	private PlatformService()
	{
		// The singleton is published before any manager or receiver is set up. A getInstance()
		// call reached from later in this constructor therefore returns this object. Without it,
		// that call would see null and, holding the reentrant class lock, would start a second
		// construction.
		instance = this;
		// The override fields are static, so they are reset to "not forced" whenever a new
		// instance is built.
		mOverrideNetworkTypeForce = false;
		mOverrideNetworkTypeValue = -1;

		// Tap into managers
		telephonyManager = (TelephonyManager) COMLib.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		wifiManager = (WifiManager)COMLib.getContext().getSystemService(Context.WIFI_SERVICE);
		connectivityManager = (ConnectivityManager)COMLib.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		// Device components
		mDeviceController = new DeviceController();
		mDeviceController.init(mDeviceInfo.getTelephonyInfo());
		mPermissionManager = new PermissionManager();
		mTelephonyHelper = new TelephonyHelper(COMLib.getContext());
		mAppStateMonitor = new AppStateMonitor();
		mAppStateMonitor.subscribeAppStateChanged(new AppStateMonitor.AppStateChangedCallback() {
			@Override
			public void onAppStateChanged(boolean isForeground) {
				JniPlatformService.onApplicationStateChanged(isForeground);
			}
		});
		mNetworkManager = NetworkManagerFactory.newNetworkManager(COMLib.getContext(), mAppStateMonitor, mDeviceController, new NetworkManager.Callback() {
			@Override
			public void onCellularNetworkStateChanged(int cellularNetworkType) {
				JniPlatformService.onCellularNetworkStateChanged(cellularNetworkType);
			}

			@Override
			public void onSystemIPNetworkChanged(int ipNetworkType, boolean forceEvent) {
				JniPlatformService.onSystemIPNetworkChanged(ipNetworkType, forceEvent);
			}
		});
		mNetworkManager.setupTelephony(mDeviceController.getTelephonyManager());
		mDeviceController.getTelephonyManager().addSIMSlotChangedListener(new ITelephonyManager.SIMSlotChangedListener() {
			@Override
			public void onSIMSlotChanged(SIMSlotInfo slotInfo) {
				JniPlatformService.onSIMSlotInfoChangedCallback(slotInfo);
			}
		});
		mPowerMonitor = new PowerMonitor(COMLib.getContext());
		mScreenReceiver = new ScreenBroadcastReceiver(this);

		mCellularCallManager = new CellularCallManager(mDeviceController);

		// Service status listener
		this.serviceStatusListener = new ServiceStatusListener(this);

		// Start worker thread
		this.platformServiceLooper = new LooperThread("PlatformServiceLooper", 1);

		// Force CPU wake-up if alarm is triggered
		this.powerManager = (PowerManager)COMLib.getContext().getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off. It is reference counted,
		// so every acquireCpuLock() needs its own releaseCpuLock().
		this.cpuWakeLock = this.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CPU_LOCK_TAG);

		// Preset alarm broadcast-related objects
		this.alarmManager = (AlarmManager)COMLib.getContext().getSystemService(Context.ALARM_SERVICE);
		this.alarmReceiver =  new AlarmBroadcastReceiver(this, COMLib.getContext());
		// The alarm broadcast uses the alarm receiver's first action, so it is only delivered
		// while registerReceivers() has that receiver registered. cancelAlarm() depends on this
		// same PendingIntent.
		this.alarmPendingIntent = PendingIntent.getBroadcast(
										COMLib.getContext(), 
										0, 
										new Intent(this.alarmReceiver.getIntents().getAction(0)), 
										0); 

		// Instantiate SIM broadcast receivers
		this.simReceiver = new SIMCardBroadcastReceiver(this, COMLib.getContext());

		// Instantiate Network broadcast receivers
		this.networkReceiver = new NetworkBroadcastReceiver(this);

		// Instantiate shutdown broadcast receivers
		this.shutdownReceiver = new ShutdownBroadcastReceiver(COMLib.getContext());

		// Instantiate Power broadcast receivers
		this.mPowerReceiver = new PowerBroadcastReceiver(this, COMLib.getContext());
		
		// Listening to service state changes
		telephonyManager.listen(new PhoneStateListener() {
			public void onServiceStateChanged(android.telephony.ServiceState serviceState)
			{
				super.onServiceStateChanged(serviceState);

				// Update NetworkBroadcastReceiver with Cellular network type
				networkReceiver.cellularNetworkTypeChanged(valueOfCellularNetworkType(telephonyManager.getNetworkType()));
			}
		}, PhoneStateListener.LISTEN_SERVICE_STATE);		

		// No engine call registers the monitors: they start with the service.
		registerReceivers();
	}

	/* ============================================================ 
	 * Public Methods
	 * ============================================================ */

	/**
	 * Gets the last user database.
	 * 
	 * @return The last user database name.
	 */
	public static String getLastUserDatabase()
	{
		return COMLibPreferences.getString(COMLib.getContext(), COMLibPreferences.PREFERENCES_LAST_USER_DATABASE, "");
	}

	/**
	 * Sets the last user database.
	 * 
	 * @param userDB SQL database name of the last user.
	 */
	public static void setLastUserDatabase(String userDB)
	{
		COMLibPreferences.putString(COMLib.getContext(), COMLibPreferences.PREFERENCES_LAST_USER_DATABASE, userDB);
	}

	/**
	 * Gets the last IMSI value used.
	 * 
	 * @return The last IMSI value used.
	 */
	public static String getLastIMSI()
	{
		return COMLibPreferences.getString(COMLib.getContext(), COMLibPreferences.PREFERENCES_LAST_IMSI, "");
	}

	/**
	 * Sets the last IMSI value used.
	 * 
	 * @param lastIMSI Last IMSI value used.
	 */
	public static void setLastIMSI(final String lastIMSI)
	{
		// The SIM operator is stored next to the IMSI so that getMCC() and getMNC() can still
		// answer when TelephonyManager reports an empty operator.
		final String mccmnc = PlatformService.getInstance().telephonyManager.getSimOperator();
		COMLibPreferences.putString(COMLib.getContext(), COMLibPreferences.PREFERENCES_LAST_IMSI, lastIMSI);
		COMLibPreferences.putString(COMLib.getContext(), COMLibPreferences.PREFERENCES_LAST_SIMOPERATOR, mccmnc);
	}

	/**
	 * Gets the notification tag.
	 * 
	 * @return String, notification tag.
	 */
	public static String getNotificationTag()
	{
		return COMLibPreferences.getString(COMLib.getContext(), "notification_tag", "");
	}

	/**
	 * Sets the notification tag.
	 * 
	 * @param tag Notification tag value.
	 */
	public static void setNotificationTag(final String tag)
	{
		COMLibPreferences.putString(COMLib.getContext(), "notification_tag", tag);
	}

	/**
	 * Gets the notification unique token.
	 * 
	 * @return String, notification unique token.
	 */
	public static String getNotificationToken()
	{
		return COMLibPreferences.getString(COMLib.getContext(), "notification_token", "");
	}

	/**
	 * Sets the notification unique token.
	 * 
	 * @param token Notification unique token value.
	 */
	public static void setNotificationToken(final String token)
	{
		COMLibPreferences.putString(COMLib.getContext(), "notification_token", token);
	}

	/**
	 * Gets the notification version.
	 * 
	 * @return String, notification version.
	 */
	public static String getNotificationVersion()
	{
		return COMLibPreferences.getString(COMLib.getContext(), "notification_version", "");
	}

	/**
	 * Sets the notification version.
	 * 
	 * @param version Notification version value.
	 */
	public static void setNotificationVersion(final String version)
	{
		COMLibPreferences.putString(COMLib.getContext(), "notification_version", version);
	}

	/**
	 * Returns path where the files for this application should be written.
	 * 
	 * @return Path to application files directory.
	 */
	public static String getApplicationFilesDir()
	{
		// Resolved once under the class lock and then served from the static field.
		if (mApplicationFilesDir == null)
		{
			synchronized(PlatformService.class)
			{
				if (mApplicationFilesDir == null)
				{
					mApplicationFilesDir = COMLib.getContext().getFilesDir().getAbsolutePath();
				}
			}
		}
		return mApplicationFilesDir;
	}

	/**
	 * Returns Application state.
	 * 
	 * @return Application state.
	 */
	public static int getApplicationState()
	{
		return mApplicationState;
	}

	/**
	 * Returns Package Name for the current running application.
	 * 
	 * @return Package Name for the current running application.
	 */
	public static String getApplicationPackageName()
	{
		return COMLib.getContext().getPackageName();
	}

	/**
	 * Retrieves information related to the serving cell.
	 */
	@SuppressLint("NewApi")
	public static CellInfo getCellInfo()
	{
		CellInfo cellInfo = new CellInfo();

		// getAllCellInfo() exists only from API 17. Older devices fall back to the single GSM cell
		// location below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			final List<android.telephony.CellInfo> cellInfoList = PlatformService.getInstance().telephonyManager.getAllCellInfo();
			if (cellInfoList != null)
			{
				for (android.telephony.CellInfo cellInfoElement : cellInfoList)
				{
					// Only the first registered cell is used. A registered cell of any type not
					// listed here (for example CDMA) still ends the search, leaving the returned
					// CellInfo with no fields set.
					if (cellInfoElement.isRegistered())
					{
						if (cellInfoElement instanceof CellInfoLte)
						{
							CellIdentityLte cellInfoTemp = ((CellInfoLte) cellInfoElement).getCellIdentity();
							cellInfo.setCellId(cellInfoTemp.getCi());
							cellInfo.setCellTech(CellInfo.CellTech.CELLTECH_LTE);
							cellInfo.setMcc(cellInfoTemp.getMcc());
							cellInfo.setMnc(cellInfoTemp.getMnc());
							cellInfo.setTac(cellInfoTemp.getTac());
						}
						else if (cellInfoElement instanceof CellInfoGsm)
						{
							CellIdentityGsm cellInfoTemp = ((CellInfoGsm) cellInfoElement).getCellIdentity();
							cellInfo.setCellId(cellInfoTemp.getCid());
							cellInfo.setCellTech(CellInfo.CellTech.CELLTECH_GSM);
							cellInfo.setLac(cellInfoTemp.getLac());
							cellInfo.setMcc(cellInfoTemp.getMcc());
							cellInfo.setMnc(cellInfoTemp.getMnc());
						}
						else if (cellInfoElement instanceof CellInfoWcdma)
						{
							CellIdentityWcdma cellInfoTemp = ((CellInfoWcdma) cellInfoElement).getCellIdentity();
							cellInfo.setCellId(cellInfoTemp.getCid());
							cellInfo.setCellTech(CellInfo.CellTech.CELLTECH_WCDMA);
							cellInfo.setLac(cellInfoTemp.getLac());
							cellInfo.setMcc(cellInfoTemp.getMcc());
							cellInfo.setMnc(cellInfoTemp.getMnc());
						}
						// Only the first registered cell is used
						break;
					}
				}
			}
		}
		else
		{
			// Before API 17 only GSM phones yield data. CDMA, SIP and unknown phone types return
			// an empty CellInfo.
			switch (PlatformService.getInstance().telephonyManager.getPhoneType())
			{
			case TelephonyManager.PHONE_TYPE_CDMA:
				break;
			case TelephonyManager.PHONE_TYPE_GSM:
				CellLocation cellLoc = PlatformService.getInstance().telephonyManager.getCellLocation();
				if (cellLoc != null)
				{
					cellInfo.setCellId(((GsmCellLocation)cellLoc).getCid());
					cellInfo.setLac(((GsmCellLocation)cellLoc).getLac());					
				}
				cellInfo.setCellTech(CellInfo.CellTech.CELLTECH_GSM);
				// MCC and MNC come from the SIM operator strings, not from the cell. An empty or
				// non-numeric string makes parseInt throw; that field is then left unset, with no
				// error reported.
				try
				{
					cellInfo.setMcc(Integer.parseInt(PlatformService.getMCC()));
				}
				catch (Exception ex)
				{
				}
				try
				{
					cellInfo.setMnc(Integer.parseInt(PlatformService.getMNC()));
				}
				catch (Exception ex)
				{
				}
				break;

			case TelephonyManager.PHONE_TYPE_SIP:
				break;
			default:
				break;
			}			
		}

		return cellInfo;
	}

	/**
	 * Returns constant describing current state of the phone call.
	 */
	public static CellularData.CellularCallState getCellularCallState()
	{
		// Maps to idle, ringing, off-hook and null for any other value.
		int callState = PlatformService.getInstance().telephonyManager.getCallState();
		switch (callState)
		{
		case TelephonyManager.CALL_STATE_IDLE:
			return CellularData.CellularCallState.IDLE;
		case TelephonyManager.CALL_STATE_RINGING:
			return CellularData.CellularCallState.RINGING;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			return CellularData.CellularCallState.OFFHOOK;
		default:
			return null;
		}
	}

	/**
	 * Returns constant describing the radio access network type currently being used for cellular data connection.
	 */
	public static int getCellularNetworkType()
	{
		return valueOfCellularNetworkType(PlatformService.getInstance().telephonyManager.getNetworkType());
	}
	
	/**
	 * Returns type of device.
	 */
	public static int getDeviceType()
	{
		// Devices without the telephony feature are reported as tablets. PC and OTHER are never
		// returned here.
		return PlatformService.isSystemFeatureSupported(SYSTEM_FEATURE_TELEPHONY) ? DEVICETYPE_SMARTPHONE : DEVICETYPE_TABLET;
	}

	/**
	 * Return device orientation,
	 * @return PORTRAIT or LANDSCAPE.
	 */
	public static int getDeviceOrientation()
	{
		final WindowManager winmgr = (WindowManager)COMLib.getContext().getSystemService(Context.WINDOW_SERVICE);
		// Only rotation 0 maps to portrait. Every other rotation, including 180 degrees, maps to
		// landscape.
		final int res = winmgr.getDefaultDisplay().getOrientation();
		if (res == 0)
		{
			return DEVICE_ORIENTATION_PORTRAIT;
		}
		return DEVICE_ORIENTATION_LANDSCAPE;
	}

	/**
	 * Returns device's manufacturer.
	 */
	public static String getHardwareVendor()
	{
		return Build.MANUFACTURER;
	}

	/**
	 * Returns device's model.
	 */
	public static String getHardwareModel()
	{
		return Build.DEVICE;
	}

	/**
	 * Returns pixel-based metrics about the display on the device.
	 */
	public static Pair<Integer, Integer> getDisplayPixelMetrics()
	{
		final DisplayMetrics dm = COMLib.getContext().getResources().getDisplayMetrics();
		return new Pair<Integer, Integer>(dm.widthPixels, dm.heightPixels);
	}

	/**
	 * Returns the unique device ID, for example, the IMEI.
	 * 
	 * @return Unique device ID, for example, IMEI; possibly an empty string if not available.
	 */
	public static String getIMEI()
	{
		String imei = PlatformService.getInstance().telephonyManager.getDeviceId();
		if (imei == null)
		{
			imei = "";
		}
		return imei;
	}

	/**
	 * Returns the unique subscriber ID, for example, the IMSI.
	 * 
	 * @return Unique subscriber ID, for example, IMSI; possibly an empty string if not available or if 
	 * CDMA phone type is being used.
	 */
	public static String getIMSI()
	{
		String imsi = PlatformService.getInstance().telephonyManager.getSubscriberId();
		if (imsi == null)
		{
			imsi = "";
		}
		return imsi;
	}

	/**
	 * Returns the Mobile Country Code (MCC) from the SIM card.
	 * 
	 * @return The Mobile Country Code (MCC) from the SIM card, will be empty if not available.
	 */
	public static String getMCC()
	{
		// An empty cache means "not yet known", so every call retries until a non-empty value is
		// found. The operator string is MCC followed by MNC: "12345" gives MCC "123" here and MNC
		// "45" in getMNC().
		if (TextUtils.isEmpty(mCachedMCC))
		{
			String simOperator = PlatformService.getInstance().telephonyManager.getSimOperator();

			if (TextUtils.isEmpty(simOperator))
			{
				// When the SIM reports no operator, the value saved by setLastIMSI() is used
				// instead.
				simOperator = COMLibPreferences.getString(COMLib.getContext(), COMLibPreferences.PREFERENCES_LAST_SIMOPERATOR, "");
			}

			mCachedMCC = !TextUtils.isEmpty(simOperator) ? simOperator.substring(0, 3) : "";
		}
		return mCachedMCC;
	}

	/**
	 * Returns the Mobile Network Code (MNC) from the SIM card.
	 * 
	 * @return The Mobile Network Code (MNC) from the SIM card, will be empty if not available.
	 */
	public static String getMNC()
	{
		if (TextUtils.isEmpty(mCachedMNC))
		{
			String simOperator = PlatformService.getInstance().telephonyManager.getSimOperator();

			if (TextUtils.isEmpty(simOperator))
			{
				simOperator = COMLibPreferences.getString(COMLib.getContext(), COMLibPreferences.PREFERENCES_LAST_SIMOPERATOR, "");
			}

			// The MNC is everything after the three MCC digits, so both 2- and 3-digit MNCs are
			// kept whole.
			mCachedMNC = !TextUtils.isEmpty(simOperator) ? simOperator.substring(3) : "";
		}
		return mCachedMNC;
	}

	/**
	 * Returns the Mobile Country Code (MCC) from the NETWORK.
	 * 
	 * @return The Mobile Country Code (MCC) from the NETWORK, will be empty if not available.
	 */
	public static String getNetworkMCC()
	{
		if (TextUtils.isEmpty(mCachedNetworkMCC))
		{
			String networkOperator = PlatformService.getInstance().telephonyManager.getNetworkOperator();

			if (TextUtils.isEmpty(networkOperator))
			{
				// Falls back to the stored last network operator when none is currently reported.
				// The split is the same as for the SIM: first three characters are the MCC.
				networkOperator = COMLibPreferences.getString(COMLib.getContext(), COMLibPreferences.PREFERENCES_LAST_NETWORKOPERATOR, "");
			}

			mCachedNetworkMCC = !TextUtils.isEmpty(networkOperator) ? networkOperator.substring(0, 3) : "";
		}
		return mCachedNetworkMCC;
	}

	/**
	 * Returns the Mobile Network Code (MNC) from the NETWORK.
	 * 
	 * @return The Mobile Network Code (MNC) from the NETWORK, will be empty if not available.
	 */
	public static String getNetworkMNC()
	{
		if (TextUtils.isEmpty(mCachedNetworkMNC))
		{
			String networkOperator = PlatformService.getInstance().telephonyManager.getNetworkOperator();

			if (TextUtils.isEmpty(networkOperator))
			{
				networkOperator = COMLibPreferences.getString(COMLib.getContext(), COMLibPreferences.PREFERENCES_LAST_NETWORKOPERATOR, "");
			}

			mCachedNetworkMNC = !TextUtils.isEmpty(networkOperator) ? networkOperator.substring(3) : "";
		}
		return mCachedNetworkMNC;
	}
	
	/**
	 * Returns type of IP network currently available.
	 * 
	 * @return 0 - no, 1 - cellular, 2 - wideband; -1 - unknown
	 */
	public static int getIPNetworkType()
	{
		// In airplane mode only a Wi-Fi (or equivalent) connection counts
		if (isAirplaneModeOn() && 
			!PlatformService.isUsingWifi(true))
		{
			return IP_NETWORK_TYPE_NONE;
		}

		// In case of override
		if (mOverrideNetworkTypeForce)
		{
			return mOverrideNetworkTypeValue;
		}
		
		final NetworkInfo networkInfo =  PlatformService.getInstance().connectivityManager.getActiveNetworkInfo();
		// The conditional has type Integer, so a missing active network passes null, which maps to
		// IP_NETWORK_TYPE_NONE, instead of unboxing and throwing.
		return valueOfIPNetwork((networkInfo == null ? null : networkInfo.getType()));
	}

	/**
	 * Returns currently connected (using WiFi), or most recently disconnected (if connected over WiFi recently) WiFi network SSID.
	 * 
	 * @return Currently connected, or most recently disconnected (if connected over WiFi recently) WiFi network SSID; may be <code>null</code>.
	 */
	public static String getWiFiSSID()
	{
		final WifiInfo info = PlatformService.getInstance().wifiManager.getConnectionInfo();
		String ssid = null;
		if (info != null)
		{
			ssid = info.getSSID();
			// getSSID() wraps UTF-8 names in double quotes, which are stripped: "\"Home\"" becomes
			// "Home". Names returned as hex digits have no quotes and pass through unchanged.
			if (ssid.startsWith("\"") && ssid.endsWith("\""))
			{
				ssid = ssid.substring(1, ssid.length()-1);
			}
		}	
		return ssid;
	}

	/**
	 * Returns whether or not the device is connected to a IP network.
	 * 
	 * @return <code>true</code> if the device is connected to a IP network, otherwise <code>false</code>.
	 */
	public static boolean isConnected()
	{
		final NetworkInfo networkInfo = PlatformService.getInstance().connectivityManager.getActiveNetworkInfo();
		// An active connection whose type maps to IP_NETWORK_TYPE_UNKNOWN, such as MMS, does not
		// count as connected.
		return (networkInfo != null && networkInfo.isConnected() && PlatformService.getIPNetworkType() != -1);
	}

	/**
	 * Returns current operating system (OS) version.
	 * 
	 * @return Current operating system (OS) version
	 */
	public static String getOSVersion()
	{
		return Build.VERSION.RELEASE;
	}

	/**
	 * Returns current operating system (OS) API level.
	 * 
	 * @return Current operating system (OS) API level
	 */
	public static int getOSAPILevel()
	{
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Returns current operating system (OS) locale.
	 * 
	 * @return Current operating system (OS) locale
	 */
	public static String getOSLocale()
	{
		return Locale.getDefault().toString();
	}

	/**
	 * Requests update (if requested) and returns the most recent location estimate.
	 * The precision of the location returned by this call is affected by several factors, including:
	 * 	- devices's current network settings (e.g. if GPS or Network location are enabled)
	 * 	- if mobile or WiFi network are present.
	 * 
	 * @param providers A bitfield indicating which location provider(s) should be used.
	 * @param thresholdTime Minimum time in millisecond since the last location update to request new update
	 * @param timeout Timeout in second
	 * @param update Determine if we request update
	 * @return Location informations (latitude, longitude, altitude and accuracy)
	 */
	public static LocationInfo getLastBestLocation(final int providers, final long thresholdTime, final int timeout, boolean update)
	{
		final LocationManager locationManager = (LocationManager)COMLib.getContext().getSystemService(Context.LOCATION_SERVICE);
		Location lastNetworkLocation = null, lastGPSLocation = null;

		// Check if we need to request for location updates
		synchronized(PlatformService.class)
		{
			// Throttle: a request arriving less than thresholdTime ms after the last one that
			// asked for updates only reads the cached locations. The timestamp is refreshed at the
			// end, and only when update is still true.
			final long deltatimeGPSLocation = System.currentTimeMillis() - mLastGetBestLocationTime;
			if (deltatimeGPSLocation < thresholdTime)
			{
				update = false;
			}
		}

		// Check location using NETWORK
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && 
				(providers & MASK_LOCATION_NETWORK) != 0)
		{
			// Get Cached Location
			lastNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (lastNetworkLocation!=null)
			{
				final Date date = new Date(lastNetworkLocation.getTime());
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, ("LastNetworkLocation :" + date.toString()));
			}

			if (update)
			{
				boolean hitThresholdTime = false;
				if (lastNetworkLocation != null)
				{
					long deltatimeNetworkLocation = System.currentTimeMillis() - lastNetworkLocation.getTime(); 
					if (deltatimeNetworkLocation > thresholdTime)
					{
						hitThresholdTime = true;
					}
				}
				else
				{
					hitThresholdTime = true;
				}

				boolean doNewSearchNetworkLocation = false;
				synchronized (PlatformService.class)
				{
					// At most one network search is in flight at a time. The flag is cleared
					// either by the first fix or by the timeout runnable, whichever runs first.
					if (!mCurrentSearchNetworkLocation && hitThresholdTime)
					{
						mCurrentSearchNetworkLocation = true;
						doNewSearchNetworkLocation = true;
					}
				}

				// Initialize NETWORK listener
				final LocationListener networkLocationListener = new LocationListener() 
				{
					public void onLocationChanged(final Location location) 
					{
						synchronized (PlatformService.class)
						{
							mCurrentSearchNetworkLocation = false;
						}
					}

					public void onProviderDisabled(final String provider){}

					public void onProviderEnabled(final String provider){}

					public void onStatusChanged(final String provider, final int status, final Bundle extras)
					{
					}
				};

				// Search for NETWORK location update
				if (doNewSearchNetworkLocation)
				{
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Location Network Start");
					// requestSingleUpdate with a null looper delivers callbacks on the calling
					// thread. Posting the request to the looper thread gives it a Looper, and the
					// listener runs there.
					getInstance().platformServiceLooper.post(new Runnable()
					{
						@Override
						public void run() 
						{
							locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, networkLocationListener, null);
							ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Location Network Started");
						}
					});

					// The timeout is posted to the same single thread after the request, so it
					// always runs after it. The listener is removed and the flag is reset even if
					// a fix already arrived. timeout is in seconds and is multiplied in int
					// arithmetic: 30 gives 30000 ms, and the value must stay below 2147483 s to
					// avoid wrapping.
					getInstance().platformServiceLooper.postDelayed(new Runnable()
					{
						@Override
						public void run() 
						{
							locationManager.removeUpdates(networkLocationListener);
							synchronized (PlatformService.class)
							{
								mCurrentSearchNetworkLocation = false;
							}
							ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Location Network Time Out");
						}
					}, (timeout*1000));					
				}
			}			
		}

		// Check location using GPS
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && 
				(providers & MASK_LOCATION_GPS) != 0)
		{
			// Get Cached Location
			lastGPSLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (lastGPSLocation!=null)
			{
				final Date date = new Date(lastGPSLocation.getTime());
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, ("LastGPSLocation :" + date.toString()));
			}

			if (update)
			{
				boolean hitThresholdTime = false;
				if (lastGPSLocation != null)
				{
					if (System.currentTimeMillis() - lastGPSLocation.getTime() > thresholdTime)
					{
						hitThresholdTime = true;
					}
				}
				else
				{
					hitThresholdTime = true;
				}

				boolean doNewSearchGPSLocation = false;
				synchronized (PlatformService.class)
				{
					// Same single-search guard as for the network provider, using its own flag. A
					// GPS search and a network search may run together.
					if (!mCurrentSearchGPSLocation && hitThresholdTime)
					{
						mCurrentSearchGPSLocation = true;
						doNewSearchGPSLocation = true;
					}
				}

				// Initialize GPS listener
				final LocationListener gpsLocationListener = new LocationListener() 
				{
					public void onLocationChanged(final Location location) 
					{
						synchronized (PlatformService.class)
						{
							mCurrentSearchGPSLocation = false;
							ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Location Gps Done");
						}
					}

					public void onProviderDisabled(final String provider){}

					public void onProviderEnabled(final String provider){}

					public void onStatusChanged(final String provider, final int status, final Bundle extras)
					{
					}
				};

				// Do new GPS Search
				if (doNewSearchGPSLocation)
				{
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Location Gps Start");
					final boolean runGPS = getInstance().platformServiceLooper.post(new Runnable()
					{
						@Override
						public void run() 
						{
							locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, gpsLocationListener, null);
							ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Location Gps Started");
						}
					});
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Location Gps Run: " + runGPS);

					final boolean runTimeOutGPS = getInstance().platformServiceLooper.postDelayed(new Runnable()
					{
						@Override
						public void run() 
						{
							locationManager.removeUpdates(gpsLocationListener);
							synchronized (PlatformService.class)
							{
								mCurrentSearchGPSLocation = false;
							}
							ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Location Gps Time Out");
						}
					}, (timeout*1000));
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Location Gps Time Out Run: " + runTimeOutGPS);					
				}
			}			
		}

		// Update the time
		if (update)
		{
			synchronized(PlatformService.class)
			{
				mLastGetBestLocationTime = System.currentTimeMillis();
			}
		}

		// Keep the best location
		LocationInfo loc = new LocationInfo(0d, 0d, 0d, 0d, 0L);
		if (lastNetworkLocation != null && lastGPSLocation == null)
		{
			loc = new LocationInfo(lastNetworkLocation.getLatitude(), lastNetworkLocation.getLongitude(), lastNetworkLocation.getAltitude(), 
					lastNetworkLocation.getAccuracy(), lastNetworkLocation.getTime());
		}
		if (lastGPSLocation != null && lastNetworkLocation == null)
		{
			loc = new LocationInfo(lastGPSLocation.getLatitude(), lastGPSLocation.getLongitude(), lastGPSLocation.getAltitude(), 
					lastGPSLocation.getAccuracy(), lastGPSLocation.getTime());
		}
		// getAccuracy() is a radius, so the smaller value wins. On a tie the GPS location is kept.
		if (lastNetworkLocation != null && lastGPSLocation != null)
		{
			if (lastNetworkLocation.getAccuracy() < lastGPSLocation.getAccuracy())
			{
				loc = new LocationInfo(lastNetworkLocation.getLatitude(), lastNetworkLocation.getLongitude(), lastNetworkLocation.getAltitude(), 
						lastNetworkLocation.getAccuracy(), lastNetworkLocation.getTime());
			}
			else
			{
				loc = new LocationInfo(lastGPSLocation.getLatitude(), lastGPSLocation.getLongitude(), lastGPSLocation.getAltitude(), 
						lastGPSLocation.getAccuracy(), lastGPSLocation.getTime());
			}
		}
		return loc;
	}

	/**
	 * Returns application unique ID based on AndroidID and unique string stored in SharedPreferences.
	 * 
	 * @return String identifying this instance of application.
	 */
	public static String getApplicationUniqueID()
	{
		// One generated UUID is stored per Android ID. A different Android ID produces and stores
		// a new identifier, while the old entry stays in the preferences.
		final String androidId = Settings.Secure.getString(COMLib.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		final SharedPreferences sharedPref = COMLib.getContext().getSharedPreferences("wmc_shared_preferences", Context.MODE_PRIVATE);                
		String applicationUniqueID = sharedPref.getString(androidId, "");                
		if (applicationUniqueID.equals(""))             
		{                        
			applicationUniqueID = UUID.randomUUID().toString();
			final SharedPreferences.Editor editor = sharedPref.edit();                        
			editor.putString(androidId, applicationUniqueID);                        
			// commit() writes synchronously, so the identifier is persisted before it is returned.
			editor.commit();                
		}
		return applicationUniqueID;
	}

	/**
	 * Provides conversion from network type constants from <code>ConnectivityManager</code> to <code>IP_NETWORK_TYPE_*</code>
	 * that are used in COMLib API.
	 * 
	 * @param type Network type constant from <code>ConnectivityManager</code>.
	 * @return One of <code>IP_NETWORK_TYPE_*</code> corresponding constants.
	 */
	public static int valueOfIPNetwork(final Integer type)
	{
		// A null type means there is no active network.
		if (type == null)
		{
			return IP_NETWORK_TYPE_NONE;
		}
		else
		{
			switch (type)
			{
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
				return IP_NETWORK_TYPE_CELLULAR;

			case ConnectivityManager.TYPE_WIFI:
			case ConnectivityManager.TYPE_BLUETOOTH:
			case ConnectivityManager.TYPE_ETHERNET:
				return IP_NETWORK_TYPE_WIDEBAND;

			// MMS-only connections are treated like unrecognised types.
			case ConnectivityManager.TYPE_MOBILE_MMS:
				return IP_NETWORK_TYPE_UNKNOWN;

			default:
				return IP_NETWORK_TYPE_UNKNOWN;
			}		
		}
	}

	/**
	 * Provides conversion from network type constant from <code>TelephonyManager</code> to <code>CELLULAR_NETWORK_TYPE_*</code>
	 * that are used in COMLib API.
	 * 
	 * @param type Network type constant from <code>TelephonyManager</code>.
	 * @return One of <code>CELLULAR_NETWORK_TYPE_*</code> corresponding constants.
	 */
	public static int valueOfCellularNetworkType(final Integer type)
	{
		if (type == null)
		{
			ReportManagerAPI.warn(TAG, "Cellular Network Type UNKNOWN: null");
			return CELLULAR_NETWORK_TYPE_UNKNOWN;
		}
		else
		{
			switch (type)
			{
			// The TelephonyManager types are grouped into the five API types: CDMA and iDEN count
			// as GPRS, 1xRTT as EDGE, EVDO 0/A and eHRPD as UMTS, and EVDO B and HSPA+ as HSPA.
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return CELLULAR_NETWORK_TYPE_GPRS;
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				return CELLULAR_NETWORK_TYPE_EDGE;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				return CELLULAR_NETWORK_TYPE_UMTS;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return CELLULAR_NETWORK_TYPE_HSPA;
			case TelephonyManager.NETWORK_TYPE_LTE:
				return CELLULAR_NETWORK_TYPE_LTE;
			// NETWORK_TYPE_UNKNOWN and any newer type also land here. This method never returns
			// CELLULAR_NETWORK_TYPE_NONE.
			default:
				ReportManagerAPI.warn(TAG, "Cellular Network Type UNKNOWN: " + type);
				return CELLULAR_NETWORK_TYPE_UNKNOWN;
			}
		}
	}

	/**
	 * Gets the SIM card state.
	 */
	public static int getSimCardState()
	{
		// The state is read from TelephonyManager only while the cache is UNKNOWN. After that,
		// including a NOT_READY result, only simCardStateChanged() changes it.
		if (mCachedSIMCardState == SIM_CARD_STATE_UNKNOWN)
		{
			TelephonyManager tm = PlatformService.getInstance().telephonyManager;
			if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT)
			{
				mCachedSIMCardState = SIM_CARD_STATE_ABSENT;
			}
			else
			{
				// A present SIM counts as ready only once it reports an operator code. An empty
				// code means NOT_READY.
				String simOperator = PlatformService.getInstance().telephonyManager.getSimOperator();
				if (!TextUtils.isEmpty(simOperator))
				{
					mCachedSIMCardState = SIM_CARD_STATE_READY;
				}
				else
				{
					mCachedSIMCardState = SIM_CARD_STATE_NOT_READY;
				}
			}
		}
		return mCachedSIMCardState;
	}

	/**
	 * Returns current Cellular RegistrationStatus state.
	 */
	public static ServiceState getServiceState()
	{
		return PlatformService.getInstance().serviceStatusListener.getState();
	}

	/**
	 * True if device is roaming, false otherwise.
	 */
	public static boolean isNetworkRoaming()
	{
		return PlatformService.getInstance().telephonyManager.isNetworkRoaming();
	}
	
	/**
	 * Returns true when power is connected
	 */
	public static boolean isPowerConnected()
	{
		return PlatformService.getInstance().mPowerReceiver.isPowerConnected();
	}

	/**
	 * Indicates whether device is connected to Wi-Fi network
	 */
	public static boolean isUsingWifi(final boolean orEquivalent)
	{
		// Without orEquivalent, or before API 13, only a connected Wi-Fi network counts.
		boolean usingWifi = true;
		final ConnectivityManager connManager = (ConnectivityManager) COMLib.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (netInfo == null || !netInfo.isConnected())
		{
			// TYPE_ETHERNET and TYPE_BLUETOOTH exist only from API 13. With orEquivalent, a
			// connected Ethernet or Bluetooth link also counts as Wi-Fi.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && orEquivalent)
			{
				// Ethernet and Bluetooth connections count as Wi-Fi equivalents
				netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
				if (netInfo == null || !netInfo.isConnected())
				{
					netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH);
					if (netInfo == null || !netInfo.isConnected())
					{
						usingWifi = false;
					}
				}
			}
			else
			{
				usingWifi = false;
			}
		}
			
		return usingWifi;
	}	

	/**
	 * Indicates whether XMS are allowed
	 * @return true if XMS are allowed, otherwise returns false
	 */
	public static boolean isXMSAvailable()
	{
		// Only the SEND_SMS permission is checked, for this app or the caller.
		final int res = COMLib.getContext().checkCallingOrSelfPermission(android.Manifest.permission.SEND_SMS);
		return (res == PackageManager.PERMISSION_GRANTED);
	}
	
	/**
	 * Indicates whether the cellular data connection is suspended.
	 * 
	 * @return <code>true</code> when the data state is suspended, otherwise - <code>false</code>
	 */
	public static boolean isDataDisabled()
	{
		// Only DATA_SUSPENDED counts. A disconnected data state returns false.
		return (PlatformService.getInstance().telephonyManager.getDataState() == TelephonyManager.DATA_SUSPENDED);
	}	

	/**
	 * Returns time, measured in milliseconds, that elapsed from the phone's most recent booting.
	 */
	public static long getUpTime()
	{
		return SystemClock.elapsedRealtime();
	}
	
	/**
	 * Indicates if the feature is supported.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isSystemFeatureSupported(final int systemFeature)
	{
		boolean result = false;
		final PlatformService instance = PlatformService.getInstance();
		switch (systemFeature)
		{
		case SYSTEM_FEATURE_TELEPHONY:
			// The PackageManager is fetched lazily under the class lock and kept on the instance.
			if (instance.mPackageManager == null)
			{
				synchronized(PlatformService.class)
				{
					if (instance.mPackageManager == null)
					{
						instance.mPackageManager = COMLib.getContext().getPackageManager();
					}
				}
			}
			result = instance.mPackageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Acquires CPU Lock.
	 */
	public static void acquireCpuLock() 
	{
		getInstance().cpuWakeLock.acquire(); 
	}

	/**
	 * Releases CPU Lock.
	 */
	public static void releaseCpuLock() 
	{
		// Releasing more times than acquired throws a RuntimeException.
		getInstance().cpuWakeLock.release();
	}
	
	/**
	 * Schedule wake-up alarm.
	 *@param	delay	Wake-up alarm delay in milliseconds
	 */
	public static void scheduleAlarm(final long delay) 
	{
		// Alarm work runs on the looper thread, so scheduleAlarm and cancelAlarm take effect in
		// call order. The trigger time is computed when the runnable runs, not at call time.
		getInstance().platformServiceLooper.post(new Runnable() 
		{
			public void run() 
			{
				final AlarmManager	alarmManager = PlatformService.getInstance().alarmManager;
				final PendingIntent alarmPendingIntent  = PlatformService.getInstance().alarmPendingIntent;

				final Date	triggerTime = new Date(System.currentTimeMillis() + delay);
				// RTC_WAKEUP uses wall-clock time and wakes the device. A delay of 60000 fires one
				// minute after the runnable runs. Setting an alarm with the same PendingIntent
				// replaces any earlier one, so at most one wake-up alarm is pending.
				alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime.getTime(), alarmPendingIntent);
				
				// Report
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG,  "Alarm created, triggering at " + triggerTime);
			}
		});
	}

	/**
	 * Cancel wake-up alarm.
	 */
	public static void cancelAlarm() 
	{
		getInstance().platformServiceLooper.post(new Runnable() 
		{
			public void run() 
			{
				final AlarmManager	alarmManager = PlatformService.getInstance().alarmManager;
				final PendingIntent alarmPendingIntent  = PlatformService.getInstance().alarmPendingIntent;

				alarmManager.cancel(alarmPendingIntent);
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG,  "Alarm canceled");
			}
		});
	}	

	/**
	 * Gets the default SMS app.
	 * @return SMS app type.
	 */
	public static DefaultSmsApp getDefaultSmsApp()
	{
		return DefaultSmsApp.valueOf(KitKatHelper.getDefaultSmsApp(COMLib.getContext()).name());
	}

	/**
	 * Is the app the default SMS app.
	 * @return true when the app is the default SMS app; otherwise, false.
	 */
	public static boolean isDefaultSmsApp()
	{
		return KitKatHelper.isDefaultSmsApp(COMLib.getContext());
	}

	/**
	 * Does the current SDK support default SMS apps.
	 * @return true when the current SDK supports default SMS apps; otherwise, false.
	 */
	public static boolean supportsDefaultSmsApp()
	{
		return KitKatHelper.supportsKitKat();
	}

	/**
	 * Registers all broadcast receivers
	 */
	public static void registerReceivers()
	{
		// Each receiver registered here is unregistered in unregisterReceivers(). Unregistering a
		// receiver that is not registered throws IllegalArgumentException, so the two calls must
		// alternate.
		final PlatformService instance = getInstance();
		if (instance != null)
		{
			// Register Network broadcast receivers
			COMLib.getContext().registerReceiver(instance.networkReceiver, instance.networkReceiver.getIntents());

			// Register SIM broadcast receivers
			COMLib.getContext().registerReceiver(instance.simReceiver, instance.simReceiver.getIntents());

			// Register alarm broadcast receivers
			COMLib.getContext().registerReceiver(instance.alarmReceiver, instance.alarmReceiver.getIntents());

			// Register shutdown broadcast receivers
			COMLib.getContext().registerReceiver(instance.shutdownReceiver, instance.shutdownReceiver.getIntents());
			
			// Register phone call state receiver
			COMLib.getContext().registerReceiver(instance.mCellularCallManager.getCellularCallReceiver(), new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

			// Register outgoing phone call receiver
			COMLib.getContext().registerReceiver(instance.mCellularCallManager.getOutgoingCellularCallReceiver(), new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
			
			// Register service status listener
			instance.telephonyManager.listen(instance.serviceStatusListener, PhoneStateListener.LISTEN_SERVICE_STATE);

			// Register the network, power and screen monitors
			instance.mNetworkManager.registerReceiver();
			instance.mPowerMonitor.registerReceiver();
			instance.mScreenReceiver.registerReceiver();
		}
	}

	/**
	 * Un-registers all broadcast receivers
	 */
	public static void unregisterReceivers()
	{
		PlatformService instance = getInstance();
		if (instance != null)
		{
			// Unregister Network broadcast receivers
			COMLib.getContext().unregisterReceiver(instance.networkReceiver);

			// Unregister SIM broadcast receivers
			COMLib.getContext().unregisterReceiver(instance.simReceiver);

			// Unregister alarm broadcast receivers
			COMLib.getContext().unregisterReceiver(instance.alarmReceiver);

			// Unregister shutdown broadcast receivers
			COMLib.getContext().unregisterReceiver(instance.shutdownReceiver);
			
			// Un-register phone call state receiver
			COMLib.getContext().unregisterReceiver(instance.mCellularCallManager.getCellularCallReceiver());

			// Un-register outgoing phone call receiver
			COMLib.getContext().unregisterReceiver(instance.mCellularCallManager.getOutgoingCellularCallReceiver());
			
			// Unregister service status listener
			instance.telephonyManager.listen(instance.serviceStatusListener, PhoneStateListener.LISTEN_NONE);

			// Unregister the network, power and screen monitors
			instance.mNetworkManager.unregisterReceiver();
			instance.mPowerMonitor.unregisterReceiver();
			instance.mScreenReceiver.unregisterReceiver();
		}
	}

	/**
	 * Start monitoring and delivering data SMSs sent to a specified application port.
	 * 
	 * @param applicationPort Application port used to indicate the application that generated the data SMS.
	 */
	protected static void registerDataSMSReceiver(final int applicationPort)
	{
		DataSMSReceiver.registerPort(getInstance().mDeviceController, applicationPort);
	}

	/**
	 * Stop monitoring and delivering data SMSs sent to a specified application port.
	 * 
	 * @param applicationPort Application port.
	 */
	protected static void unregisterDataSMSReceiver(final int applicationPort)
	{
		DataSMSReceiver.unregisterPort(applicationPort);
	}

	/**
	 * Broadcasts an intent carrying an error key to be shown.
	 * @param str: error key.
	 */
	public static void showErrorKey(final String str)
	{
		final Intent intent = new Intent(SHOW_ERROR_KEY_ACTION);
		intent.putExtra(SHOW_ERROR_KEY, str);
		COMLib.getContext().sendBroadcast(intent);
	}

	/**
	 * Overrides the network type value given type value.
	 * 
	 * @param force Indicates if we set or not the override value.
	 * @param networkType New network type value.
	 */
	protected static void forceNetworkType(final boolean force, final int networkType)
	{
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "forcing[" + force + "]: "  + mOverrideNetworkTypeValue);
		// The value is used by getIPNetworkType() only while force is true. Passing false restores
		// live lookups.
		mOverrideNetworkTypeForce = force;
		mOverrideNetworkTypeValue = networkType;
	}

	/**
	 * Returns NetworkInfo type value of the currently active network.
	 * Use NetworkInfo constants (ConnectivityManager.TYPE_*) for comparison of returned value.
	 * 
	 * @return NetworkInfo.getType() value of currently active network; -1 means <code>NetworkInfo</code> was not available at the moment of call.
	 */
	protected static int getActiveNetworkType()
	{
		final NetworkInfo networkInfo =  PlatformService.getInstance().connectivityManager.getActiveNetworkInfo();
		return (networkInfo == null ? -1 : networkInfo.getType());
	}

	/**
	 * @return <code>true</code> if airplane mode is on, otherwise <code>false</code>
	 */
	@SuppressLint("NewApi")
	private static boolean isAirplaneModeOn() 
	{
		// The airplane-mode setting moved from Settings.System to Settings.Global in API 17. A
		// missing setting reads as 0, meaning off.
		if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) 
		{
			return Settings.System.getInt(COMLib.getContext().getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0) != 0;            
		} 
		else
		{
			return Settings.Global.getInt(COMLib.getContext().getContentResolver(), 
					Settings.Global.AIRPLANE_MODE_ON, 0) != 0;        
		}
	}

	/**
	 * Used to notify application state change.
	 * 
	 * @param newAppState New Application State.
	 */
	public void appStateChanged(final int newAppState)
	{
		// The state is stored before notifying, so getApplicationState() called during the
		// callback returns the new value.
		mApplicationState = newAppState;
		onApplicationStateChanged(mApplicationState);
	}

	/**
	 * SIM Card State Changed.
	 * @param newSimState New SIM card state.
	 * @param mnc New Mobile Network Code.
	 * @param mcc New Mobile Country Code.
	 */
	public void simCardStateChanged(final int newSimState, final String mnc, final String mcc)
	{
		// Caches are replaced before the native callback, so reads made during the callback see
		// the new values. An empty MCC or MNC makes the next getMCC() or getMNC() query
		// TelephonyManager again.
		mCachedSIMCardState = newSimState;
		mCachedMNC = mnc;
		mCachedMCC = mcc;
		onSIMCardStateChangedCallback(newSimState, mnc, mcc);
	}

	/**
	 * Returns the ringtone file path for the given telephone number.
	 */
	public static String getRingtoneFilePath(final String telephoneNumber)
	{
		return RingtoneHelper.getRingtoneFilePath(COMLib.getContext(), telephoneNumber);
	}

	public static void startVibrating(final boolean infinite)
	{
		final Vibrator vibrator = (Vibrator) COMLib.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		// The first pattern entry is the wait before vibrating and the second is the vibration
		// time: wait 1000 ms, then vibrate 1000 ms. A repeat index of 0 loops the pattern until
		// stopVibrating(); -1 plays it once.
		vibrator.vibrate(new long[] {VIBRATE_LENGTH, PAUSE_LENGTH}, (infinite ? 0 : -1));
	}

	public static void stopVibrating()
	{
		final Vibrator vibrator = (Vibrator) COMLib.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.cancel();
	}

	/**
	 * Sets the speakerphone on or off.
	 * @return <code>true</code> if the speaker phone is on after the change; otherwise <code>false</code>.
	 */
	public static boolean setSpeakerphoneOn(boolean on)
	{
		final AudioManager am = (AudioManager)(COMLib.getContext().getSystemService(Context.AUDIO_SERVICE));
		am.setSpeakerphoneOn(on);
		// The result is read back from AudioManager rather than taken from the argument. This read
		// may also fire the max-level callback.
		return isSpeakerphoneOn();
	}

	/**
	 * Keeps latest value of mSpeakerphoneOn separately from current state of AudioManager.isSpeakerPhoneOn().
	 */
	private static Boolean mSpeakerphoneOn = false;

	// Guards mSpeakerphoneOn and mMaxAudioLevels.
	private static final Object sSpeakerphoneLock = new Object();

	/**
	 * Indicates if the speakerphone is on.
	 * @return <code>true</code> if the speaker phone is on; otherwise <code>false</code>.
	 */
	public static boolean isSpeakerphoneOn()
	{
		final AudioManager am = (AudioManager)(COMLib.getContext().getSystemService(Context.AUDIO_SERVICE));
		boolean on = false;
		boolean changed = false;
		// Capture value of speaker phone state in synchronized block and notify listeners later.
		synchronized (sSpeakerphoneLock)
		{
			// Global (static) value mMaxAudioLevels is initialized lazily on first use
			if (null == mMaxAudioLevels)
			{
				// Audio levels are loaded lazily on first use and kept for the process lifetime.
				mMaxAudioLevels = getInstance().deviceInfo().getAudioQuirks();
			}
			on = am.isSpeakerphoneOn();
			// Only a change from the last observed state counts. The first call after start
			// compares against the initial false.
			if (on != mSpeakerphoneOn)
			{
				// Replace global (static) state of speaker phone with most recent value
				mSpeakerphoneOn = on;
				changed = true;
			}
		}
		// Notify COM API that max volume level changed (outside of synchronized block)
		if (changed && (mMaxAudioLevels.maxSpeakerPhoneLevel != mMaxAudioLevels.maxInnerPhoneLevel))
		{
			onMaxSpeakerLevelChanged(
					on ? mMaxAudioLevels.maxInnerPhoneLevel : mMaxAudioLevels.maxSpeakerPhoneLevel,
							on ? mMaxAudioLevels.maxSpeakerPhoneLevel : mMaxAudioLevels.maxInnerPhoneLevel);
		}
		return on;
	}

	/**
	 * Retrieves internal (global) max speaker level from audio info (cached).
	 * When isSpeakerphoneOn() is true, it will return max speakerPhone level, otherwise - max inner speaker level.
	 * @return max speaker level according to current state of isSpeakerphoneOn()
	 */
	public static int getMaxSpeakerLevel()
	{
		int retVal = 0;
		synchronized(sSpeakerphoneLock)
		{
			if (null == mMaxAudioLevels)
			{
				mMaxAudioLevels = getInstance().deviceInfo().getAudioQuirks();
			}
			// Uses the state seen by the most recent isSpeakerphoneOn() call, not a fresh
			// AudioManager query.
			retVal = mSpeakerphoneOn ? mMaxAudioLevels.maxSpeakerPhoneLevel :
				mMaxAudioLevels.maxInnerPhoneLevel;
		}
		return retVal;
	}
	
	/**
	 * Retrieves internal (global) max microphone level from audio info (cached).
	 * @return max microphone level (does not depend on state of isSpeakerphoneOn())
	 */
	public static int getMaxMicLevel()
	{
		synchronized(sSpeakerphoneLock)
		{
			if (null == mMaxAudioLevels)
			{
				mMaxAudioLevels = getInstance().deviceInfo().getAudioQuirks();
			}
			return mMaxAudioLevels.maxMicLevel;
		}
	}	

	/**
	 * Application Install State
	 * @param applicationID: needed ID.
	 */
	public static int getApplicationInstallState(final String applicationID)
	{
		return ApplicationMonitor.getApplicationInstallState(applicationID);
	}

	/**
	 * Register Application Install State Receiver
	 * @param applicationID: needed ID.
	 */
	public static void registerAppInstallStateReceiver(final String applicationID)
	{
		ApplicationMonitor.registerAppInstallStateReceiver(applicationID);
	}

	/**
	 * UnRegister Application Install State Receiver
	 * @param applicationID: needed ID.
	 */
	public static void unregisterAppInstallStateReceiver(final String applicationID)
	{
		ApplicationMonitor.unregisterAppInstallStateReceiver(applicationID);
	}

	/* ============================================================ 
	 * Device components
	 * ============================================================ */

	/**
	 * Cellular service (registration) state.
	 */
	public enum ServiceState
	{
		IN_SERVICE,
		OUT_OF_SERVICE,
		EMERGENCY_ONLY,
		POWER_OFF
	}

	/**
	 * Which kind of app is the default SMS app (see {@link KitKatHelper.DefaultSMSApp}).
	 */
	public enum DefaultSmsApp
	{
		DEFAULT_OWN,
		DEFAULT_OEM,
		DEFAULT_OTHER
	}

	/**
	 * Location providers to ask for the last best location.
	 */
	public enum LocationProvider
	{
		NETWORK(MASK_LOCATION_NETWORK),
		GPS(MASK_LOCATION_GPS),
		ANY(MASK_LOCATION_NETWORK | MASK_LOCATION_GPS);

		final int mMask;

		LocationProvider(int mask)
		{
			mMask = mask;
		}
	}

	public interface CellularNetworkChangedEventCallback
	{
		void onCellularNetworkChanged(int cellularNetworkType);
	}

	public interface ServiceStateChangedEventCallback
	{
		void onServiceStateChanged(ServiceState state);
	}

	public interface CellularCallStateChangedEventCallback
	{
		void onCellularCallStateChanged(CellularData.CellularCallState state);
	}

	public interface SIMSlotInfoChangedEventCallback
	{
		void onSIMSlotInfoChangedEvent(SIMSlotInfo simSlotInfo);
	}

	public interface DataSMSReceivedEventCallback
	{
		void onDataSMSReceived(String phoneNumber, int port, int result);
	}

	/**
	 * Told when the device information (telephony, SMS and call providers) has to be read again.
	 */
	public interface ReloadDeviceInfoCallback
	{
		void onRequireDeviceInfoReload();
	}

	public static void subscribeDeviceInfoReloadRequired(ReloadDeviceInfoCallback callback)
	{
		synchronized (sReloadDeviceInfoCallbacks)
		{
			sReloadDeviceInfoCallbacks.add(callback);
		}
	}

	public static void unsubscribeDeviceInfoReloadRequired(ReloadDeviceInfoCallback callback)
	{
		synchronized (sReloadDeviceInfoCallbacks)
		{
			sReloadDeviceInfoCallbacks.remove(callback);
		}
	}

	public static void subscribeSIMSlotInfoChangedEvent(SIMSlotInfoChangedEventCallback callback)
	{
		synchronized (sSIMSlotInfoSubscriptions)
		{
			if (!sSIMSlotInfoSubscriptions.containsKey(callback))
			{
				sSIMSlotInfoSubscriptions.put(callback, JniPlatformService.jniSubscribeSIMSlotInfoChangedEvent(callback));
			}
		}
	}

	public static void unsubscribeSIMSlotInfoChangedEvent(SIMSlotInfoChangedEventCallback callback)
	{
		Long subscriptionId;
		synchronized (sSIMSlotInfoSubscriptions)
		{
			subscriptionId = sSIMSlotInfoSubscriptions.remove(callback);
		}
		if (subscriptionId != null)
		{
			JniPlatformService.jniUnsubscribeSIMSlotInfoChangedEvent(subscriptionId);
		}
	}

	public DeviceController deviceController()
	{
		return mDeviceController;
	}

	public NetworkManager network()
	{
		return mNetworkManager;
	}

	public DeviceInfo deviceInfo()
	{
		return mDeviceInfo;
	}

	public PermissionManager permissionManager()
	{
		return mPermissionManager;
	}

	public TelephonyHelper getTelephonyHelper()
	{
		return mTelephonyHelper;
	}

	public synchronized MmsModule mmsModule()
	{
		if (mMmsModule == null)
		{
			mMmsModule = new MmsModule(COMLib.getContext(), mDeviceController);
		}
		return mMmsModule;
	}

	public synchronized SMSModule smsModule()
	{
		if (mSMSModule == null)
		{
			mSMSModule = new SMSModule(COMLib.getContext(), mDeviceController);
		}
		return mSMSModule;
	}

	/**
	 * Re-reads the runtime permissions and reports the newly granted ones.
	 */
	public void forcePermissionCheck()
	{
		mPermissionManager.updatePermissions(true);
	}

	/**
	 * Called by the service status listener when the cellular service state changes.
	 */
	void onServiceStateChanged()
	{
		JniPlatformService.onServiceStateChangedCallback(getServiceState());
	}

	/**
	 * Called by the screen receiver when the screen goes on or off.
	 */
	void onScreenStateChanged(boolean on)
	{
		JniPlatformService.onScreenStateChanged(on);
	}

	public String getDeviceModel()
	{
		return Build.MODEL;
	}

	public String getDeviceFirmware()
	{
		return Build.DISPLAY;
	}

	/**
	 * @param simSlotIndex SIM slot, or -1 for the subscription's slot.
	 * @param subId Subscription id, used when no slot is given.
	 * @param deviceId true for the device id (IMEI) of the slot, false for the subscriber id (IMSI).
	 */
	public String getDeviceId(int simSlotIndex, int subId, boolean deviceId)
	{
		final int slotId = simSlotIndex >= 0 ? simSlotIndex : mDeviceController.getSubscriptionManager().getSlotId(subId);
		final ITelephonyManager tm = mDeviceController.getTelephonyManager();
		return deviceId ? tm.getIMEI(slotId) : tm.getIMSI(slotId);
	}

	public String getNetworkMCC(int subId)
	{
		final String operator = mDeviceController.getTelephonyManager().getNetworkOperator(mDeviceController.getSubscriptionManager().getSlotId(subId));
		return operator != null && operator.length() >= 3 ? operator.substring(0, 3) : "";
	}

	public String getNetworkMNC(int subId)
	{
		final String operator = mDeviceController.getTelephonyManager().getNetworkOperator(mDeviceController.getSubscriptionManager().getSlotId(subId));
		return operator != null && operator.length() > 3 ? operator.substring(3) : "";
	}

	public boolean isVoiceCapable()
	{
		return mDeviceController.getTelephonyManager().isVoiceCapable();
	}

	public boolean isSystemApp()
	{
		return (COMLib.getContext().getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	public boolean isAppForeground()
	{
		return mAppStateMonitor.isForeground();
	}

	public boolean hasPermission(int permissionId)
	{
		return mPermissionManager.isPermissionGranted(permissionId);
	}

	public boolean isCellularNetworkRoaming()
	{
		return mDeviceController.getTelephonyManager().isNetworkRoaming();
	}

	public boolean isCellularNetworkRoaming(int subId)
	{
		return mDeviceController.getTelephonyManager().isNetworkRoaming(mDeviceController.getSubscriptionManager().getSlotId(subId));
	}

	public SIMSlotInfo.SIMState getSIMSlotState(int slotIndex)
	{
		return mDeviceController.getTelephonyManager().getSIMState(slotIndex);
	}

	public List<SIMSlotInfo> getSIMSlotInfoList()
	{
		return mDeviceController.getTelephonyManager().getSIMSlotInfoList();
	}

	public CellIdInfo getCellIdInfo()
	{
		final CellInfo cellInfo = getCellInfo();
		final CellIdInfo cellIdInfo = new CellIdInfo();
		cellIdInfo.setCellId(cellInfo.getCellId());
		if (cellInfo.getCellTech() != null)
			cellIdInfo.setCellTech(CellIdInfo.CellTech.valueOf(cellInfo.getCellTech().name()));
		cellIdInfo.setLac(cellInfo.getLac());
		cellIdInfo.setMcc(cellInfo.getMcc());
		cellIdInfo.setMnc(cellInfo.getMnc());
		cellIdInfo.setTac(cellInfo.getTac());
		return cellIdInfo;
	}

	public String getDefaultSmsPackage()
	{
		return KitKatHelper.getDefaultSmsAppPackageName(COMLib.getContext());
	}

	@SuppressLint("NewApi")
	public String getDefaultDialerPackage()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			final android.telecom.TelecomManager telecomManager = (android.telecom.TelecomManager) COMLib.getContext().getSystemService(Context.TELECOM_SERVICE);
			if (telecomManager != null && telecomManager.getDefaultDialerPackage() != null)
			{
				return telecomManager.getDefaultDialerPackage();
			}
		}
		return "";
	}

	public String getDefaultDBPath(String dataBaseName)
	{
		return COMLib.getContext().getDatabasePath(dataBaseName).getAbsolutePath();
	}

	public boolean useAudioTrackQuirk()
	{
		return mDeviceInfo.getAudioQuirks().useAudioTrack;
	}

	public boolean useAudioRecordQuirk()
	{
		return mDeviceInfo.getAudioQuirks().useAudioRecord;
	}

	public boolean hasLowLatencyQuirk()
	{
		return mDeviceInfo.getAudioQuirks().lowLatency;
	}

	public List<String> getOMXDecoderWhitelist()
	{
		return mDeviceInfo.getOMXDecoderWhiteList();
	}

	public List<String> getOMXEncoderWhitelist()
	{
		return mDeviceInfo.getOMXEncoderWhiteList();
	}

	/**
	 * @param provider Providers to ask.
	 * @param maxAge Minimum time in milliseconds since the last update request before a new one is made.
	 * @param frequency Timeout in seconds of an update request.
	 * @param strict Whether to request an update at all.
	 */
	public LocationInfo getLastBestLocation(LocationProvider provider, long maxAge, int frequency, boolean strict)
	{
		return getLastBestLocation(provider.mMask, maxAge, frequency, strict);
	}

	public Date getApplicationInstallDate() throws PackageManager.NameNotFoundException
	{
		return new Date(COMLib.getContext().getPackageManager().getPackageInfo(COMLib.getContext().getPackageName(), 0).firstInstallTime);
	}

	public boolean isDeviceIdle()
	{
		return mPowerMonitor.isDeviceIdle();
	}

	@SuppressLint("NewApi")
	public boolean isAppStandby()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			final android.app.usage.UsageStatsManager usm = (android.app.usage.UsageStatsManager) COMLib.getContext().getSystemService(Context.USAGE_STATS_SERVICE);
			return usm != null && usm.isAppInactive(COMLib.getContext().getPackageName());
		}
		return false;
	}

	public boolean isDataSaveMode(boolean checkStatusOnly)
	{
		return mNetworkManager.isDataSaveMode();
	}

	public boolean isPowerSaveMode(boolean checkPlatformOnly)
	{
		return mPowerMonitor.isPowerSaveMode();
	}

	/**
	 * Splits a text buffer into the encoded bytes of each of its characters.
	 */
	public List<byte[]> getStringChars(byte[] data, String charsetName)
	{
		final Charset charset = Charset.forName(charsetName);
		final String text = new String(data, charset);
		final List<byte[]> chars = new ArrayList<byte[]>();
		for (int i = 0; i < text.length(); )
		{
			final int next = text.offsetByCodePoints(i, 1);
			chars.add(text.substring(i, next).getBytes(charset));
			i = next;
		}
		return chars;
	}

	public String getUTF16String(byte[] data, String bufferStringFormatName)
	{
		return new String(data, Charset.forName(bufferStringFormatName));
	}

	public String getUnicodeNormalization(String text)
	{
		return Normalizer.normalize(text, Normalizer.Form.NFC);
	}

	/* ============================================================ 
	 * Public native methods
	 * ============================================================ */

	/**
	 * Callback for PowerBroadcastReceiver when power state changes.
	 * 
	 * @param connected Boolean, true if power connected, otherwise false
	 */
	public native void onPowerConnectedChanged(final boolean connected);

	/**
	 * Forwards data sent by SMS to previously registered port by sender.
	 * 
	 * @param data - binary data sent as data SMS.
	 * @param destinationPort - application port registered when broadcasting data SMS.
	 */
	public native void onDataSMSReceivedCallback(final String data, final short destinationPort);

	/**
	 * Notifies COMLib that Application state has changed (onPause, onResume, ...).
	 * 
	 * @param appstate Application's current state.
	 */
	public native void onApplicationStateChanged(final int appstate);

	/**
	 * Notifies COMLib that the alarm has been received.
	 */
	public native void onAlarmTriggered();

	/**
	 * Forward to COMLib information related to IP network availability.
	 * 
	 * @param network One of IP_NETWORK_TYPE_* constants.
	 * @param connected Specifies if the connection is established or not.
	 */
	public native void onIPNetworkStateChangedCallback(final int network, final boolean connected);

	/**
	 * Forward change of type of cellular network.
	 * 
	 * @param network One of CELLULAR_NETWORK_TYPE_* constants or -1 to indicate unknown state/invalid network type.
	 */
	public native void onCellularNetworkStateChangedCallback(final int network);

	/**
	 * Notifies COMLib about SIM card state changes.
	 * 
	 * @param simCardState New SIM card state. One of <code>SIM_CARD_STATE_*</code> constants.
	 * @param mnc New Mobile Network Code or null/empty string.
	 * @param mcc New Mobile Country Code or null/empty string.
	 */
	public native void onSIMCardStateChangedCallback(final int simCardState, final String mnc, final String mcc);

	/**
	 * Notifies COMLib about cellular service state changes.
	 * 
	 * @param serviceStatus New Cellular Network Status. One of <code>SERVICE_STATE_*</code> constants.
	 */
	public native void onServiceStateChangedCallback(final int serviceStatus);
	
	/**
	 * Callback for shutdown of the OS broadcast listener.
	 */
	public native void onOSShutdown(final int osShutdownMode);

	/**
	 * Notify COMLib about speaker level changed.
	 * @param levelFrom old max level.
	 * @param levelTo new max level.
	 */
	private static native void onMaxSpeakerLevelChanged(final int levelFrom, final int levelTo);

	/**
	 * Notify COMlib about the state of an application
	 * @param applicationID Application identifier
	 * @param state State of the application
	 */
	static native void onApplicationInstallStateChanged(final String applicationID, final int state);
}
