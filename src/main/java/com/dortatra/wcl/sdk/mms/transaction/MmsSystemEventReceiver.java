package com.dortatra.wcl.sdk.mms.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportManagerAPI;

/**
 * While messages wait for the network, restarts the TransactionService once the mobile MMS
 * connection is up.
 */
public class MmsSystemEventReceiver extends BroadcastReceiver {
    private static final String TAG = "COMLib.Sync.Live.MmsSystemEventReceiver";
    private static MmsSystemEventReceiver sReceiver;

    public static synchronized void registerForConnectionStateChanges() {
        if (sReceiver == null) {
            sReceiver = new MmsSystemEventReceiver();
            COMLibApp.getContext().registerReceiver(sReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static synchronized void unRegisterForConnectionStateChanges() {
        if (sReceiver != null) {
            try {
                COMLibApp.getContext().unregisterReceiver(sReceiver);
            } catch (IllegalArgumentException e) {
                // not registered
            }
            sReceiver = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo mmsNetwork = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS);
        if (mmsNetwork != null && mmsNetwork.isConnected()) {
            ReportManagerAPI.debug(TAG, "onReceive | MMS network up, processing pending messages");
            TransactionService.postWork(context);
        }
    }
}
