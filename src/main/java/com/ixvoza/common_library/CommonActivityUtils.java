/*
 * Static helpers holding process-wide state for the two apps that share the communication library,
 * MessagePlus and CallPlus. That state is one-way initialization flags, per-app service flags that
 * decide when COMLibService runs, lazily cached API objects, and the activity's foreground state.
 * The flag and cache members lock on the class object, so the synchronized blocks and the
 * synchronized static methods exclude each other. convertConfig copies an app-supplied init config
 * into the core config, and the polling helpers forward to the core library's peer and capability
 * APIs.
 */
package com.ixvoza.common_library;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixvoza.common_library.callplus.ICPlusAPI;
import com.ixvoza.common_library.contacts.IContactsAPI;
import com.ixvoza.common_library.messageplus.IMPlusAPI;
import com.ixvoza.common_library.messageplus.IMPlusInit;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.CapabilitiesDefinitions;
import com.dortatra.wcl.CoreConfig;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.asset.FileStoreAsset;

import java.io.File;
import java.util.Set;

public class CommonActivityUtils {

    /**
     * Filled on first use by getMPlusAPI or getContactsAPI and then reused; both read and write it
     * under the class lock.
     */
    private static IMPlusAPI sMPlusAPI = null;
    private static ICPlusAPI sCPlusAPI = null;

    private static boolean sMPlusServiceEnabled = false;
    private static boolean sCPlusServiceEnabled = false;

    /**
     * Set by appInitialized; nothing here clears them, so after the first call they stay true for
     * the life of the process.
     */
    private static boolean sMPlusAppInitialized = false;
    private static boolean sCPlusAppInitialized = false;

    public enum AppType {
        MessagePlus,
        CallPlus
    }

    public static void appInitialized(AppType appType) {
        synchronized (CommonActivityUtils.class) {
            switch (appType) {
                case MessagePlus:
                    sMPlusAppInitialized = true;
                    break;
                case CallPlus:
                    sCPlusAppInitialized = true;
                    break;
            }
        }
    }

    public static boolean isAppInitialized(AppType appType) {
        synchronized (CommonActivityUtils.class) {
            boolean res = false;
            switch (appType) {
                case MessagePlus:
                    res = sMPlusAppInitialized;
                    break;
                case CallPlus:
                    res = sCPlusAppInitialized;
                    break;
            }
            return res;
        }
    }

    /**
     * Paths are built under the app's internal files directory: with files dir /data/app/files,
     * the database dir becomes /data/app/files/databases/ and the logs dir /data/app/files/logs.
     * Only the logs dir is created here.
     */
    public static void convertConfig(Context in, IMPlusInit.InitConfig oriConfig, CoreConfig finalConfig) {

        // prepare log dir
        String rootDir = in.getFilesDir().getAbsolutePath();
        String logsDirStr = rootDir + "/logs/";

        finalConfig.setDbDir(rootDir + "/databases/");

        // Going through File normalizes the path, so the log dir passed on lacks the trailing
        // slash that the database dir keeps.
        File logsDir = new File(logsDirStr);
        if (!logsDir.exists()) {
            logsDir.mkdirs();
        }
        finalConfig.setLogDir(logsDir.getAbsolutePath());
        finalConfig.setConfigFilePath(oriConfig.getConfigFilePath());

        finalConfig.setDbOriginalGlobalFilePath(FileStoreAsset.create("comlib/global.db"));

        // An empty or null asset path skips the call and leaves whatever CA cert path finalConfig
        // already had.
        if (!TextUtils.isEmpty(oriConfig.getCACertsAssetPath())) {
            finalConfig.setCACertsFilePath(FileStoreAsset.create(oriConfig.getCACertsAssetPath()));
        }

        finalConfig.setCertPassword(oriConfig.getLocalConfigPwd());

        finalConfig.setDeviceInfoFilePath(oriConfig.getDeviceInfoFilePath());

        finalConfig.setDbKey(oriConfig.getDBKey());
        finalConfig.setDbPreviousKeys(oriConfig.getDBOldKeys());
    }


    synchronized public static IMPlusAPI getMPlusAPI() {
        if (sMPlusAPI == null) {
            sMPlusAPI = COMLibImpl.getMPlusCommonApp().getAppAPIInterface();
        }

        return sMPlusAPI;
    }

    synchronized public static ICPlusAPI getCPlusAPI() {
        if (sCPlusAPI == null) {
            sCPlusAPI = COMLibImpl.getCPlusCommonApp().getAppAPIInterface();
        }

        return sCPlusAPI;
    }

    /**
     * Shares the sMPlusAPI cache with getMPlusAPI, so contacts always come from the MessagePlus
     * app's API object.
     */
    synchronized public static IContactsAPI getContactsAPI() {
        if (sMPlusAPI == null) {
            sMPlusAPI = COMLibImpl.getMPlusCommonApp().getAppAPIInterface();
        }

        return sMPlusAPI.getContactsAPI();
    }

    /**
     * Acts only on a change: repeating an app's current value returns before any Intent is sent.
     * Afterwards, both flags off stops COMLibService, exactly one on starts it, and both on does
     * nothing. Trace: MessagePlus on starts it, CallPlus on leaves it, MessagePlus off calls
     * startService again, and CallPlus off stops it.
     */
    synchronized public static void setCOMLibServiceStatus(AppType appType, Context context, boolean enabled) {

        switch (appType) {
            case MessagePlus:
                if (sMPlusServiceEnabled == enabled) {
                    return;
                }
                sMPlusServiceEnabled = enabled;
                break;
            case CallPlus:
                if (sCPlusServiceEnabled == enabled) {
                    return;
                }
                sCPlusServiceEnabled = enabled;
                break;
            default:
                return;
        }

        if (sMPlusServiceEnabled == sCPlusServiceEnabled && !sMPlusServiceEnabled) {
            Intent serviceIntent = new Intent(context, COMLibService.class);
            context.stopService(serviceIntent);
        } else if (sMPlusServiceEnabled != sCPlusServiceEnabled) {
            Intent serviceIntent = new Intent(context, COMLibService.class);
            context.startService(serviceIntent);
        }
    }

    private static ActivityStatus sActivityStatus = ActivityStatus.Paused;

    public enum ActivityStatus {
        Created,
        Resumed,
        Paused
    }


    /**
     * Not synchronized, unlike the flags above; the status starts as Paused. Created only stores
     * the status, while Resumed and Paused also send the user state event as active or inactive.
     */
    public static void setActivityStatus(ActivityStatus status) {
        sActivityStatus = status;
        switch (status) {
            case Resumed:
                COMLibImpl.comLibCoreInstance().invokeAppEvent("/wcl/app/user/stateChanged", "active");
                break;
            case Paused:
                COMLibImpl.comLibCoreInstance().invokeAppEvent("/wcl/app/user/stateChanged", "inactive");
                break;
        }
    }

    public static ActivityStatus getActivityStatus() {
        return sActivityStatus;
    }

    public static void poolingSetList(Set<URI> list){
        COMLibApp.comLibCoreInstance().apis().peer().setPollingList(list);
    }

    public static void poolingRestart(){
        COMLibApp.comLibInstance().apis().capability().restartPooling(CapabilitiesDefinitions.CapabilitiesTech.TECH_OPTIONS);
    }

    public static void poolingAdd(URI uri){
        COMLibApp.comLibCoreInstance().apis().peer().addToPollingList(uri);
    }
    public static void poolingRemove(URI uri){
        COMLibApp.comLibCoreInstance().apis().peer().removeFromPollingList(uri);
    }
}
