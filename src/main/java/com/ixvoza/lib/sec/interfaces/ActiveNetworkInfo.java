package com.ixvoza.lib.sec.interfaces;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.security.InvalidParameterException;
import java.util.HashSet;
import java.util.Set;

/**
 * This class is used to provide information about the active network connection.
 * 
 */
public final class ActiveNetworkInfo {

    private static ActiveNetworkInfo sMockNetworkInfo = null;

    private final boolean mConnected;

    private final String mSubtypeName;

    private final String mTypeName;

    private final int mType;

    /**
     * Holds the subtype names of every network with a known subtype, not only the active one. When
     * built by get it can be empty but is never null.
     */
    private final Set<String> mTypes;

    /**
     * Creates an instance of {@link ActiveNetworkInfo} with the given parameters.
     */
    public ActiveNetworkInfo(int type, String typeName, String subtypeName, boolean connected, Set<String> types) {
        mType = type;
        mTypeName = typeName;
        mSubtypeName = subtypeName;
        mConnected = connected;
        mTypes = types;
    }

    /**
     * Gets an instance of {@link ActiveNetworkInfo} that holds information about the current connection, or null if no
     * connection is available.
     * 
     * @param context The context used to get access to the underlying system service.
     * @return An instance of {@link ActiveNetworkInfo} or <code>null</code> if no network connection is available.
     * @throws InvalidParameterException if the passed context was <code>null</code>.
     */
    public static ActiveNetworkInfo get(Context context) {
        ActiveNetworkInfo activeNetworkInfo;
        // A null context fails here with InvalidParameterException rather than with a
        // NullPointerException further down.
        if (context == null) {
            throw new InvalidParameterException("context must not be NULL");
        } else {
            activeNetworkInfo = getActiveNetworkInfo(context);
        }
        return activeNetworkInfo;
    }

    /**
     * Lint would flag getAllNetworks as a newer API. The call is only reached when the SDK check
     * below passes.
     */
    @SuppressLint("NewApi")
    private static ActiveNetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ActiveNetworkInfo networkInfo = null;
        // The two failures are handled differently: a missing ConnectivityManager throws, while
        // having no active network returns null. Callers must handle both.
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                Set<String> subtypeNames = new HashSet<String>();
                // Below API 21 the deprecated getAllNetworkInfo is used. From 21 on, each Network
                // is looked up through getNetworkInfo.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    NetworkInfo[] infos = cm.getAllNetworkInfo();
                    for (NetworkInfo item : infos) {
                        // Null entries are skipped, and so are networks whose subtype is
                        // NETWORK_TYPE_UNKNOWN.
                        if (item != null && item.getSubtype() != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                            // The set drops duplicates, so two networks that both report "LTE"
                            // give one entry.
                            subtypeNames.add(item.getSubtypeName());
                        }
                    }
                } else {
                    Network[] networks = cm.getAllNetworks();
                    for (Network network : networks) {
                        // getNetworkInfo can return null for a network that has gone away since
                        // getAllNetworks was called.
                        NetworkInfo item = cm.getNetworkInfo(network);
                        if (item != null && item.getSubtype() != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                            subtypeNames.add(item.getSubtypeName());
                        }
                    }
                }
                // Type, names and connection state describe the active network only. The subtype
                // set covers all networks.
                networkInfo = new ActiveNetworkInfo(info.getType(), info.getTypeName(), info.getSubtypeName(),
                        info.isConnected(), subtypeNames);
            }
        } else {
            throw new InvalidParameterException("ConnectivityManager must not be NULL");
        }
        return networkInfo;
    }

    /**
     * Setting a mock {@link ActiveNetworkInfo} is not supported.
     * 
     * @param mockNetworkInfo The mock {@link ActiveNetworkInfo}
     * @throws InvalidParameterException always.
     */
    public static synchronized void setMockActiveNetworkInfo(ActiveNetworkInfo mockNetworkInfo) {
        throw new InvalidParameterException();
    }

    /**
     * Returns the numeric type of the active network connection, as one of the following:
     * <ul>
     * <li>{@link ConnectivityManager#TYPE_ETHERNET}</li>
     * <li>{@link ConnectivityManager#TYPE_MOBILE}</li>
     * <li>{@link ConnectivityManager#TYPE_MOBILE_DUN}</li>
     * <li>{@link ConnectivityManager#TYPE_MOBILE_HIPRI}</li>
     * <li>{@link ConnectivityManager#TYPE_MOBILE_MMS}</li>
     * <li>{@link ConnectivityManager#TYPE_MOBILE_SUPL}</li>
     * <li>{@link ConnectivityManager#TYPE_WIFI}</li>
     * <li>{@link ConnectivityManager#TYPE_WIMAX}</li>
     * </ul>
     * 
     * @return The numeric type of the active network connection.
     */
    public int getType() {
        return mType;
    }

    /**
     * Returns the name of the type of the active network connection. Some examples of type names are "MOBILE", "WIFI",
     * "MOBILE_MMS", "MOBILE_SUPL", "MOBILE_DUN", "MOBILE_HIPRI", "WIMAX", "BLUETOOTH" and "DUMMY".
     * 
     * @return The name of the type of the active network connection.
     */
    public String getTypeName() {
        return mTypeName;
    }

    /**
     * Returns a human-readable name describing the subtype of the active network connection. This is dependent on the
     * value returned by {@link #getType()}.
     * 
     * @return A human-readable name describing the subtype of the active network connection.
     */
    public String getSubtypeName() {
        return mSubtypeName;
    }

    /**
     * Returns whether we are currently connected to the active network connection.
     * 
     * @return <code>true</code> if connected; <code>false</code> otherwise.
     */
    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Lists the subtype names of all networks that have a known subtype.
     * 
     * @return the subtype names of all networks that have a known subtype.
     */
    public Set<String> getSubtypeNames() {
        // Returns the stored set itself, so changes made by the caller change this instance.
        return mTypes;
    }

}
