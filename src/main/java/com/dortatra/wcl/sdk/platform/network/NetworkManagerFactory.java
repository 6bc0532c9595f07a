package com.dortatra.wcl.sdk.platform.network;

import android.content.Context;
import android.os.Build;

import com.dortatra.wcl.sdk.platform.AppStateMonitor;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

/**
 * Creates {@link NetworkManager} instances depending on SDK version.
 */
public class NetworkManagerFactory {

    /**
     * Only static factory use is intended.
     */
    private NetworkManagerFactory() {
        // Block default public constructor
    }

    /**
     * Creates a new {@link NetworkManager} instance depending on the current SDK version.
     *
     * @return New {@link NetworkManager} instance.
     */
    public static NetworkManager newNetworkManager(final Context context,
                                                   final AppStateMonitor appStateMonitor,
                                                   final DeviceController deviceController,
                                                   final NetworkManager.Callback callback) {
        // Checks the newest level first, so each device gets the highest matching implementation.
        // Only the API 24 manager takes appStateMonitor, because it tracks foreground state and
        // push handling.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                new NetworkManagerAPI24(context, appStateMonitor, deviceController, callback) : // API level 24 or newer
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        new NetworkManagerAPI23(context, deviceController, callback) : // API level 23 or newer
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                new NetworkManagerAPI21(context, deviceController, callback) : // API level 21 or newer
                                new NetworkManagerAPI19(context, deviceController, callback); // older API levels
    }
}
