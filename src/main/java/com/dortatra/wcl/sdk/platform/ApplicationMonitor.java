/*
 * Watches the install and enabled state of named application packages and reports changes to
 * PlatformService. A static map keeps one receiver per package id, shared through a reference
 * count: register creates and registers it only on the first call, and unregister only tears it
 * down when the count falls to one. Each receiver keeps the last state it saw and forwards a new
 * state only when it differs. Callers are expected to pair each register with one unregister for
 * the same id.
 */
package com.dortatra.wcl.sdk.platform;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PatternMatcher;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;

import java.util.HashMap;

class ApplicationMonitor extends BroadcastReceiver {
    /**
     * State codes passed to PlatformService.onApplicationInstallStateChanged and kept in
     * mAppInstallState.
     */
    public final static int APP_INSTALL_STATE_NOTAVAILABLE = 0;
    public final static int APP_INSTALL_STATE_NOTFOUND = 1;
    public final static int APP_INSTALL_STATE_ENABLED = 2;
    public final static int APP_INSTALL_STATE_DISABLED = 3;

    private final static String TAG = "ApplicationMonitor";
    /**
     * Resolved during class initialization, so COMLib's context must already be set before this
     * class is first touched.
     */
    private final static PackageManager sPackageManager = COMLib.getContext().getPackageManager();
    private final static HashMap<String,ApplicationMonitor> sMap = new HashMap<String,ApplicationMonitor>();

    // Data members
    int mCounter = 1;
    final String mAppId;
    int mAppInstallState;


    /**
     * Calling it triggers the class's static initialization, which fetches the PackageManager.
     */
    static void init() {
    }

    /**
     * Starts at NOTFOUND and keeps it if the lookup throws, as getApplicationEnabledSetting does
     * for an unknown package. Only COMPONENT_ENABLED_STATE_DISABLED maps to DISABLED; every other
     * setting maps to ENABLED.
     */
    static int getApplicationInstallState(String appId) {
        int state = APP_INSTALL_STATE_NOTFOUND;

        try {
            int setting = sPackageManager.getApplicationEnabledSetting(appId);
            switch (setting) {
                case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                    state = APP_INSTALL_STATE_DISABLED;
                    break;

                default:
                    state = APP_INSTALL_STATE_ENABLED;
                    break;
            }
        }
        catch (Exception ex) {
            // DO NOTHING
        }

        return state;
    }

    @SuppressLint("NewApi")
	static void registerAppInstallStateReceiver(String appId) {
        ApplicationMonitor appMonitor;

        // The lookup and insert share one lock so that two callers for the same id cannot both
        // create a receiver. The actual registerReceiver call runs after the lock is released.
        synchronized (sMap) {
            appMonitor = sMap.get(appId);
            if (appMonitor != null) {
                appMonitor.mCounter++;
                ReportManagerAPI.debug(TAG, "already registered, increase counter | appId="+appId+", count="+appMonitor.mCounter);
                return;
            }

            appMonitor = new ApplicationMonitor(appId);
            sMap.put(appId, appMonitor);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        // From KitKat on, the filter matches only this exact package. On older releases every
        // package event arrives, and onReceive drops the ones for other packages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            filter.addDataSchemeSpecificPart(appId, PatternMatcher.PATTERN_LITERAL);
        }

        COMLib.getContext().registerReceiver(appMonitor, filter);

        ReportManagerAPI.debug(TAG, "register | appId="+appId+", count="+appMonitor.mCounter);
    }

    public static void unregisterAppInstallStateReceiver(String appId) {
        ApplicationMonitor appMonitor;

        synchronized (sMap) {
            appMonitor = sMap.get(appId);
            // Example: two registers leave the count at 2. The first unregister lowers it to 1 and
            // returns, and the second removes the entry and unregisters the receiver.
            if (appMonitor != null && appMonitor.mCounter > 1) {
                appMonitor.mCounter--;
                ReportManagerAPI.debug(TAG, "already registered, decrease counter | appId="+appId+", count="+appMonitor.mCounter);
                return;
            }

            sMap.remove(appId);
        }

        COMLib.getContext().unregisterReceiver(appMonitor);

        ReportManagerAPI.debug(TAG, "unregister | appId="+appId+", count="+appMonitor.mCounter);
    }


    ApplicationMonitor(String appId) {
        mAppId = appId;
        // The baseline state is read at construction, so the first broadcast is compared against
        // the state the package had when it was registered.
        mAppInstallState = getApplicationInstallState(appId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The data string has the form "package:com.example.app"; the prefix is stripped below
        // before the name is compared with mAppId.
        String pkgName = intent.getDataString();

        if (pkgName == null || pkgName.startsWith("package:") == false) {
            return;
        }

        pkgName = pkgName.replace("package:", "");
        if (pkgName.equals(mAppId) == false) {
            return;
        }

        String action = intent.getAction();
        int state;

        // A removal is taken as NOTFOUND directly instead of querying the PackageManager. Added
        // and changed events re-read the current setting.
        if (Intent.ACTION_PACKAGE_REMOVED.equals(action) == true) {
            state = APP_INSTALL_STATE_NOTFOUND;
        }
        else {
            state = getApplicationInstallState(mAppId);
        }

        ReportManagerAPI.debug(TAG, "onReceive | mAppId="+mAppId+", state="+state+", lastState="+mAppInstallState+", action="+action+", data="+intent.getData());

        // Events that leave the state the same, such as a change to a component that does not
        // affect the enabled setting, do not produce a callback.
        if (state != mAppInstallState) {
            mAppInstallState = state;
            PlatformService.onApplicationInstallStateChanged(mAppId, state);
        }
    }
}
