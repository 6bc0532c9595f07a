/*
 * Reacts to connectivity broadcasts and cellular network type changes, decides whether the
 * device's IP network really changed, and reports this to PlatformService. onReceive compares the
 * active network type with PlatformService's current IP network type and passes either a forced
 * type or the -1 sentinel to onChangedConnectivity. That method compares the local IPv4 address,
 * network type and Wi-Fi BSSID with cached values, ignores soft handovers, updates
 * PlatformService's forced type, and calls onIPNetworkStateChangedCallback only when the IP
 * network type or the address changed. cellularNetworkTypeChanged shares the same cached state and
 * can report a cellular drop or rerun the connectivity check.
 */
package com.dortatra.wcl.sdk.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * This class listen network change state Android broadcasts and
 * notify to Callback with such changes
 */

class NetworkBroadcastReceiver extends BroadcastReceiver
{

    private static final String TAG = "NetworkBroadcastReceiver.App";
    private IntentFilter intents;
    private PlatformService mPlatformService;
    /**
     * Last seen IPv4 address and Wi-Fi BSSID; both start empty and are cleared on disconnect, so
     * the next connection that finds an address counts as an address change.
     */
    private String localIpAddr = "", wifiBSSID = "";
    /**
     * Connected flag from the last onChangedConnectivity run or cellular drop; it gates failover
     * broadcasts and is compared with the derived cellular state.
     */
    private boolean mIsConnected = false;
    /**
     * IP network type last sent to onIPNetworkStateChangedCallback, seeded from PlatformService at
     * construction.
     */
    private int mLastIPNetworkType;
    /**
     * Network type in ConnectivityManager terms cached by onChangedConnectivity; -1 before the
     * first update.
     */
    private int mNetworkType = USE_CONNECTIVITY_MANAGER_TYPE;
    private int mCellularNetworkType = USE_CONNECTIVITY_MANAGER_TYPE;
    /**
     * Sentinel meaning no type is forced, so the type is read through PlatformService instead.
     */
    private static final int USE_CONNECTIVITY_MANAGER_TYPE = -1;


    public NetworkBroadcastReceiver(PlatformService platformService)
    {
        super();
        mPlatformService = platformService;
        mLastIPNetworkType = PlatformService.getIPNetworkType();

        // Only CONNECTIVITY_ACTION is in the filter, and the receiver does not register itself;
        // the filter is handed out through getIntents.
        intents = new IntentFilter();
        intents.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
            // Failover broadcasts are skipped while the last known state is connected, so a switch
            // between networks that keeps connectivity is not processed.
            if(intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER,false) && (mIsConnected == true)) return;
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();

            // A mismatch means the active network maps to a different IP network type than
            // PlatformService currently holds; a null active network counts as no mismatch.
            final boolean networkTypeMismatch = info != null && PlatformService.valueOfIPNetwork(info.getType()) != PlatformService.getIPNetworkType();
            if (networkTypeMismatch)
            {
                int networkType = info.getType();
                ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "Network type mismatch: " + PlatformService.valueOfIPNetwork(networkType) + " != " + PlatformService.getIPNetworkType());
                // The observed type is forced only while PlatformService still reports connected;
                // otherwise the sentinel makes onChangedConnectivity look the type up itself.
                networkType = PlatformService.isConnected()==true ? networkType : USE_CONNECTIVITY_MANAGER_TYPE;
                onChangedConnectivity(networkType, context);
            }
            else
            {
                ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "new network type");
                onChangedConnectivity(USE_CONNECTIVITY_MANAGER_TYPE, context);
            }
        }
    }

    /**
     * Returns an empty string instead of null when the Wi-Fi service, the connection info or the
     * BSSID is missing, so callers can compare with equals directly.
     */
    private String getLocalWifiBSSID(WifiManager wm)
    {
        if(wm == null) {
            return "";
        }
        WifiInfo wi = wm.getConnectionInfo();
        if(wi == null) {
            return "";
        }
        String bssid = wi.getBSSID();
        if (bssid == null) {
            return "";
        }
        return bssid;
    }

    private void onChangedConnectivity(int networkType, Context context)
    {
        boolean isConnected = PlatformService.isConnected();
        mIsConnected = isConnected;
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onChangedConnectivity isConnected = " + isConnected);
        // An explicit type from onReceive takes priority; the sentinel falls back to
        // PlatformService.getActiveNetworkType().
        int actualNetworkType = (networkType != USE_CONNECTIVITY_MANAGER_TYPE) ? networkType : PlatformService.getActiveNetworkType();
        String newIpAddr = "";

        // Connected but with no valid type: the method returns without touching cached state, the
        // forced type or any callback.
        if (isConnected && actualNetworkType < 0)
        {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "onChangedConnectivity - can't get active network type (network type = " + actualNetworkType + ")");
            return;
        }

        boolean ipAddressChange = !localIpAddr.equals(newIpAddr = getLocalIpAddress());
        String newWifiBSSID = "";
        if (isConnected)
        {
            newWifiBSSID = getLocalWifiBSSID((WifiManager)context.getSystemService(Context.WIFI_SERVICE));
            ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "onChangedConnectivity - localIpAddr=" + localIpAddr + ", newIpAddr=" + newIpAddr);
            // Same address and same type is treated as a soft handover, except on Wi-Fi with a
            // different BSSID. For example, roaming to another access point that keeps the same IP
            // still falls through as a change.
            if (!ipAddressChange && mNetworkType == actualNetworkType)
            {
                if (mNetworkType != ConnectivityManager.TYPE_WIFI ||
                    (mNetworkType == ConnectivityManager.TYPE_WIFI && wifiBSSID.equals(newWifiBSSID)))
                {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onChangedConnectivity - softhandover");
                    return;
                }
            }
            wifiBSSID = newWifiBSSID;
            localIpAddr = newIpAddr;
            mNetworkType = actualNetworkType;
        }
        else
        {
            // On disconnect the cached address and BSSID are cleared, so the next connection is
            // compared against empty values.
            wifiBSSID = "";
            localIpAddr = "";
            mNetworkType = actualNetworkType;
        }

        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onChangedConnectivity state changed (networkType = " + networkType + "; actualNetworkType = " + actualNetworkType + ")");
        // The sentinel releases any forced type; an explicit type is forced in PlatformService's
        // IP network terms.
        if (networkType == USE_CONNECTIVITY_MANAGER_TYPE)
            PlatformService.forceNetworkType(false, USE_CONNECTIVITY_MANAGER_TYPE);
        else
            PlatformService.forceNetworkType(true, PlatformService.valueOfIPNetwork(actualNetworkType));
        int newIPNetworkType = PlatformService.valueOfIPNetwork(actualNetworkType);
        // Only a change in IP network type or address reaches the callback; a change in the
        // connected flag alone, with the same type and address, is not reported.
        if (mLastIPNetworkType != newIPNetworkType || ipAddressChange)
        {
            mLastIPNetworkType = newIPNetworkType;
            mPlatformService.onIPNetworkStateChangedCallback(newIPNetworkType, isConnected);
        }
    }

    /**
     * Handle change cellular network state.
     */
    public void cellularNetworkTypeChanged(int cellularNetworkType)
    {
        ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "on cellular network type changed change: networkType=" + PlatformService.valueOfIPNetwork(mNetworkType) + "; old=" + mCellularNetworkType + "; new=" + cellularNetworkType);
        if (mCellularNetworkType != cellularNetworkType)
        {
            mCellularNetworkType = cellularNetworkType;
            // Acts only when the last reported IP network type is 1. The cellular state is derived
            // from the type, with -1 or NETWORK_TYPE_UNKNOWN counted as not connected.
            if (mLastIPNetworkType == 1)
            {
                boolean isCellularConnected = true;
                final int mobileDataType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
                if (cellularNetworkType == USE_CONNECTIVITY_MANAGER_TYPE ||
                    cellularNetworkType == mobileDataType)
                    isCellularConnected = false;
                // Gaining cellular reruns the full connectivity check with the sentinel. Losing it
                // clears the cached address and BSSID and reports a disconnect for the current IP
                // type directly.
                if (isCellularConnected != mIsConnected)
                {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "cellular connectivity change detected" + " | cellularType=" + cellularNetworkType + ", connected=" + mIsConnected);
                    if (isCellularConnected)
                    {
                        onChangedConnectivity(USE_CONNECTIVITY_MANAGER_TYPE, COMLib.getContext());
                    }
                    else
                    {
                        wifiBSSID = "";
                        localIpAddr = "";
                        mIsConnected = false;
                        mPlatformService.onIPNetworkStateChangedCallback(mLastIPNetworkType, false);
                    }
                }
            }
            // The cellular callback fires on every change of cellular type, whether or not the IP
            // state changed.
            mPlatformService.onCellularNetworkStateChangedCallback(mCellularNetworkType);
        }
    }

    public IntentFilter getIntents()
    {
        return intents;
    }

    /**
     * Returns the first non-loopback IPv4 address on any interface that is up, in enumeration
     * order. IPv6 addresses are skipped, and finding no address or hitting any exception yields an
     * empty string.
     */
    public String getLocalIpAddress()
    {
        try
        {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
            {
                NetworkInterface intf = en.nextElement();
                if (!intf.isUp())
                    continue;
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress())
                    {
                        if (inetAddress instanceof Inet4Address)
                            return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
        }
        return "";
    }

}
