/*
 * Tracks the device's IP network type (0 none, 1 cellular, 2 wifi-like) and its cellular radio
 * type, and reports changes to a Callback. Subclasses supply the active NetworkInfo and the means
 * to start or stop cellular access. A connectivity broadcast posts onIPNetworkChanged to mHandler.
 * That method classifies the active network, drops repeats of the last type and extra info, and
 * passes the result to sendSystemIPNetworkChanged, which holds a disconnect back for
 * FILTER_DELAY_MS so that a quick reconnect to the same type sends nothing. Cellular access
 * requests are numbered and queued as handler messages, answered when cellular comes up, and
 * access stops after the last release.
 */
package com.dortatra.wcl.sdk.platform.network;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.CallSuper;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.util.SparseArray;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sdk.platform.device.ITelephonyManager;
import com.dortatra.wcl.util.ObjectPrinter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Subclasses implement getActiveNetworkInfo, startRequestCellularNetworkAccess and
 * stopRequestCellularNetworkAccess; the constructor is package-private, so instances are built
 * inside this package.
 */
@SuppressLint("MissingPermission")
public abstract class NetworkManager {

    @SuppressWarnings("WeakerAccess")
    public interface Callback {
        void onCellularNetworkStateChanged(int cellularNetworkType);
        /**
         * forceEvent is false for a disconnect (0) and true for any connected type, whichever path
         * produced the event.
         */
        void onSystemIPNetworkChanged(int ipNetworkType, boolean forceEvent);
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface CellularNetworkType {
        int None = 0;
        int EDGE = 1;
        int GPRS = 2;
        int UMTS = 3;
        int HSPA = 4;
        int LTE = 5;
    }

    public interface NetworkAccessCallback {
        /**
         * Called at most once per request: true when cellular access is granted, false when
         * starting access fails; a request released first may never be called.
         */
        void onNetworkAccess(boolean granted);
    }

    /**
     * A new connection arriving within this window cancels the held disconnect.
     */
    private static final int FILTER_DELAY_MS = 1000;
    /**
     * Delivers a held disconnect after FILTER_DELAY_MS; removed whenever that disconnect is
     * cancelled.
     */
    private static final int MSG_SEND_DISCONNECTED_EVENT = 0;
    /**
     * arg1 carries the request id and obj its NetworkAccessCallback.
     */
    private static final int MSG_NETWORK_ACCESS_START = 100;
    /**
     * arg1 carries the request id to release.
     */
    private static final int MSG_NETWORK_ACCESS_STOP = 101;
    /**
     * Indexed by IP network type; toStr falls back for values outside 0..2.
     */
    private static final String[] NETWORK_NAME = new String[]{"NONE", "CELLULAR", "WIFI"};

    private final String mTag;
    private final Callback mCallback;
    private final Handler mHandler;
    /**
     * Posts to mHandler so the cellular type is read and reported on the handler thread rather
     * than inside the listener callback.
     */
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onServiceStateChanged(final ServiceState serviceState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    int cellularNetworkType = NetworkManager.this.getCellularNetworkType();

                    ReportManagerAPI.debug(mTag, "sendCellularNetworkStateChanged | cellularNetworkType=" + cellularNetworkType);
                    mCallback.onCellularNetworkStateChanged(cellularNetworkType);
                }
            });
        }

    };

    private final WifiManager mWifiManager;
    /**
     * Every CONNECTIVITY_ACTION broadcast triggers a recheck; onIPNetworkChanged drops it if
     * nothing changed.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ReportManagerAPI.debug(mTag, "onConnectivityAction | " + ObjectPrinter.toString(intent));
            NetworkManager.this.triggerIPNetworkChanged();
        }
    };

    /**
     * Set from the DeviceController in the constructor and replaced by setupTelephony; when null,
     * getCellularNetworkType returns None and isAirplaneModeOn returns false.
     */
    private ITelephonyManager mTelephonyManager;

    private final AtomicInteger mNetworkAccessRequestIdGen = new AtomicInteger(1);
    /**
     * Read and changed only on mHandler's looper: by the START/STOP messages and by posted IP
     * network changes. An id stays until it is released; once answered, its callback is null.
     */
    private final SparseArray<NetworkAccessCallback> mNetworkAccessRequests = new SparseArray<>();

    // IP network types: 0 = none, 1 = cellular, 2 = wifi (see NETWORK_NAME)
    private int mIPNetworkType = 0;
    /**
     * True while a disconnect waits for MSG_SEND_DISCONNECTED_EVENT; read and written under this
     * object's lock together with mIPNetworkType.
     */
    private boolean mFilterIsDisconnecting;

    /**
     * Last classified type and extra info, used by onIPNetworkChanged to drop repeated broadcasts;
     * unlike mIPNetworkType they change at once, without the disconnect delay.
     */
    private int mLastIPNetworkType = 0;
    private String mLastIPNetworkExtraInfo = "";

    /**
     * The handler runs on COMLibApp's looper, so message handling, posted IP checks and the
     * callbacks share one thread.
     */
    NetworkManager(Context context, DeviceController deviceController, Callback callback, String tag) {
        mTag = tag;
        mCallback = callback;
        mTelephonyManager = deviceController.getTelephonyManager();
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mHandler = new Handler(COMLibApp.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // The flag is checked again under the lock; if a reconnect cleared it, the
                    // disconnect is dropped and nothing is sent.
                    case MSG_SEND_DISCONNECTED_EVENT:
                        boolean sendEvent = false;
                        ReportManagerAPI.trace(mTag, "handleMessage | delayed disconnected event");
                        synchronized (NetworkManager.this) {
                            if (mFilterIsDisconnecting) {
                                mFilterIsDisconnecting = false;
                                mIPNetworkType = 0;
                                sendEvent = true;
                            } else {
                                ReportManagerAPI.trace(mTag, "handleMessage | already discarded");
                            }
                        }
                        if (sendEvent) {
                            ReportManagerAPI.debug(mTag, "handleMessage | send delayed disconnected event");
                            // Sent outside the lock after mIPNetworkType is already 0, so a
                            // getIPNetworkType call from the callback sees the disconnect.
                            mCallback.onSystemIPNetworkChanged(0, false);
                        }
                        break;
                    case MSG_NETWORK_ACCESS_START:
                        onMsgNetworkAccessStart(msg.arg1, (NetworkAccessCallback) msg.obj);
                        break;
                    case MSG_NETWORK_ACCESS_STOP:
                        onMsgNetworkAccessStop(msg.arg1);
                        break;
                }
                // Every message is marked handled here, including unknown codes.
                return true;
            }
        });
    }

    /**
     * Listens for service state on the default subscription and, on multi-SIM devices, once per
     * hard SIM index 0..n-1, so a change on any SIM reports the cellular type.
     */
    public final void setupTelephony(ITelephonyManager telephonyManager) {
        mTelephonyManager = telephonyManager;

        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
        if(telephonyManager.isMultiSIMDevice()) {
            for(int i = 0; i < telephonyManager.getNumberOfHardSIMs(); i++) {
                telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE, i);
            }
        }
    }

    /**
     * Overrides must call super so the connectivity receiver is still registered.
     */
    @CallSuper
    public void registerReceiver() {
        COMLibApp.register(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Always false here; subclasses may override.
     */
    public boolean isDataSaveMode() {
        return false;
    }

    /**
     * Overrides must call super so the connectivity receiver is removed.
     */
    @CallSuper
    public void unregisterReceiver() {
        COMLibApp.unregister(mReceiver);
    }

    /**
     * A null result is read as not connected by every caller here.
     */
    abstract NetworkInfo getActiveNetworkInfo();

    /**
     * Reads the field under the lock but queries the telephony manager outside it. Returns the
     * largest of the default type and every hard SIM's type; e.g. default 3 with SIM types 1 and 5
     * gives 5.
     */
    @CellularNetworkType
    public final int getCellularNetworkType() {
        int cellularNetworkType = CellularNetworkType.None;
        ITelephonyManager telephonyManager;
        synchronized  (this) {
            if (mTelephonyManager == null) {
                return cellularNetworkType;
            }
            telephonyManager = mTelephonyManager;
        }
        cellularNetworkType = telephonyManager.getNetworkType();

        if(telephonyManager.isMultiSIMDevice()) {
            for(int i = 0; i < telephonyManager.getNumberOfHardSIMs(); i++) {
                int tmpCellularNetworkType = telephonyManager.getNetworkType(i);

                if(tmpCellularNetworkType > cellularNetworkType) {
                    cellularNetworkType = tmpCellularNetworkType;
                }
            }
        }
        return cellularNetworkType;
    }

    /**
     * Null means the lookup was not possible; an empty list comes back if the link has no
     * properties. When IPv6 is unsupported and an IPv4 server exists, only IPv4 servers are
     * returned; e.g. one IPv4 and one IPv6 server give just the IPv4 one. With only IPv6 servers
     * the full list is returned even then.
     */
    @Nullable
    public List<String> getDNSServersList(boolean supportsIPv6) {
        List<String> dnsList = new ArrayList<>();
        List<String> dnsListIPv4 = new ArrayList<>();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // the active network lookup is only available from API 23 (Marshmallow) on
            return null;
        }

        final ConnectivityManager connectivityManager = (ConnectivityManager) COMLibApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network defaultNetwork = (connectivityManager == null) ? null : connectivityManager.getActiveNetwork();
        if (defaultNetwork == null) {
            // fast exit (we don't have any network!)
            return null;
        }
        final LinkProperties linkProperties = connectivityManager.getLinkProperties(defaultNetwork);
        if(linkProperties != null) {
            for (InetAddress address : linkProperties.getDnsServers()) {
                if(address instanceof Inet4Address) {
                    dnsListIPv4.add(address.getHostAddress());
                }

                dnsList.add(address.getHostAddress());
            }
        }

        if(!supportsIPv6 && !dnsListIPv4.isEmpty()) {
            return dnsListIPv4;
        }

        return dnsList;
    }

    /**
     * Returns the last reported type, which trails a real disconnect by FILTER_DELAY_MS.
     */
    public final synchronized int getIPNetworkType() {
        return getIPNetworkType(true);
    }

    /**
     * With useLastEvent false, classifies the active network now with the same mapping as
     * onIPNetworkChanged, except that a VPN keeps the last reported type instead of being skipped.
     * A BLOCKED network counts as connected. The subclass call runs while this object's lock is
     * held.
     */
    public final synchronized int getIPNetworkType(boolean useLastEvent) {
        int ipNetworkType;

        if (useLastEvent) {
            ipNetworkType = mIPNetworkType;
        } else {
            NetworkInfo networkInfo = getActiveNetworkInfo();
            ReportManagerAPI.trace(mTag,"getIPNetworkType | networkInfo=" + networkInfo);
            if ((networkInfo != null) && isNetworkConnected(networkInfo)) {
                switch (networkInfo.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_MOBILE_SUPL:
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                        ipNetworkType = 1;
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_BLUETOOTH:
                    case ConnectivityManager.TYPE_ETHERNET:
                        ipNetworkType = 2;
                        break;
                    case ConnectivityManager.TYPE_VPN:
                        ReportManagerAPI.trace(mTag, "onIPNetworkChanged | ignoring VPN connection | ipNetworkType=" + mIPNetworkType);
                        ipNetworkType = mIPNetworkType;
                        break;
                    default:
                        // A connected network of any type not listed above is reported as none.
                        ipNetworkType = 0;
                }
            } else {
                ReportManagerAPI.trace(mTag, "onIPNetworkChanged | not connected");
                ipNetworkType = 0;
            }
        }
        return ipNetworkType;
    }

    @NonNull
    public final String getWiFiBSSID() {
        // Empty string when there is no connection info or no BSSID.
        WifiInfo connectionInfo = mWifiManager.getConnectionInfo();

        return (connectionInfo == null || connectionInfo.getBSSID() == null) ? "" : connectionInfo.getBSSID();
    }

    @NonNull
    public final String getWiFiSSID() {
        WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
        String SSID = (connectionInfo == null || connectionInfo.getSSID() == null) ? "" : connectionInfo.getSSID();
        // Strips one pair of surrounding double quotes, e.g. "Home" in quotes becomes Home; an
        // unquoted name is returned unchanged.
        if (SSID.startsWith("\"") && SSID.endsWith("\"")) {
            SSID = SSID.substring(1, SSID.length() - 1);
        }
        return SSID;
    }

    @SuppressLint({"HardwareIds"})
    @NonNull
    public final String getWiFiMacAddress() {
        // Empty string when there is no connection info or no MAC address.
        WifiInfo connectionInfo = mWifiManager.getConnectionInfo();

        return (connectionInfo == null || connectionInfo.getMacAddress() == null) ? "" : connectionInfo.getMacAddress();
    }

    /**
     * Copies the field under the lock and calls it outside; false when no telephony manager is
     * set.
     */
    public final boolean isAirplaneModeOn() {
        ITelephonyManager mLocalTelephonyManager;
        synchronized (this) {
            mLocalTelephonyManager = mTelephonyManager;
        }
        return (mLocalTelephonyManager != null) && mLocalTelephonyManager.isAirplaneModeOn();
    }

    public boolean isIPNetworkConnected() {
        return isIPNetworkConnected(true);
    }

    /**
     * With true, reports the last delivered state. With false, asks the subclass now and uses
     * isConnected alone, so a BLOCKED network counts as disconnected here, unlike in
     * getIPNetworkType(false).
     */
    public boolean isIPNetworkConnected(boolean mUseLastEvent) {
        boolean isConnected;
        synchronized (this) {
            if (mUseLastEvent) {
                isConnected = (mIPNetworkType != 0);
                return isConnected;
            }
        }
        NetworkInfo networkInfo = getActiveNetworkInfo();
        isConnected = (networkInfo != null) && networkInfo.isConnected();
        ReportManagerAPI.trace(mTag, "isIPNetworkConnected | isConnected=" + isConnected + " | networkInfo=" + networkInfo);
        return isConnected;
    }

    /**
     * Returns false if access could not be started; only called on the handler thread, for the
     * first request while none is held.
     */
    abstract boolean startRequestCellularNetworkAccess();

    /**
     * Only called on the handler thread, when the last held request id is released.
     */
    abstract void stopRequestCellularNetworkAccess();

    @IntRange(from = 1)
    public final int requestCellularNetworkAccess(NetworkAccessCallback callback) {
        int requestId = mNetworkAccessRequestIdGen.getAndIncrement();
        ReportManagerAPI.info(mTag, "request cellular network access | requestId=" + requestId);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_NETWORK_ACCESS_START, requestId, 0, callback));
        return requestId;
    }

    /**
     * START and STOP share one handler queue, so a release sent after its request is processed
     * after it.
     */
    public final void releaseCellularNetworkAccess(int requestId) {
        ReportManagerAPI.info(mTag, "release cellular network access | requestId=" + requestId);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_NETWORK_ACCESS_STOP, requestId, 0));
    }



    @SuppressWarnings("WeakerAccess")
    final void triggerIPNetworkChanged() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onIPNetworkChanged();
            }
        });
    }

    @SuppressWarnings("WeakerAccess")
    final void triggerIPNetworkChanged(long millis) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onIPNetworkChanged();
            }
        }, millis);
    }

    /**
     * A BLOCKED network still counts as connected for classification; package-private so
     * subclasses can override it.
     */
    boolean isNetworkConnected(NetworkInfo networkInfo) {
        return networkInfo.isConnected() || networkInfo.getDetailedState() == NetworkInfo.DetailedState.BLOCKED;
    }

    /**
     * e.g. 2 gives WIFI and 7 gives UNKNOWN:7.
     */
    private static String toStr(int i) {
        return i >= 0 && i <= 2 ? NETWORK_NAME[i] : "UNKNOWN:" + i;
    }

    /**
     * Runs on the handler thread. A VPN as active network is ignored, leaving all state as it was.
     * An event goes out only when the type or extra info differs from the last pair. If the type
     * is the same and non-zero but the extra info changed, a forced 0 event is sent first and then
     * the type, so listeners see a drop and a reconnect.
     */
    private void onIPNetworkChanged() {
        int ipNetworkType;
        String ipNetworkExtraInfo;

        NetworkInfo networkInfo = getActiveNetworkInfo();
        ReportManagerAPI.trace(mTag,"onIPNetworkChanged | networkInfo=" + networkInfo);
        if ((networkInfo != null) && isNetworkConnected(networkInfo)) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    ipNetworkType = 1;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_BLUETOOTH:
                case ConnectivityManager.TYPE_ETHERNET:
                    ipNetworkType = 2;
                    break;
                case ConnectivityManager.TYPE_VPN:
                    ReportManagerAPI.trace(mTag, "onIPNetworkChanged | ignoring VPN connection");
                    return;
                default:
                    ipNetworkType = 0;
            }
            // Null extra info becomes empty so that the equals check below cannot throw.
            ipNetworkExtraInfo = (networkInfo.getExtraInfo() == null) ? "" :  networkInfo.getExtraInfo();
        } else {
            ReportManagerAPI.trace(mTag, "onIPNetworkChanged | not connected");
            ipNetworkType = 0;
            ipNetworkExtraInfo = "";
        }

        boolean doSimulateNetworkLossEvent;
        synchronized (this) {
            if((mLastIPNetworkType != ipNetworkType) || !mLastIPNetworkExtraInfo.equals(ipNetworkExtraInfo)) {
                // True only for a non-zero type equal to the last one, so the extra info alone
                // changed.
                doSimulateNetworkLossEvent = (ipNetworkType != 0) && (mLastIPNetworkType == ipNetworkType);
                mLastIPNetworkType = ipNetworkType;
                mLastIPNetworkExtraInfo = ipNetworkExtraInfo;
            } else {
                return;
            }

        }
        if (doSimulateNetworkLossEvent) {
            ReportManagerAPI.trace(mTag, "onIPNetworkChanged | simulate network loss");
            sendSystemIPNetworkChanged(0, true);
        }
        sendSystemIPNetworkChanged(ipNetworkType, false);
    }

    /**
     * A forced event cancels any held disconnect and is reported. A connection cancels a held
     * disconnect and is dropped if it equals the current type; e.g. wifi, then 0 held, then wifi
     * again sends nothing. A first disconnect is held for FILTER_DELAY_MS unless already at 0. A
     * further disconnect while one is held is sent at once.
     */
    private void sendSystemIPNetworkChanged(int ipNetworkType, boolean ignoreDelay) {
        synchronized (this) {
            if (ignoreDelay) {
                if (mFilterIsDisconnecting) {
                    mHandler.removeMessages(MSG_SEND_DISCONNECTED_EVENT);
                    mFilterIsDisconnecting = false;
                    ReportManagerAPI.trace(mTag, "sendSystemIPNetworkChanged | cancelled delayed disconnected event");
                }
            } else if (ipNetworkType != 0) {
                if (mFilterIsDisconnecting) {
                    mHandler.removeMessages(MSG_SEND_DISCONNECTED_EVENT);
                    mFilterIsDisconnecting = false;
                    ReportManagerAPI.trace(mTag, "sendSystemIPNetworkChanged | cancelled delayed disconnected event");
                    if (mIPNetworkType == ipNetworkType) {
                        ReportManagerAPI.trace(mTag, "sendSystemIPNetworkChanged | skip event, it cancels last one");
                        return;
                    }
                }
            } else if (!mFilterIsDisconnecting) {
                if (mIPNetworkType == 0) {
                    ReportManagerAPI.trace(mTag, "sendSystemIPNetworkChanged | already disconnected");
                    return;
                }
                mFilterIsDisconnecting = true;
                mHandler.sendEmptyMessageDelayed(MSG_SEND_DISCONNECTED_EVENT, FILTER_DELAY_MS);
                ReportManagerAPI.trace(mTag, "sendSystemIPNetworkChanged | delaying disconnected event");
                return;
            } else {
                mHandler.removeMessages(MSG_SEND_DISCONNECTED_EVENT);
                mFilterIsDisconnecting = false;
                ReportManagerAPI.trace(mTag, "sendSystemIPNetworkChanged | cancelled delayed disconnected event: disconnect now");
            }
            // Reached only when the event is reported; the type is stored under the lock before
            // the callback runs.
            mIPNetworkType = ipNetworkType;
        }
        // Cellular coming up grants every pending access request; the ids stay until released. This
        // runs on mHandler's thread, the same as the START and STOP messages.
        if (ipNetworkType == 1 && mNetworkAccessRequests.size() > 0) {
            onMsgNetworkAccessCompleted();
        }
        ReportManagerAPI.debug(mTag, "sendIPNetworkStateChanged | send event | ipNetworkType=" + toStr(ipNetworkType) + "; forceEvent=" + ignoreDelay);
        mCallback.onSystemIPNetworkChanged(ipNetworkType, ipNetworkType != 0);
    }

    /**
     * Grants each unanswered request and marks it answered by nulling its value; setValueAt keeps
     * the keys, so indexes stay valid through the loop.
     */
    private void onMsgNetworkAccessCompleted() {
        for(int i=0; i<mNetworkAccessRequests.size(); i++) {
            int requestId = mNetworkAccessRequests.keyAt(i);
            NetworkAccessCallback callback =  mNetworkAccessRequests.valueAt(i);
            if (callback == null) {
                continue;
            }

            ReportManagerAPI.trace(mTag, "onMsgNetworkAccessCompleted | access requested | requestId=" + requestId);
            callback.onNetworkAccess(true);
            mNetworkAccessRequests.setValueAt(i, null);
        }
    }

    /**
     * Only the first pending request starts access; later ones join it and are answered when
     * cellular comes up, or at once if it already came up for the ids still held. On failure the
     * callback gets false and is not stored, so the next request tries again.
     */
    private void onMsgNetworkAccessStart(int requestId, NetworkAccessCallback networkAccessCallback) {
        if(mNetworkAccessRequests.size() > 0) {
            // e.g. ids 1 and 2 held with 1 already granted (null): id 3 is stored as null and gets
            // true now; if neither was granted, id 3's callback is stored and waits.
            boolean granted = mNetworkAccessRequests.indexOfValue(null) >= 0;
            mNetworkAccessRequests.put(requestId, granted ? null : networkAccessCallback);
            ReportManagerAPI.trace(mTag, "onMsgNetworkAccessStart | already requested | requestId=" + requestId + "; count=" + mNetworkAccessRequests.size());
            if (granted) {
                networkAccessCallback.onNetworkAccess(true);
            }
            return;
        }
        boolean result = this.startRequestCellularNetworkAccess();
        if(!result) {
            ReportManagerAPI.error(mTag, "onMsgNetworkAccessStart | failed to request access | requestId=" + requestId);
            networkAccessCallback.onNetworkAccess(false);
            return;
        }
        mNetworkAccessRequests.put(requestId, networkAccessCallback);
        ReportManagerAPI.trace(mTag, "onMsgNetworkAccessStart | access requested | requestId=" + requestId);
    }

    /**
     * Access is stopped only when the last known id is released, whether or not it was answered.
     * An unknown id just logs an error.
     */
    private void onMsgNetworkAccessStop(int requestId) {
        if(mNetworkAccessRequests.indexOfKey(requestId) >= 0) {
            mNetworkAccessRequests.remove(requestId);
            // e.g. ids 1 and 3 held: releasing 1 leaves 3, so access stays; releasing 3 then stops
            // it.
            if(mNetworkAccessRequests.size() > 0) {
                ReportManagerAPI.trace(mTag, "onMsgNetworkAccessStop | pending requests | requestId=" + requestId + "; count=" + mNetworkAccessRequests.size());
                return;
            }
            this.stopRequestCellularNetworkAccess();
            ReportManagerAPI.trace(mTag, "onMsgNetworkAccessStop | access stopped | requestId=" + requestId);
            return;
        }
        ReportManagerAPI.error(mTag, "onMsgNetworkAccessStop | failed to request access | requestId=" + requestId);
    }
}
