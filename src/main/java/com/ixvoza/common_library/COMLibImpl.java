/*
 * Application class that loads the message-plus and call-plus plugins named in the manifest
 * metadata, starts COMLib and tells subscribers when setup has finished. onCreate builds both
 * plugins by reflection and runs the message-plus onCreate hook before super.onCreate, so the
 * static plugin fields are set before any COMLib hook in this class can read them.
 * mAreUpdatesAvailable is set only by allowCOMLibSetup, and onCreate branches on it. With updates
 * pending, setup runs on a worker thread and the remaining init and listener notifications are
 * posted to the main thread; if COMLib is already loaded, they run inline instead. The static
 * getters and the listener list let other components reach the plugins and wait for setup.
 */
package com.ixvoza.common_library;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDex;

import com.ixvoza.common_library.callplus.ICPlus;
import com.ixvoza.common_library.callplus.ICPlusInit;
import com.ixvoza.common_library.messageplus.IMPlus;
import com.ixvoza.common_library.messageplus.IMPlusInit;
import com.ixvoza.common_library.seclib.SecLibHelper;
import com.ixvoza.lib.sec.Configuration;
import com.ixvoza.lib.sec.SecLib;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.CoreConfig;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.UserInputInterface;
import com.dortatra.wcl.api.COMLibCore;
import com.dortatra.wcl.api.settings.AppSettingsInterface;
import com.dortatra.wcl.api.settings.GlobalSettingsInterface;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.filestore.asset.FileStoreAsset;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements the abstract class defined in the WIT COMLib SDK.
 */
public class COMLibImpl extends COMLibApp {
	private static final String TAG = "COMLibImpl";

	/**
	 * Written only by allowCOMLibSetup; onCreate reads it to choose between the background setup
	 * path and the inline path.
	 */
	private static boolean mAreUpdatesAvailable ;

	/**
	 * Plugin instances and their init interfaces, assigned once in onCreate; call-plus init is
	 * null-checked before each use, message-plus init is not.
	 */
	private static IMPlus sMPlusCommonApp;
	private static ICPlus sCPlusCommonApp;
	private static ICPlusInit sCPlusCommonAppInit;
	private static IMPlusInit sMPlusCommonAppInit;
	/**
	 * Single settings object shared by both settings hooks, created lazily by initAppSettings.
	 */
	private static AppSettings sSettings;
	/**
	 * Becomes true once setup has finished on either onCreate path and stays false when neither
	 * path runs.
	 */
	private static boolean isComlibInitialized;

	/**
	 * Setup-complete subscribers; a copy-on-write list, so a callback that subscribes or
	 * unsubscribes during notification does not disturb the loop, and changes also lock the list
	 * so the contains check and the change happen together.
	 */
	private static final List<ICOMBLibInitializationCallback> mCOMLibSetupListeners = new CopyOnWriteArrayList<ICOMBLibInitializationCallback>();

	/**
	 * Null until onCreate has loaded the plugin.
	 */
	public static IMPlus getMPlusCommonApp() {
		return sMPlusCommonApp;
	}

	public static ICPlus getCPlusCommonApp() {
		return  sCPlusCommonApp;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Adds the app's secondary dex files to the class loader before onCreate, so classes
		// stored there can be resolved.
		MultiDex.install(base);
	}

	@Override
	public void onCreate() {

		// Start time for the loading-time log written when setup completes on either path.
		final long time = System.currentTimeMillis();
		//get the app plugin from the metadata
		try {
			Context context = getApplicationContext();
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			try {
				// The metadata value names the plugin class, which is built with its no-argument
				// constructor; a missing key, absent class or wrong type is rethrown unchecked and
				// stops app startup.
				String className = applicationInfo.metaData.getString("com.ixvoza.common_library.IMPlus");
				sMPlusCommonApp = (IMPlus)Class.forName(className).newInstance();
				//the init class
				sMPlusCommonAppInit = sMPlusCommonApp.getAppInitInterface();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			try {
				String className = applicationInfo.metaData.getString("com.ixvoza.common_library.ICPlus");
				sCPlusCommonApp = (ICPlus)Class.forName(className).newInstance();
				//the init class
				sCPlusCommonAppInit = sCPlusCommonApp.getAppInitInterface();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Runs before super.onCreate and loadSecLib, both of which follow the plugin fields being
		// set.
		sMPlusCommonAppInit.onCreate(this);

		super.onCreate();
		loadSecLib(this);

		// Updates pending: call-plus onInit runs at once on the main thread, while message-plus
		// onInit waits until setupCOMLib has finished on the worker thread.
		if(mAreUpdatesAvailable){
			if(sCPlusCommonAppInit!=null)
				sCPlusCommonAppInit.onInit(this);

			// Here onInit will be called asynchronously after COMLib setup is completed
			Thread setupThread = new Thread(new Runnable() {
				@Override
				public void run() {
					setupCOMLib();
					isComlibInitialized = true;
					// Posting to the main looper runs message-plus onInit and the subscriber
					// callbacks on the main thread, as the inline path does.
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
                            sMPlusCommonAppInit.onInit(COMLibImpl.this);	// Now completed

							synchronized (mCOMLibSetupListeners) {
								for (ICOMBLibInitializationCallback subscriber : mCOMLibSetupListeners) {
									subscriber.onCOMLibSetupComplete();
								}
							}
							ReportManagerAPI.debug(TAG, "Application loading time = "+ (System.currentTimeMillis() - time));
						}
					});
				}
			});
			setupThread.start();
		}
		else if(isCOMLibLoaded()){
			isComlibInitialized = true;
			ReportManagerAPI.debug(TAG, "onCreate");
			sMPlusCommonAppInit.onInit(this);
			if(sCPlusCommonAppInit!=null)
				sCPlusCommonAppInit.onInit(this);

			synchronized (mCOMLibSetupListeners) {
				for (ICOMBLibInitializationCallback subscriber : mCOMLibSetupListeners) {
					subscriber.onCOMLibSetupComplete();
				}
			}
			ReportManagerAPI.debug(TAG, "Application loading time = "+ (System.currentTimeMillis() - time));
		}
	}

	public static boolean isCOMLibSetupCompleted(){
		return isComlibInitialized;
	}

	/**
	 * Allows to customize the settings used by COMLib.
	 * @param coreConfig core configuration.
	 */
	@Override
	protected void setupCoreConfig(CoreConfig coreConfig) {
		// AppCoreSettings answers every boolean with false and every string with null.
		coreConfig.coreSettings(new AppCoreSettings());

		// config.xml is located in /assets/comlib/ directory.
		FileStorePath configXmlPath = FileStoreAsset.create("comlib/config.xml");

		// Config.xml is not found, then use the one in the files directory.
		if (!FileStore.exists(configXmlPath))
			configXmlPath = new FileStorePath(getFilesDir().getAbsolutePath() + "/config.xml");

        // Optional; when message-plus returns null the device info path is left unset here.
        FileStorePath devicePath = sMPlusCommonAppInit.getDeviceInfoFilePath(this);
        if(devicePath!=null)
            coreConfig.setDeviceInfoFilePath(devicePath);

		// setupInitConfig runs first, so convertConfig receives the init config as message-plus
		// completed it.
		IMPlusInit.InitConfig initConfig = new IMPlusInit.InitConfig(configXmlPath);
		sMPlusCommonAppInit.setupInitConfig(this, initConfig);

		CommonActivityUtils.convertConfig(this, initConfig, coreConfig);
	}

	@Override
	protected boolean useLegacyAPI() {
		return true;
	}

	/**
	 * Returns the interface to provide application settings to COMLib.
	 * @return Settings for the current application.
	 */
	@Override
	protected AppSettingsInterface getAppSettingsInterface() {
		// Both settings hooks hand out the same AppSettings instance.
		if (sSettings == null) {
			initAppSettings();
		}
		return sSettings;
	}

	@Override
	protected GlobalSettingsInterface getGlobalSettingsInterface() {
		if (sSettings == null) {
			initAppSettings();
		}
		return sSettings;
	}

	/**
	 * Callers skip the lock once the field is set; the second null check inside the lock stops two
	 * threads from each building an instance. The lock is this application object.
	 */
	private void initAppSettings(){
		synchronized(this){
			if (sSettings == null) {
				sSettings = new AppSettings();
			}
		}
	}

	/**
	 * SecLib starts only when the logger service component is enabled in the manifest, with
	 * environment and debug flag from message-plus settings; a missing component is logged and
	 * startup continues.
	 */
	private void loadSecLib(Context context) {
		try {
			ServiceInfo info = context.getPackageManager().getServiceInfo(new ComponentName(context, "com.ixvoza.lib.sec.service.LoggerService"), 0);
			if (info.enabled) {
				Configuration.Env env;
				if(sMPlusCommonApp.getAppSettingsInterface().isReportingEnvironmentProduction(context))
					env = Configuration.Env.PROD;
				else
					env = Configuration.Env.REFERENCE;
				SecLib.init(context, env, sMPlusCommonApp.getAppSettingsInterface().isReportingDebugEnabled(), true);
				SecLib.setRoamingEnabled(false);
				// schedule flushing of backend logs
				SecLibHelper.scheduleSecLibFlush(context);
			}
		} catch (PackageManager.NameNotFoundException e) {
			ReportManagerAPI.warn(TAG, "Unable to load SecLib", e);
		}
	}

	/**
	 * @return User input interface provided by the message-plus init interface.
	 */
	@Override
	protected UserInputInterface getUserInputInterface() {
		return sMPlusCommonAppInit.getUserInputInterface();
	}

	/**
	 * Returns the progress callback provided by the message-plus init interface.
	 *
	 * @return ProgressCallback implementation
	 */
	@Override
	protected COMLibCore.ProgressCallback getProgressCallback() {
		return sMPlusCommonAppInit.getProgressCallback();
	}

	@Override
	protected void onLogInfo() {
		super.onLogInfo();
		ReportManagerAPI.info(TAG, "message-plus version=" + sMPlusCommonApp.getAppAPIInterface().getVersionName(this));
		ReportManagerAPI.info(TAG, "call-plus version=" + sCPlusCommonApp.getAppAPIInterface().getVersionName(this));
		ReportManagerAPI.info(TAG, "common-library version=1.0.48f735f");
		ReportManagerAPI.info(TAG, "COMLib version=devel");
	}

	/**
	 * Builds a throwaway core config through setupCoreConfig, which needs message-plus init
	 * already set, and asks COMLib whether updates are pending; setup is allowed only when none
	 * are, and the answer is kept for onCreate.
	 */
	@Override
	public boolean allowCOMLibSetup() {
		CoreConfig cfg = new CoreConfig();
		setupCoreConfig(cfg);
		mAreUpdatesAvailable = COMLibCore.areUpdatesAvailable(cfg);
		return !mAreUpdatesAvailable;
	}

	@Override
	public void onTerminate(){
		super.onTerminate();
		// Message-plus destroy hook always runs; call-plus only when its init interface exists.
		sMPlusCommonAppInit.onDestroy();
		if(sCPlusCommonAppInit!=null)
			sCPlusCommonAppInit.onDestroy();
	}

	@Override
	public void onLowMemory(){
		// Both plugins are told before the framework handler runs.
		sMPlusCommonApp.getAppAPIInterface().onLowMemory();
		sCPlusCommonApp.getAppAPIInterface().onLowMemory();

		super.onLowMemory();
	}

	/**
	 * Called on the main thread when COMLib setup finishes, once per subscriber for each completed
	 * setup.
	 */
	public interface ICOMBLibInitializationCallback {

		void onCOMLibSetupComplete();
	}

	/**
	 * Duplicates are ignored and subscribers stay registered after notification; one added after
	 * setup has finished is not called back, so check isCOMLibSetupCompleted first.
	 */
	public static void subscribeCOMLibSetup(ICOMBLibInitializationCallback initializationCallback) {
		synchronized (mCOMLibSetupListeners) {
			if (!mCOMLibSetupListeners.contains(initializationCallback)) {
				mCOMLibSetupListeners.add(initializationCallback);
			}
		}
	}

	/**
	 * Does nothing if the callback was never subscribed.
	 */
	public static void unsubscribeCOMLibSetup(ICOMBLibInitializationCallback initializationCallback) {
		synchronized (mCOMLibSetupListeners) {
			if (mCOMLibSetupListeners.contains(initializationCallback)) {
				mCOMLibSetupListeners.remove(initializationCallback);
			}
		}
	}
}
