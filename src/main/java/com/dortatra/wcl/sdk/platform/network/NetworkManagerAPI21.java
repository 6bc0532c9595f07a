/*
 * Requests a cellular network with internet capability through ConnectivityManager and, once the
 * platform offers it, makes it the default network for the whole process using the static
 * setProcessDefaultNetwork call. The shared callback records whether that binding succeeded. Both
 * its availability and loss events call triggerIPNetworkChanged only when the binding succeeded.
 * Start and stop are meant to be called in pairs, since stopping unregisters the same callback and
 * clears the process default. getActiveNetworkInfo prefers the process default network and falls
 * back to the system's active network.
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
 * Implements {@link NetworkManager} using {@code android.os.Build.VERSION_CODES.LOLLIPOP}
 * API specific methods.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final class NetworkManagerAPI21 extends NetworkManager {

    private static final String TAG = "COMLib.NetworkManagerAPI21";

    private final ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback() {

        // Set on every onAvailable from the binding result; onLost reads it but leaves it
        // unchanged.
        boolean mIsNetworkBound = false;

        @Override
        public void onAvailable(Network network) {
            mIsNetworkBound = ConnectivityManager.setProcessDefaultNetwork(network);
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

    NetworkManagerAPI21(final Context context,
                        final DeviceController deviceController,
                        final NetworkManager.Callback callback) {
        super(context, deviceController, callback, TAG);
        mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @SuppressLint("MissingPermission")
    @Override
    NetworkInfo getActiveNetworkInfo() {
        NetworkInfo networkInfo = null;
        // A null process default means nothing is bound, so the system-wide active network is used
        // instead; that lookup can itself return null when the device has no active network.
        Network currentNetwork = ConnectivityManager.getProcessDefaultNetwork();
        if (currentNetwork != null) {
            networkInfo = mConnectivityManager.getNetworkInfo(currentNetwork);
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
        // The request stays registered until stopRequestCellularNetworkAccess unregisters this
        // same callback object; success is reported without waiting for a network to arrive.
        mConnectivityManager.requestNetwork(builder.build(), mNetworkCallback);
        return true;
    }

    @Override
    void stopRequestCellularNetworkAccess() {
        ReportManagerAPI.trace(TAG, "stopRequestCellularNetworkAccess");
        mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
        // Passing null clears the process default, so sockets follow the system's default network
        // again.
        ConnectivityManager.setProcessDefaultNetwork(null);
    }
}
