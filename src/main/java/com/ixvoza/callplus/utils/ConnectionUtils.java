/*
 * Classifies the device's active network as not connected, Wi-Fi, another transport or a mobile
 * generation, and reports whether the active network is roaming. Both methods query
 * ConnectivityManager afresh on every call. When the active network is mobile,
 * checkConnectionState also asks TelephonyManager for the radio type, then stores its result in a
 * static field while holding the class lock.
 */
package com.ixvoza.callplus.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class ConnectionUtils {
    /**
     * Overwritten with each result of checkConnectionState; because that method is static
     * synchronized, writes happen under the class lock.
     */
    private static NetworkConnectedType mLastConnectionType;

    public enum NetworkConnectedType {
        NOT_CONNECTED, TYPE_WIFI, TYPE_OTHER, TYPE_MOBILE_OTHER, TYPE_2G, TYPE_3G, TYPE_3G_PLUS, TYPE_4G
    }

    public static synchronized NetworkConnectedType checkConnectionState(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        NetworkConnectedType currentConnectionType;
        // A null active network means there is no default network; a network that exists but is
        // not yet connected also ends as NOT_CONNECTED.
        if (active != null && active.isConnected()) {
            switch (active.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    currentConnectionType = NetworkConnectedType.TYPE_WIFI;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    TelephonyManager tm = (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE);

                    // Groups radio types into generations through fall-through case labels, e.g.
                    // NETWORK_TYPE_HSPA gives TYPE_3G_PLUS and NETWORK_TYPE_LTE gives TYPE_4G.
                    switch (tm.getNetworkType()) {

                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            currentConnectionType = NetworkConnectedType.TYPE_3G;
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            currentConnectionType = NetworkConnectedType.TYPE_3G_PLUS;
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            currentConnectionType = NetworkConnectedType.TYPE_4G;
                            break;
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            currentConnectionType = NetworkConnectedType.TYPE_2G;
                            break;
                        // Every radio type not listed above, unknown included, lands here, so it
                        // is reported as TYPE_MOBILE_OTHER rather than as a generation.
                        default:
                            currentConnectionType = NetworkConnectedType.TYPE_MOBILE_OTHER;
                            break;
                    }
                    break;
                // Connected transports other than Wi-Fi and mobile, such as Ethernet, become
                // TYPE_OTHER.
                default:
                    currentConnectionType = NetworkConnectedType.TYPE_OTHER;
                    break;
            }
        } else {
            currentConnectionType = NetworkConnectedType.NOT_CONNECTED;
        }
        if (currentConnectionType != mLastConnectionType) {
            mLastConnectionType = currentConnectionType;
        }
        return currentConnectionType;
    }

    /**
     * Not synchronized and does not read the stored type; with no active network it returns false.
     */
    public static boolean isRoaming(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        return active != null && active.isRoaming();
    }

}
