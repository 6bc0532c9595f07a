/*
 * Asks ConnectivityManager for a cellular network that offers internet access and, when one
 * becomes available, binds the whole process to it with bindProcessToNetwork. A binding flag, kept
 * inside the single callback instance, gates every triggerIPNetworkChanged call on availability
 * and loss. Stopping unregisters that same callback and unbinds the process. getActiveNetworkInfo
 * reports the bound network when there is one and otherwise the system's active network.
 */
package com.dortatra.wcl.sdk.platform.network;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

/**
 * Implements {@link NetworkManager} using {@code android.os.Build.VERSION_CODES.M}
 * API specific methods.
 */
@TargetApi(Build.VERSION_CODES.M)
final class NetworkManagerAPI23 extends NetworkManager {

    private static final String TAG = "COMLib.NetworkManagerAPI23";

    private final ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback() {

        // Holds the result of the latest bind attempt; onLost does not clear it, so a later loss
        // still triggers if an earlier bind succeeded.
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

    private final ConnectivityManager mConnectivityManager;

    NetworkManagerAPI23(final Context context,
                        final DeviceController deviceController,
                        final Callback callback) {
        super(context, deviceController, callback, TAG);
        mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @SuppressLint("MissingPermission")
    @Override
    NetworkInfo getActiveNetworkInfo() {
        NetworkInfo networkInfo = null;
        // Null means the process is not bound, for example before any cellular network became
        // available or after stopRequestCellularNetworkAccess.
        Network boundNetwork = mConnectivityManager.getBoundNetworkForProcess();
        if (boundNetwork != null) {
            networkInfo = mConnectivityManager.getNetworkInfo(boundNetwork);
            if (networkInfo != null) {
                return networkInfo;
            }
        }
        // Fallback when nothing is bound or the bound network has no info; the result is null if
        // the device has no active network.
        networkInfo = mConnectivityManager.getActiveNetworkInfo();
        return networkInfo;
    }

    @Override
    boolean startRequestCellularNetworkAccess() {
        ReportManagerAPI.trace(TAG, "startRequestCellularNetworkAccess");
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // One callback object serves every request, so the unregister in
        // stopRequestCellularNetworkAccess releases the request made here.
        mConnectivityManager.requestNetwork(builder.build(), mNetworkCallback);
        return true;
    }

    @Override
    void stopRequestCellularNetworkAccess() {
        ReportManagerAPI.trace(TAG, "stopRequestCellularNetworkAccess");
        mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
        // Unbinding with null returns the process to the system default network after the request
        // is released.
        mConnectivityManager.bindProcessToNetwork(null);
    }
}
