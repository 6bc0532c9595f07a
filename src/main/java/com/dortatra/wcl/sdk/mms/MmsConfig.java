package com.dortatra.wcl.sdk.mms;

import android.os.Bundle;
import android.telephony.SmsManager;

import com.dortatra.wcl.COMLibApp;

/**
 * The MMS configuration of the application's global settings: where the MMS settings come from
 * and the MMS limits.
 */
public final class MmsConfig {

    private MmsConfig() {
    }

    /**
     * @return 1 when the application configures the MMSC itself, anything else for the
     * platform's APN settings
     */
    public static int getMmsConfigType() {
        return COMLibApp.getGlobalSettings().getMmsConfigType();
    }

    public static int getMaxMessageSize() {
        return COMLibApp.getGlobalSettings().getMmsMaxSize();
    }

    /**
     * @return the MMS settings handed to the platform when it sends a message
     */
    public static Bundle getMMSConfigOverrides() {
        Bundle overrides = new Bundle();
        overrides.putInt(SmsManager.MMS_CONFIG_MAX_MESSAGE_SIZE, getMaxMessageSize());
        return overrides;
    }
}
