/*
 * Supplies the NetworkManager hooks for API 19: cellular access is requested through
 * ConnectivityManager's startUsingNetworkFeature and stopUsingNetworkFeature, called by reflection
 * with the enableHIPRI feature, and while a request is active a connected HIPRI mobile network is
 * reported as the active network.
 */
package com.dortatra.wcl.sdk.platform.network;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sdk.platform.device.utils.ReflectionMethod;

@TargetApi(19)
final class NetworkManagerAPI19 extends NetworkManager {
    private static final String TAG = "COMLib.NetworkManagerAPI19";
    private final ConnectivityManager mConnectivityManager;
    /**
     * Both stay null if the reflective lookup throws; the error is only logged.
     */
    private ReflectionMethod<ConnectivityManager, Integer> mStartConnectivity;
    private ReflectionMethod<ConnectivityManager, Integer> mStopConnectivity;
    /**
     * True from a successful start until the next stop; makes getActiveNetworkInfo prefer the
     * HIPRI network.
     */
    private boolean mRequestedCellularNetworkAccess;

    NetworkManagerAPI19(Context context, DeviceController deviceController, Callback callback) {
        super(context, deviceController, callback, TAG);
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            mStartConnectivity = ReflectionMethod.loadInstanceMethod(mConnectivityManager, "startUsingNetworkFeature", Integer.TYPE, Integer.TYPE, String.class);
            mStopConnectivity = ReflectionMethod.loadInstanceMethod(mConnectivityManager, "stopUsingNetworkFeature", Integer.TYPE, Integer.TYPE, String.class);
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "unable to load network methods", e);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    final NetworkInfo getActiveNetworkInfo() {
        NetworkInfo networkInfo;
        if (mRequestedCellularNetworkAccess) {
            networkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
            if (networkInfo != null && networkInfo.isConnected()) {
                return networkInfo;
            }
        }
        networkInfo = mConnectivityManager.getActiveNetworkInfo();
        return networkInfo;
    }

    @Override
    final boolean startRequestCellularNetworkAccess() {
        Integer result = mStartConnectivity.invoke(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");

        ReportManagerAPI.trace(TAG, "startRequestCellularNetworkAccess | result=" + (result == null ? "null" : result));
        // A null result or -1 counts as failure; any other value, such as 0, counts as success.
        mRequestedCellularNetworkAccess = result != null && result != -1;
        return mRequestedCellularNetworkAccess;
    }

    @Override
    final void stopRequestCellularNetworkAccess() {
        // Cleared before the stop call, so getActiveNetworkInfo stops preferring HIPRI whatever
        // the call returns.
        this.mRequestedCellularNetworkAccess = false;
        Integer result = mStopConnectivity.invoke(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");

        ReportManagerAPI.trace(TAG, "stopRequestCellularNetworkAccess | result=" + (result == null ? "null" : result));
    }
}
