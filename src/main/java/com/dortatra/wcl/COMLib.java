/*
 * Base Android Application that, on creation, stores its instance and application context in
 * static fields, loads the native comlib library plus at most one API-specific OMX library, then
 * lets the subclass fill the shared InitConfiguration before ServiceManagerAPI.setup and optional
 * SecLib setup. The static accessors fall back to COMLibApp when no instance of this class exists.
 * If loading comlib throws, onCreate returns early, so sCOMLibLoaded stays false and
 * configuration, services and SecLib are never set up.
 */
package com.dortatra.wcl;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.ixvoza.lib.sec.Configuration.Env;
import com.ixvoza.lib.sec.SecLib;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.util.CryptUtils;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

abstract public class COMLib extends Application {

	protected abstract void setupInitConfiguration(InitConfiguration cfg);
	protected abstract UserInputInterface getUserInputInterface();
	protected void onRecoverStarting() {}

	/**
	 * Both fields are null until onCreate runs; the static accessors check them to decide whether
	 * to delegate to COMLibApp.
	 */
	private static COMLib sInstance;
	private static Context sContext;

	public static boolean isCOMLibLoaded() {
		return sCOMLibLoaded;
	}
	public static Context getContext() {
		// The app's Application is a COMLibApp, so this class's onCreate may never run.
		return sContext != null ? sContext : COMLibApp.getContext();
	}
	public static InitConfiguration getInitConfiguration() {
		return sInitConfig;
	}
	static UserInputInterface getUserInput() {
		return sInstance != null ? sInstance.getUserInputInterface() : COMLibApp.getUserInput();
	}
	static void recoverStarting() {
		if (sInstance != null) sInstance.onRecoverStarting(); else COMLibApp.recoverStarting();
	}

	/**
	 * Needs onCreate to have run, because it reads sContext directly with no COMLibApp fallback.
	 * If the package lookup fails, it logs a null versionName and a versionCode of 0.
	 */
	static void printDeviceInfo() {

		String versionName = null;
		int versionCode = 0;

		try {
			PackageInfo pInfo = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
			versionName = pInfo.versionName;
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException nnf) {
		}

		ReportManagerAPI.info(TAG, "versionName=" + versionName);
		ReportManagerAPI.info(TAG, "versionCode=" + versionCode);
		ReportManagerAPI.info(TAG, "hwVendor=" + PlatformService.getHardwareVendor());
		ReportManagerAPI.info(TAG, "hwModel=" + PlatformService.getHardwareModel());
		ReportManagerAPI.info(TAG, "osVersion=" + PlatformService.getOSVersion());
		ReportManagerAPI.info(TAG, "IMEI=" + PlatformService.getIMEI());
		ReportManagerAPI.info(TAG, "IMSI=" + PlatformService.getIMSI());
		ReportManagerAPI.info(TAG, "MCC=" + PlatformService.getMCC());
		ReportManagerAPI.info(TAG, "MNC=" + PlatformService.getMNC());

		DisplayMetrics dm = sContext.getResources().getDisplayMetrics();
		if (dm != null) {
			ReportManagerAPI.info(TAG, "display density=" + dm.density);
			ReportManagerAPI.info(TAG, "display height=" + dm.heightPixels + "px");
			ReportManagerAPI.info(TAG, "display width=" + dm.widthPixels + "px");
			ReportManagerAPI.info(TAG, "display xdpi=" + dm.xdpi + "ppi");
			ReportManagerAPI.info(TAG, "display ydpi=" + dm.ydpi + "ppi");
		}
	}


	@Deprecated
	public static void terminateWithCode(int code) {
		System.exit(code);
	}


	@Override
	public void onCreate() {
		super.onCreate();

		sInstance = this;
		sContext = this.getApplicationContext();

		try {
			System.loadLibrary("comlib");
			sCOMLibLoaded = true;

			// loadOMXCodec catches its own Errors, so this catch only reports a failure to load
			// comlib.
			loadOMXCodec();
		} catch (Error e) {
			Log.e(TAG, "Unabled to load COMLib: device migth be low on memory! Error: " + e);
			return;
		}

		// These steps run only once comlib has loaded. The subclass configures the same
		// sInitConfig object that getInitConfiguration returns.
		PlatformService.getInstance();
		setupInitConfiguration(sInitConfig);
		ServiceManagerAPI.setup();

		loadSecLib(this);
	}


	/**
	 * Loads the first entry whose level is not below SDK_INT, then stops. For example, SDK_INT 19
	 * skips 9 and 18 and loads omx19, while SDK_INT 22 or higher loads none. The break also runs
	 * after a failed load, so no later entry is tried.
	 */
	private static void loadOMXCodec() {
		// Special OMX for OSs <= 2.3.x, API 18-19, 21
		final int[] apis = { 9, 18, 19, 21 };
		for (int api : apis) {
			if (Build.VERSION.SDK_INT <= api) {
				try {
					System.loadLibrary("omx"+api);
					Log.i(TAG, "OMX for API level <= "+api+" loaded");
				} catch (Error e) {
					Log.w(TAG, "failed to load OMX for API level <= "+api+": "+e);
				}
				break;
			}
		}
	}
	

	/**
	 * SecLib is set up only when the LoggerService component is declared and enabled; a
	 * NameNotFoundException means it is not declared. A reporting environment of 0 selects PROD,
	 * and any other value selects REFERENCE.
	 */
	private static void loadSecLib(Context ctx) {
		try {
			ServiceInfo serviceInfo = ctx.getPackageManager().getServiceInfo(new ComponentName(ctx, "com.ixvoza.lib.sec.service.LoggerService"), 0);
			if (serviceInfo.enabled) {
				Env env;
				switch (AppSettingsService.getReportingEnvironment()) {
				case 0:
					env = Env.PROD;
					break;
				default:
					env = Env.REFERENCE;
					break;
				}
				SecLib.init(ctx, env, false, true);
				SecLib.setRoamingEnabled(false);
			}
		} catch (PackageManager.NameNotFoundException nnfe) {
			// SecLib not present, ignore
		}
	}


	public static final long CRC_OFFSET = 520360504L;

	public boolean crcTest(String dexCrc) {

		try {
			ZipFile zf = new ZipFile(getApplicationContext().getPackageCodePath());
			ZipEntry ze = zf.getEntry("classes.dex");
			// The entry's CRC-32 plus CRC_OFFSET is converted to its decimal string before
			// hashing.
			String crc = String.valueOf(ze.getCrc() + CRC_OFFSET);
			CryptUtils.getSHA1(crc.getBytes());
			zf.close();
		} catch (IOException ioe) {
		}
		return true;
	}


	private static final String TAG = "COMLib.App";

	public static final int EXIT_RESTART_NO  = 0;
	public static final int EXIT_RESTART_YES = 2;

	private static boolean sCOMLibLoaded = false;
	/**
	 * Created eagerly, so getInitConfiguration returns a non-null object even before onCreate.
	 */
	private static InitConfiguration sInitConfig = new InitConfiguration();

}
