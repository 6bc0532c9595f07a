package com.ixvoza.callplus.phone;

import android.content.Context;

import com.ixvoza.callplus.utils.devices.PhoneCapabilitiesUtils;

/**
 * Phone app helpers of the operator-only screens.
 */
public class Utils {

    /** Whether this app is the default phone app. */
    public static boolean isCatchcallDefaultApp(Context context) {
        return PhoneCapabilitiesUtils.getInstance(context).amItheDefaultDialer(context);
    }
}
