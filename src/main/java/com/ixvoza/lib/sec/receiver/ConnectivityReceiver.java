/*
 * Reacts to a connectivity broadcast by checking the active network against cached permissions for
 * WiFi, mobile and roaming. When WiFi or an allowed mobile link is up, it starts the upload
 * service at once and calls configureConnectivityReceiver with false, false and the cached roaming
 * flag; otherwise it only logs and waits for the next broadcast.
 */
package com.ixvoza.lib.sec.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ixvoza.lib.sec.cache.QuickCache;
import com.ixvoza.lib.sec.interfaces.ActiveNetworkInfo;
import com.ixvoza.lib.sec.interfaces.NetworkRoaming;
import com.ixvoza.lib.sec.utils.LifecycleUtils;
import com.ixvoza.lib.sec.utils.LogUtils;

import java.security.InvalidParameterException;

/**
 * Monitors the state of the connectivity on the device.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    /**
     * Starts the upload service when a permitted kind of connection
     * is active.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Null arguments throw InvalidParameterException rather than being ignored.
        if(context == null) {
            throw new InvalidParameterException("context must not be NULL");
        }
        if(intent == null) {
            throw new InvalidParameterException("intent must not be NULL");
        }

        final ActiveNetworkInfo activeNetwork = ActiveNetworkInfo.get(context);
        // Read once and used both in the mobile check and when reconfiguring the receiver.
        final boolean roaming = QuickCache.isRoaming(context);

        // A null network means no connection, so nothing starts.
        if(activeNetwork == null) {
            LogUtils.v("Waiting for internet");
        } else if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI
                && QuickCache.isWifi(context)) {
            LogUtils.v("Active WiFi connection detected");
            // WLAN connection active, start upload service immediately
            LifecycleUtils.startServiceNow(context);
            LifecycleUtils.configureConnectivityReceiver(context, false, false, roaming);
        } else if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE
                && QuickCache.isMobile(context)
                && (roaming || !NetworkRoaming.isRoaming(context))) {
            // Mobile connection active, start upload service immediately
            LogUtils.v("Active mobile connection detected");
            // Reached only when mobile use is allowed and either the cached roaming flag is set or
            // the device reports no roaming; e.g. flag false while roaming falls to the waiting
            // branch.
            LifecycleUtils.startServiceNow(context);
            LifecycleUtils.configureConnectivityReceiver(context, false, false, roaming);
        } else {
            // Also covers WiFi when WiFi use is not allowed, and any other network type.
            LogUtils.v("Waiting for right kind of internet");
        }
    }
}
