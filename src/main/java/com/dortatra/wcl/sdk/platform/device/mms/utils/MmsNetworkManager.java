package com.dortatra.wcl.sdk.platform.device.mms.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import com.dortatra.wcl.ReportManagerAPI;

/**
 * Holds the cellular MMS network of one subscription: acquireNetwork() requests it and waits until
 * it is available, releaseNetwork() lets it go once no user is left.
 */
@TargetApi(Build.VERSION_CODES.M)
public class MmsNetworkManager {
    private static final String TAG = "COMLib.MmsNetworkManager";
    private static final long NETWORK_ACQUIRE_TIMEOUT_MS = 30000;

    private final ConnectivityManager mConnectivityManager;
    private final int mSubId;
    private ConnectivityManager.NetworkCallback mNetworkCallback;
    private Network mNetwork;
    private int mUsers;

    public MmsNetworkManager(Context context, int subId) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mSubId = subId;
    }

    /**
     * Blocks until the MMS network is available.
     *
     * @throws Exception when it doesn't come up in time
     */
    public synchronized void acquireNetwork() throws Exception {
        mUsers++;
        if (mNetwork != null) {
            return;
        }
        if (mNetworkCallback == null) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_MMS);
            if (mSubId >= 0) {
                builder.setNetworkSpecifier(Integer.toString(mSubId));
            }
            mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    synchronized (MmsNetworkManager.this) {
                        mNetwork = network;
                        MmsNetworkManager.this.notifyAll();
                    }
                }

                @Override
                public void onLost(Network network) {
                    synchronized (MmsNetworkManager.this) {
                        mNetwork = null;
                        MmsNetworkManager.this.notifyAll();
                    }
                }
            };
            mConnectivityManager.requestNetwork(builder.build(), mNetworkCallback);
        }
        final long deadline = System.currentTimeMillis() + NETWORK_ACQUIRE_TIMEOUT_MS;
        long wait;
        while (mNetwork == null && (wait = deadline - System.currentTimeMillis()) > 0) {
            wait(wait);
        }
        if (mNetwork == null) {
            ReportManagerAPI.warn(TAG, "acquireNetwork | timed out, subId=" + mSubId);
            releaseNetwork();
            throw new Exception("MMS network not available");
        }
    }

    public synchronized void releaseNetwork() {
        if (mUsers > 0) {
            mUsers--;
        }
        if (mUsers == 0 && mNetworkCallback != null) {
            try {
                mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            } catch (IllegalArgumentException e) {
                // already unregistered
            }
            mNetworkCallback = null;
            mNetwork = null;
        }
    }
}
