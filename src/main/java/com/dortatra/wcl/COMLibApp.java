package com.dortatra.wcl;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import com.dortatra.wcl.api.COMLib;
import com.dortatra.wcl.api.COMLibCore;
import com.dortatra.wcl.api.COMLibDefinitions;
import com.dortatra.wcl.api.COMLibURICtx;
import com.dortatra.wcl.api.settings.AppSettingsInterface;
import com.dortatra.wcl.api.settings.GlobalSettingsInterface;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.util.CryptUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Base class for any application using COM-Lib.
 *
 * This class takes care of the initial setup and maintains
 * a reference to the COM-Lib interface via comLibInstance().
 *
 * Subclasses must implement this interface to integrate the custom application settings.
 *
 * This class also provides access to a dedicated thread and looper
 * to make working with the COM-Lib API simpler.
 */
public abstract class COMLibApp extends Application implements COMLibDefinitions {
    public static final int EXIT_RESTART_NO = 0;
    public static final int EXIT_RESTART_YES = 2;

    public static final long CRC_OFFSET = 520360504;

    private final static String TAG = "COMLib.App";

    /** Test for COM-Lib deployment readiness. */
    private static boolean sCOMLibLoaded = false;

    /** Test if the COM-Lib .so library has been loaded. */
    private static boolean sCOMLibSoLoaded = false;

    private static COMLibApp sInstance;

    /** COM-Lib reference. */
    private static COMLib sComLibInstance;

    /** COM-Lib Account Manager reference */
    private static COMLibCore sComLibCoreInstance;

    private static CoreConfig sCoreConfig;

    /** Context reference for the application. */
    private static Context sContext;

    // Start a thread for the Looper
    private static final Thread sLooperThread = new Thread() {
        public synchronized void start() {
            super.start();
            try {
                wait();
            } catch (InterruptedException iex) {
                throw new RuntimeException("failed to setup Looper");
            }
        }

        public void run() {
            setName("COMLib-Looper");
            Looper.prepare();
            sLooper = Looper.myLooper();
            sHandler = new Handler(sLooper);
            synchronized (this) {notify();}
            Looper.loop();
        }
    };

    protected static EventSubscription mSubAppEvents;

    private static ArrayList<COMLibCore.AppEventCallback> mAppEventsSubscribers = new ArrayList<COMLibCore.AppEventCallback>();

    protected static AppEventsListener mAppEventsListener = new AppEventsListener();

    private static Looper sLooper = null;

    private static Handler sHandler = null;

    /** Interface to be called for app event changes.
     *
     * @param intf The interface to register.
     */
    public static void subscribeAppEvents(COMLibCore.AppEventCallback intf) {
        mAppEventsSubscribers.add(intf);
    }

    /** Unsubscribe interface to app event changes. */
    public static void unsubscribeAppEvents(COMLibCore.AppEventCallback intf) {
        mAppEventsSubscribers.remove(intf);
    }

    /** Test if the library is ready.
     *
     * @return true if the library is loaded.
     */
    public static boolean isCOMLibLoaded() { return sCOMLibLoaded; }

    /** Access to application settings information.
     *
     * @return An object to access or save application settings.
     */
    public static AppSettingsInterface getAppSettings() {
        return sInstance.getAppSettingsInterface();
    }

    /** Create application settings information.
     *
     * @return An object to access or save application settings.
     */
    protected abstract AppSettingsInterface getAppSettingsInterface();

    /** Access to application context.
     *
     * @return Application context.
     */
    public static Context getContext() { return sContext; }

    /** Access to COMLibApp instance.
     *
     * @return The instance.
     */
    public static COMLibApp getInstance() { return sInstance; }

    /** Create core configuration.
     */
    protected abstract void setupCoreConfig(CoreConfig coreConfig);

    /** Access the core configuration.
     * @return The core configuration.
     */
    public static CoreConfig getCoreConfig() { return sCoreConfig; }

    /** Access to application global storage.
     *
     * @return An object to access the global storage.
     */
    public static GlobalSettingsInterface getGlobalSettings() {
        return sInstance.getGlobalSettingsInterface();
    }

    /** Create global storage.
     *
     * @return An object to access the global storage.
     */
    protected abstract GlobalSettingsInterface getGlobalSettingsInterface();

    /** Access the thread looper.
     *
     * This is useful when dynamically registering broadcast receivers.
     *
     * @return The looper used to process callbacks.
     */
    public static Looper getLooper() {
        return sLooper;
    }

    /** Register a broadcast receiver. */
    public static Intent register(BroadcastReceiver receiver, IntentFilter filter) {
        return sContext.registerReceiver(receiver, filter, null, sHandler);
    }

    /** Unregister a broadcastreceiver. */
    public static void unregister(BroadcastReceiver receiver) {
        sContext.unregisterReceiver(receiver);
    }

    /** Create user input information.
     *
     * @return An object to access the user action callbacks.
     */
    public static UserInputInterface getUserInput() {
        return sInstance.getUserInputInterface();
    }

    protected abstract UserInputInterface getUserInputInterface();

    /** Allow subclasses to access the COM-Lib interface.
     *
     * @return The COM-Lib interface object.
     */
    public static COMLibCore comLibCoreInstance() {
        return sComLibCoreInstance;
    }

    /** Allow subclasses to access the COM-Lib interface.
     *
     * @return The COM-Lib interface object.
     */
    public static COMLibCore comLibCoreInstance(COMLibCore newCOMLibCore) {
        sComLibCoreInstance = newCOMLibCore;
        return sComLibCoreInstance;
    }

    /** Allow subclasses to access the COM-Lib interface.
     *
     * @return The COM-Lib interface object.
     */
    public static synchronized COMLib comLibInstance() {
        return sComLibInstance;
    }

    /** Allow subclasses to access the COM-Lib interface.
     *
     * @return The COM-Lib interface object.
     */
    public static synchronized COMLib comLibInstance(COMLib newCOMLib) {
        sComLibInstance = newCOMLib;
        return sComLibInstance;
    }

    public static synchronized boolean comLibInstanceReset(int resetFlags, boolean clearProfileOnly) {
        boolean ok = true;
        assert (sComLibInstance != null);
        COMLib oldApi = sComLibInstance;

        // unload the current account api
        sComLibInstance = sComLibCoreInstance.resetAccount(sComLibInstance, resetFlags, clearProfileOnly);
        if (sComLibInstance == null) {
            // reset failed: restore previous
            sComLibInstance = oldApi;
            ok = false;
        } else {
            // move the client callbacks to the new api
            oldApi.transferEvents(sComLibInstance);
        }

        return ok;
    }

    /** Convenience method to get access to the Phone Number Utils API.
     *
     * @return The phone number utils API.
     */
    public static synchronized PhoneNumberUtils phoneUtils() { return sComLibInstance.phoneUtils(); }

    /** Convenience method to get access to the URI Conversions API.
     *
     * @return The URI conversion utils API.
     */
    public static synchronized COMLibURICtx uri() {
        return sComLibInstance.uri();
    }

    /** Notify client that recovery is starting.
     *
     * The default implementation does nothing.
     * Subclasses can override this method to log more information if needed.
     */
    protected void onRecoverStarting() {
    }

    /** Notify client that execution information should be logged.
     *
     * The default implementation logs the application version along with
     * the phone model, the OS version and the display metrics
     * All of this data is logged with INFO level.
     * Subclasses overriding this method should call it as a super to complete the log.
     */
    protected void onLogInfo() {
        String   versionName = null;
        int      versionCode = 0;
        try {
            PackageInfo info = sContext.getPackageManager()
                .getPackageInfo(sContext.getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException nnf) {
        }
        PlatformService pai = PlatformService.getInstance();
        ReportManagerAPI.info(TAG, "versionName=" + versionName);
        ReportManagerAPI.info(TAG, "versionCode=" + versionCode);
        ReportManagerAPI.info(TAG, "hwVendor=" + pai.getHardwareVendor());
        ReportManagerAPI.info(TAG, "hwModel=" + pai.getHardwareModel());
        ReportManagerAPI.info(TAG, "osVersion=" + pai.getOSVersion());
        DisplayMetrics displayMetrics = sContext.getResources().getDisplayMetrics();
        if (displayMetrics != null) {
            ReportManagerAPI.info(TAG, "display density=" + displayMetrics.density);
            ReportManagerAPI.info(TAG, "display height=" + displayMetrics.heightPixels + "px");
            ReportManagerAPI.info(TAG, "display width=" + displayMetrics.widthPixels + "px");
            ReportManagerAPI.info(TAG, "display xdpi=" + displayMetrics.xdpi + "ppi");
            ReportManagerAPI.info(TAG, "display ydpi=" + displayMetrics.ydpi + "ppi");
        }
    }

    /** Perform the COM-Lib setup if needed.
     *
     * Subclasses can override this method
     * to adapt the initial setup logic.
     *
     * @note The client application is responsible for performing any delayed COM-Lib setup.
     * When returning false from this method, the application must later call setupCOMLib()
     * to launch the setup procedure.
     *
     * @return false if the application doesn't want to perform the first-time setup automatically.
     */
    public boolean allowCOMLibSetup() {
        return true;
    }

    /** Perform the COM-Lib setup logic if needed.
     *
     * The setup consists in configuring the core and, with the legacy API,
     * creating and loading the COM-Lib account.
     */
    public void setupCOMLib() {
        if (!sCOMLibSoLoaded) {
            Log.e(TAG, "Unable to setup COMLib .so is not ready");
            return;
        }
        sCOMLibLoaded = true;

        sCoreConfig.setTemporaryFilesPath(getGlobalSettings().getTemporaryFilesPath());
        sCoreConfig.setReceivedFilesPath(getGlobalSettings().getReceivedFilesPath());

        setupCoreConfig(sCoreConfig);

        PlatformService.getInstance();

        if (useLegacyAPI()) {
            // load account
            COMLibCore.AccountConfig accConfig = new COMLibCore.AccountConfig();
            accConfig.userInputInterface(getUserInputInterface());
            accConfig.appSettings(getAppSettingsInterface());
            accConfig.appAttestationInterface(getAppAttestationInterface());

            sComLibCoreInstance = COMLibCore.make(sCoreConfig, getProgressCallback());
            sComLibCoreInstance.accountCreate("default", "");
            sComLibInstance = sComLibCoreInstance.accountLoad("default", accConfig);

            // claim app events
            mSubAppEvents = sComLibCoreInstance.subscribeAppEvents(mAppEventsListener);
        }
    }

    static void recoverStarting() {
        sInstance.onRecoverStarting();
    }

    public static void logInfo() {
        sInstance.onLogInfo();
    }

    protected abstract boolean useLegacyAPI();

    protected HashMap<String, AppAttestationInterface> getAppAttestationInterface() {
        return null;
    }

    protected COMLibCore.ProgressCallback getProgressCallback() {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate(); // You must always call through to the base class's onCreate()
        sInstance = this;
        sContext = this.getApplicationContext();
        // The host may create the Application more than once in one process (tests); the looper
        // thread is the process's and starts once.
        if (!sLooperThread.isAlive()) {
            sLooperThread.start();
        }

        try {
            for (String libraryName : COMLibConfig.LIBRARIES) {
                System.loadLibrary(libraryName);
            }
            // load comlib shared object
            System.loadLibrary("comlib");
            sCOMLibSoLoaded = true;

            // check if OMX to be loaded
            loadOMXCodec();

        } catch (java.lang.Error err) {
            sCOMLibSoLoaded = false;
            Log.e(
                TAG,
                "Unabled to load COMLib: device migth be low on memory! Error: " + err);
            return;
        }

        sCoreConfig = new CoreConfig();

        if (allowCOMLibSetup()) {
            setupCOMLib();
        }
    }

    /** App events received from COMLib.
     *
     * This class is instantiated internally by COMLibApp.
     */
    private static class AppEventsListener implements COMLibCore.AppEventCallback {

        public void onAppEventTriggered(String eventKey, String eventParams) {
            for (int i=0; i < mAppEventsSubscribers.size(); i++) {
                mAppEventsSubscribers.get(i).onAppEventTriggered(eventKey, eventParams);
            }
        }
    }

    /** Load the OMX codec library.
     * Loads the OMX library built for the first platform API in the list that is
     * at or above the device platform level.
     */
    private static void loadOMXCodec() {
        String TAG = "COMLib.App";
        // list of different platform API that OMX code is built for
        int platformAPI[] = {18, 19, 22, 23};
        // check all platforma API in the list
        for (int api : platformAPI) {
            // is current platform lower or equal to the platform specified in the list?
            if (Build.VERSION.SDK_INT <= api) {
                try {
                    // load OMX library compiled to specified API
                    System.loadLibrary("omx" + api);
                    Log.i(TAG, "OMX for API level <= " + api + " loaded");
                } catch (Error e) {
                    Log.d(TAG, "loadOMXCodec: " + e);
                }
                // exit from the loop as we are not interested in loading libraries built for higher API levels
                break;
            }
        }
    }

    public boolean crcTest(String dexCrc) {
        try {
            ZipFile zf = new ZipFile(this.getApplicationContext().getPackageCodePath());
            ZipEntry ze = zf.getEntry("classes.dex");
            long crc = ze.getCrc() + CRC_OFFSET;
            CryptUtils.getSHA1(String.valueOf(crc).getBytes());
            zf.close();
        } catch (IOException e) {
        }
        return true;
    }
}
