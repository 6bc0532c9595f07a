package com.ixvoza.lib.sec.utils;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ixvoza.lib.sec.interfaces.ActiveNetworkInfo;
import com.ixvoza.lib.sec.interfaces.NetworkRoaming;
import com.ixvoza.lib.sec.interfaces.SystemTime;
import com.ixvoza.lib.sec.network.SecProtocolException;

import java.security.InvalidParameterException;

/**
 * Helper class to manage connection cases.
 *
 */
public final class ConnectivityHelper
{
    private ConnectivityHelper()
    {
        // Utility class, not instantiable.
    }

    /**
     * Check if the current status of the network is ok to start processing.
     *
     * @param context the application context
     * @param requiresMobileInternet <code>true</code> if Mobile Internet is required, <code>false</code>
     *            otherwise (any internet is OK)
     * @param roamingAllowed <code>true</code> if processing inside roaming is allowed, <code>false</code>
     *            otherwise
     * @throws SecProtocolException if the current network state does not allow processing
     */
    public static void checkConnection(final Context context, final boolean requiresMobileInternet,
            final boolean roamingAllowed) throws SecProtocolException
    {
        // A missing context is a caller error, so it raises a runtime exception rather than a
        // SecProtocolException with a wait action.
        if (context == null)
        {
            throw new InvalidParameterException("context must not be NULL");
        }

        final ActiveNetworkInfo activeNetwork = ActiveNetworkInfo.get(context);
        // A null active network and a network that is not connected are both treated as having no
        // connection. The action tells the caller whether to wait for mobile or for any internet.
        if (activeNetwork == null || !activeNetwork.isConnected())
        {
            // no connection available
            if (requiresMobileInternet)
            {
                throw new SecProtocolException(SecProtocolException.Action.WAIT_FOR_MOBILE_INTERNET, null,
                        "No connection, so wait for mobile internet at ["
                                + SystemTime.currentTimeMillis() + "]");
            }
            throw new SecProtocolException(SecProtocolException.Action.WAIT_FOR_INTERNET, null,
                    "No connection, so wait for internet at [" + SystemTime.currentTimeMillis() + "]");
        }

        // Only a mobile connection is checked for roaming. Any other type passes unless mobile
        // internet is required.
        switch (activeNetwork.getType())
        {
            case ConnectivityManager.TYPE_MOBILE:
                // Roaming is looked up only when it is not allowed. The action is
                // WAIT_FOR_INTERNET, so a later non-mobile connection can let processing go ahead.
                if (!roamingAllowed && NetworkRoaming.isRoaming(context))
                {
                    throw new SecProtocolException(SecProtocolException.Action.WAIT_FOR_INTERNET,
                            null, "Uploading of data is currently disabled when roaming at ["
                                    + SystemTime.currentTimeMillis() + "]");
                }
                break;
            default:
                if (requiresMobileInternet)
                {
                    throw new SecProtocolException(SecProtocolException.Action.WAIT_FOR_MOBILE_INTERNET, null,
                            "Active connection type [" + activeNetwork.getType() + "]["
                                    + activeNetwork.getTypeName()
                                    + "] doesn't support enrichment, so wait for mobile internet at ["
                                    + SystemTime.currentTimeMillis() + "]");
                }
                break;
        }
    }

}
