/*
 * Tracks the server and data channel state for a WebAccess and relays network, device idle and
 * session events to WebConnectionListener objects. System watchers are registered only while at
 * least one listener exists: the first addListener registers them, and the removeListener that
 * empties the set unregisters them. A connectivity receiver reports data connected or disconnected
 * only on a change. A telephony listener on the main thread reports network type changes to
 * WebAccess. On Android 6.0 and later, a device idle receiver tells WebAccess when the device
 * enters or leaves idle mode. The channel open and close calls update the two flags that
 * isConnected reads.
 */
package com.calmetra.wmc.webaccess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.calmetra.wmc.webaccess.listeners.WebConnectionListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ConnectionManager {
    /**
     * A copy-on-write set: a listener added twice is kept once, and listeners can change while a
     * dispatch loop iterates.
     */
    private Set<WebConnectionListener> listeners = new CopyOnWriteArraySet<>();

    private WebAccess webAccess;
    private boolean serverConnected;
    private boolean dataConnected;
    /**
     * Last seen availability, so the receiver notifies only on a transition.
     */
    private boolean networkWasConnected;
    /**
     * Last reported network type; the telephony callback reports only when the label differs.
     */
    private String networkType;

    private PhoneStateListener phoneStateListener;
    private BroadcastReceiver networkReceiver;
    private BroadcastReceiver deviceIdleReceiver;

    public ConnectionManager(WebAccess webAccess) {
        this.webAccess = webAccess;
    }

    private void registerNetworkReceivers(final Context context) {
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Read from ConnectivityManager on each broadcast, so a network that is still
                // connecting counts as connected.
                boolean connected = isNetworkAvailable(context);

                if (connected != networkWasConnected) {
                    if (connected) {
                        webAccess.debug("Web.ConnectionManager", "onDataConnected");

                        for (WebConnectionListener listener : listeners)
                            listener.onDataConnected();
                    } else {
                        webAccess.debug("Web.ConnectionManager", "onDataDisconnected");

                        for (WebConnectionListener listener : listeners)
                            listener.onDataDisconnected();
                    }
                }

                networkWasConnected = connected;
            }
        };

        // Seeded before registering, so the first broadcast notifies only if availability really
        // differs from now.
        networkWasConnected = isNetworkAvailable(context);
        context.registerReceiver(networkReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));

        // Run telephony manager in the main thread
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // PhoneStateListener binds to the Looper of the thread that creates it, so it is both
        // built and registered inside this main-thread task.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                phoneStateListener = new PhoneStateListener() {
                    @Override
                    public void onDataConnectionStateChanged(int state) {
                        super.onDataConnectionStateChanged(state);

                        String newNetworkType = getNetworkType(webAccess.getContext());

                        if (!newNetworkType.equals(networkType)) {
                            networkType = newNetworkType;
                            // notify only if the network type changed
                            webAccess.onDataConnectionChanged(networkType, false);
                        }
                    }
                };

                // Read before listen(), so the first state callback compares against the current
                // type and stays silent if it matches.
                networkType = getNetworkType(context);
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
            }
        });

        // ACTION_DEVICE_IDLE_MODE_CHANGED and isDeviceIdleMode exist only from API 23, so below
        // that deviceIdleReceiver stays null.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            deviceIdleReceiver = new BroadcastReceiver() {

                // Per-receiver flag that starts false, so a broadcast outside idle mode does
                // nothing until idle mode has been entered.
                boolean deviceIdle;

                @Override
                public void onReceive(Context context, Intent intent) {
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        // Entering idle reports the current network type with the second argument
                        // true; the next broadcast after that clears the flag and asks WebAccess
                        // to reconnect.
                        if (powerManager.isDeviceIdleMode() && !deviceIdle) {
                            deviceIdle = true;
                            // enter inactive state
                            webAccess.onDataConnectionChanged(getNetworkType(webAccess.getContext()), true);

                        } else if (deviceIdle) {
                            deviceIdle = false;
                            // exit inactive state
                            webAccess.reconnect(false);

                        }
                    }
                }

            };
            context.registerReceiver(deviceIdleReceiver, new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        }

        webAccess.debug("Web.ConnectionManager", "registerNetworkBroadcastReceiver");
    }

    private void unregisterNetworkReceivers(Context context) {
        context.unregisterReceiver(networkReceiver);

        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Posted to the main thread so it runs after the registration task posted there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        });

        // Null below API 23, where this receiver was never created or registered.
        if(deviceIdleReceiver != null)
            context.unregisterReceiver(deviceIdleReceiver);

        webAccess.debug("Web.ConnectionManager", "unregisterNetworkBroadcastReceiver");
    }

    public void addListener(WebConnectionListener listener) {
        // Checked before adding, so the watchers are registered once, by the first listener.
        if (listeners.isEmpty())
            registerNetworkReceivers(webAccess.getContext());

        listeners.add(listener);
    }

    public void removeListener(WebConnectionListener listener) {
        listeners.remove(listener);

        // Removing the last listener releases all watchers. Call this only for a listener that was
        // added: with the set already empty it would unregister again, and Android throws
        // IllegalArgumentException for a receiver that is not registered.
        if (listeners.isEmpty())
            unregisterNetworkReceivers(webAccess.getContext());
    }

    /**
     * The flag is cleared before listeners run, so isConnected already reflects the closed channel
     * inside their callbacks.
     */
    public void onServerChannelClosed(boolean reconnecting) {
        webAccess.debug("Web.ConnectionManager", "serverChannelClosed");
        serverConnected = false;
        for (WebConnectionListener listener : listeners)
            listener.onServerConnectionClosed();
    }

    public void onServerChannelOpened() {
        webAccess.debug("Web.ConnectionManager", "serverChannelOpened");
        serverConnected = true;
        for (WebConnectionListener listener : listeners)
            listener.onServerConnectionOpened();
    }

    public boolean isServerConnected() {
        return serverConnected;
    }

    public void onDataChannelClosed(boolean reconnecting) {
        webAccess.debug("Web.ConnectionManager", "dataChannelClosed");
        dataConnected = false;
        for (WebConnectionListener listener : listeners)
            listener.onDataConnectionClosed();
    }

    public void onDataChannelOpened() {
        webAccess.debug("Web.ConnectionManager", "dataChannelOpened");
        dataConnected = true;
        for (WebConnectionListener listener : listeners)
            listener.onDataConnectionOpened();
    }

    public void onLogout() {
        webAccess.debug("Web.ConnectionManager", "onLogout");
        for (WebConnectionListener listener : listeners)
            listener.onLogout();
    }

    public void onLogin(String browser, boolean keepMeLoggedIn) {
        webAccess.debug("Web.ConnectionManager", "onLogin browser:" + browser + "; keepMeLoggedIn:" + keepMeLoggedIn);
        for (WebConnectionListener listener : listeners)
            listener.onLogin(browser, keepMeLoggedIn);
    }

    public void onWebRtcSession(boolean established) {
        webAccess.debug("Web.ConnectionManager", "onWebRtcSession success:" + established);
        for (WebConnectionListener listener : listeners)
            listener.onWebRtcSession(established);
    }

    public boolean isDataConnected() {
        return dataConnected;
    }

    public boolean isConnected() {
        // True when either channel is open or WebAccess reports idle; the two flags change only
        // through the channel open and close methods.
        return dataConnected || serverConnected || webAccess.isIdle();
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network means no connection; a network that is connecting counts as
        // available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public String getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Stays UNKNOWN when there is no active network, for network types other than Wi-Fi and
        // mobile, and for mobile subtypes with no case below.
        String netType = "UNKNOWN";
        if (networkInfo == null) {
            netType = "UNKNOWN";
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            netType = "WIFI";
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            switch (networkInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    netType = "CDMA - 1xRTT";
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    netType = "CDMA";
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    netType = "EDGE";
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    netType = "CDMA - eHRPD";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    netType = "CDMA - EvDo rev. 0";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    netType = "CDMA - EvDo rev. A";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    netType = "CDMA - EvDo rev. B";
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    netType = "GPRS";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    netType = "HSDPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    netType = "HSPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    netType = "HSUPA";
                    break;
                // Some subtypes are matched by raw integer rather than by a named constant; each
                // maps only to the label written with it.
                case 18:
                    netType = "IWLAN";
                    break;
                case 16:
                    netType = "GSM";
                    break;
                case 15:
                    netType = "HSPA+";
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    netType = "iDEN";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    netType = "LTE";
                    break;
                case 17:
                    netType = "TD_SCDMA";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    netType = "UMTS";
                    break;
            }
        }

        return netType;
    }
}
