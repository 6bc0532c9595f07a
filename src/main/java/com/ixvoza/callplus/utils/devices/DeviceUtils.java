package com.ixvoza.callplus.utils.devices;

import android.content.Context;

/**
 * What the device lets the user do about phone apps.
 */
public class DeviceUtils {

    private static DeviceUtils sInstance;

    private final PhoneCapabilitiesUtils mPhoneCapabilities;

    private DeviceUtils(Context context) {
        mPhoneCapabilities = PhoneCapabilitiesUtils.getInstance(context);
    }

    public static synchronized DeviceUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DeviceUtils(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Whether the user can pick another phone app from here: only while this app is the default
     * one (otherwise the current default phone app is offered instead).
     */
    public boolean canSelectDefaultPhoneApp(Context context) {
        return mPhoneCapabilities.amItheDefaultDialer(context);
    }
}
