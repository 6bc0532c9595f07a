/*
 * Binds the process to a requested cellular network, as the lower API variants do. It also tracks
 * app foreground state, power save mode and background data restriction in AtomicBooleans, because
 * app-state callbacks and a broadcast receiver write them. App-state changes, and broadcasts that
 * arrive while the app is in the background, call triggerIPNetworkChanged with a 1000L argument.
 * The start and end of push handling call it without an argument, but only while background data
 * is restricted or power save is on. While a push is handled, isNetworkConnected reports a
 * connection whatever NetworkInfo it gets.
 */
package com.dortatra.wcl.sdk.platform.network;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.PowerManager;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.AppStateMonitor;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements {@link NetworkManager} using {@code android.os.Build.VERSION_CODES.N}
 * API specific methods.
 */
@TargetApi(Build.VERSION_CODES.N)
final class NetworkManagerAPI24 extends NetworkManager {

    private static final String TAG = "COMLib.NetworkManagerAPI24";

    private final ConnectivityManager mConnectivityManager;
    private final PowerManager mPowerManager;
    /**
     * Last state reported by AppStateMonitor; it decides whether a received broadcast triggers a
     * re-check.
     */
    private final AtomicBoolean mAppForeground;
    /**
     * Cached isPowerSaveMode result, refreshed on each broadcast to mReceiver.
     */
    private final AtomicBoolean mPowerSaveEnable;
    /**
     * True for any restrict-background status other than DISABLED, so both ENABLED and WHITELISTED
     * count as restricted.
     */
    private final AtomicBoolean mBackgroundAccessRestricted;
    /**
     * True from an onStartHandlePushBackgroundTime until the matching
     * onStopHandlePushBackgroundTime; isNetworkConnected reads it.
     */
    private final AtomicBoolean mHandlePushBackgroundTime;

    private final ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback() {

        // Result of the latest bind; onLost triggers a re-check only if that bind succeeded.
        boolean mIsNetworkBound = false;

        @Override
        public void onAvailable(Network network) {
            mIsNetworkBound = mConnectivityManager.bindProcessToNetwork(network);
            ReportManagerAPI.trace(TAG, "networkAvailable | bound process to network | isNetworkBound=" + mIsNetworkBound);
            if (mIsNetworkBound) {
                triggerIPNetworkChanged();
            }
        }

        @Override
        public void onLost(Network network) {
            ReportManagerAPI.trace(TAG, "networkLost | networkBound=" + mIsNetworkBound);
            if (mIsNetworkBound) {
                triggerIPNetworkChanged();
            }
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both flags are re-read from the system on every broadcast, whichever of the two
            // registered actions arrived.
            mPowerSaveEnable.set(mPowerManager.isPowerSaveMode());
            mBackgroundAccessRestricted.set(mConnectivityManager.getRestrictBackgroundStatus() !=
                    ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);
            ReportManagerAPI.debug(TAG, "onReceive" +
                    " | appForeground=" + mAppForeground.get() +
                    " | backgroundAccessRestricted=" + mBackgroundAccessRestricted.get() +
                    " | powerSaveEnable=" + mPowerSaveEnable.get());
            // Only a background app triggers a re-check here; in the foreground the fresh values
            // are stored for later reads.
            if (!mAppForeground.get()) {
                triggerIPNetworkChanged(1000L);
            }
        }
    };

    NetworkManagerAPI24(final Context context,
                        final AppStateMonitor appStateMonitor,
                        final DeviceController deviceController,
                        final Callback callback) {
        super(context, deviceController, callback, TAG);
        mPowerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every foreground or background switch stores the new state and then triggers a re-check
        // with the same 1000L argument the receiver uses.
        appStateMonitor.subscribeAppStateChanged(new AppStateMonitor.AppStateChangedCallback() {
            @Override
            public void onAppStateChanged(boolean foreground) {
                mAppForeground.set(foreground);
                ReportManagerAPI.debug(TAG, "onAppStateChanged" +
                        " | appForeground=" + mAppForeground.get() +
                        " | backgroundAccessRestricted=" + mBackgroundAccessRestricted.get() +
                        " | powerSaveEnable=" + mPowerSaveEnable.get());
                triggerIPNetworkChanged(1000L);
            }
        });
        appStateMonitor.subscribeAppStatePushHandleCallback(new AppStateMonitor.AppStatePushHandleCallback() {
            @Override
            public void onStartHandlePushBackgroundTime() {
                // compareAndSet lets only a false-to-true change log and trigger, so two starts in
                // a row without a stop trigger at most once.
                if (mHandlePushBackgroundTime.compareAndSet(false, true)) {
                    ReportManagerAPI.debug(TAG, "onStartHandlePushBackgroundTime" +
                            " | backgroundAccessRestricted=" + mBackgroundAccessRestricted.get() +
                            " | powerSaveEnable=" + mPowerSaveEnable.get());
                    // With both restriction and power save off, no re-check runs; the flag change
                    // still makes isNetworkConnected report true.
                    if (mBackgroundAccessRestricted.get() || mPowerSaveEnable.get()) {
                        triggerIPNetworkChanged();
                    }
                }
            }

            @Override
            public void onStopHandlePushBackgroundTime() {
                // Mirrors the start handler: only a true-to-false change acts, so a stop without
                // an earlier start does nothing.
                if (mHandlePushBackgroundTime.compareAndSet(true, false)) {
                    ReportManagerAPI.debug(TAG, "onStopHandlePushBackgroundTime" +
                            " | backgroundAccessRestricted=" + mBackgroundAccessRestricted.get() +
                            " | powerSaveEnable=" + mPowerSaveEnable.get());
                    if (mBackgroundAccessRestricted.get() || mPowerSaveEnable.get()) {
                        triggerIPNetworkChanged();
                    }
                }
            }
        });
        // Starting values come from the monitor and the system services at construction; mReceiver
        // keeps the power and restriction values current only after registerReceiver.
        mHandlePushBackgroundTime = new AtomicBoolean(false);
        mAppForeground = new AtomicBoolean(appStateMonitor.isForeground());
        mPowerSaveEnable = new AtomicBoolean(mPowerManager.isPowerSaveMode());
        mBackgroundAccessRestricted = new AtomicBoolean(mConnectivityManager.getRestrictBackgroundStatus() !=
                ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);
        ReportManagerAPI.debug(TAG, "ctor" +
                " | appForeground=" + mAppForeground.get() +
                " | backgroundAccessRestricted=" + mBackgroundAccessRestricted.get() +
                " | powerSaveEnable=" + mPowerSaveEnable.get());
    }

    @Override
    public void registerReceiver() {
        // Keeps the superclass registration and adds a receiver for power-save and
        // background-restriction changes.
        super.registerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        filter.addAction(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);
        COMLibApp.register(mReceiver, filter);
    }

    @Override
    public void unregisterReceiver() {
        super.unregisterReceiver();
        // Removes the receiver added in registerReceiver, after the superclass unregisters its
        // own.
        COMLibApp.unregister(mReceiver);
    }

    @Override
    boolean isNetworkConnected(NetworkInfo networkInfo) {
        // Returns true during push handling even for a disconnected or null networkInfo; otherwise
        // the result is networkInfo.isConnected(), so networkInfo must then be non-null.
        if (mHandlePushBackgroundTime.get()) {
            ReportManagerAPI.debug(TAG, "isNetworkConnected | push notification is currently being processed, assuming connectivity");
            return true;
        }
        return networkInfo.isConnected();
    }

    @SuppressLint("MissingPermission")
    @Override
    NetworkInfo getActiveNetworkInfo() {
        NetworkInfo networkInfo = null;
        // Prefers the network this process is bound to; if nothing is bound or it has no info, it
        // uses the system's active network, which can be null.
        Network boundNetwork = mConnectivityManager.getBoundNetworkForProcess();
        if (boundNetwork != null) {
            networkInfo = mConnectivityManager.getNetworkInfo(boundNetwork);
            if (networkInfo != null) {
                return networkInfo;
            }
        }
        networkInfo = mConnectivityManager.getActiveNetworkInfo();
        return networkInfo;
    }

    @Override
    boolean startRequestCellularNetworkAccess() {
        ReportManagerAPI.trace(TAG, "startRequestCellularNetworkAccess");
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // When the request is met, onAvailable binds the whole process to the cellular network;
        // unregistering this same callback later releases the request.
        mConnectivityManager.requestNetwork(builder.build(), mNetworkCallback);
        return true;
    }

    @Override
    void stopRequestCellularNetworkAccess() {
        ReportManagerAPI.trace(TAG, "stopRequestCellularNetworkAccess");
        mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
        // Clears the binding so the process follows the system default network again.
        mConnectivityManager.bindProcessToNetwork(null);
    }

    @Override
    public boolean isDataSaveMode() {
        // Reports the cached restriction flag; for example, status WHITELISTED gives true just as
        // ENABLED does, and the value changes only at construction or on a received broadcast.
        return mBackgroundAccessRestricted.get();
    }

}
