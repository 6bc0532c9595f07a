/*
 * Chooses which IPushHandler builds and sends MMS requests for a given context, device controller
 * and database wrapper. The choice depends on the MMS config type, the platform level reported by
 * LollipopHelper and whether the device has more than one SIM. The config type and SIM state are
 * logged before the choice is made.
 */
package com.dortatra.wcl.sdk.mms.transaction;

import android.content.Context;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.mms.MmsConfig;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.util.LollipopHelper;

import wit.android.database.sqlite.ISqliteWrapper;

public class PushHandlerFactory {
    private static final String TAG = "COMLib.Sync.Live.PushHandlerFactory";

    /**
     * A private constructor keeps the class static-only, so handlers are only obtained through
     * make.
     */
    private PushHandlerFactory(){}

    public static IPushHandler make(Context context, DeviceController deviceController, ISqliteWrapper sqliteWrapper)
            throws IllegalArgumentException {
        IPushHandler pushHandler;
        final int mmsConfigType = MmsConfig.getMmsConfigType();
        final boolean isMultiSIM = deviceController.isMultiSIMDevice();
        ReportManagerAPI.trace(TAG, "make | mms config type=" + mmsConfigType + " | isMultiSIMDevice=" + isMultiSIM);

        // Config type 1 always gets the default handler, whatever the platform or SIM count; every
        // other value falls into the platform checks below.
        switch (MmsConfig.getMmsConfigType()) {
            case 1:
                pushHandler = new PushHandlerDefault(context, deviceController, sqliteWrapper);
                break;
            default:
                // The order of checks matters: MR1 is tested first, so a multi-SIM MR1 device
                // still gets the per-subscription handler. A multi-SIM device on plain Lollipop
                // skips the second branch and falls back to the default handler, as does anything
                // older.
                if (LollipopHelper.supportsLollipopMR1()) {
                    pushHandler = new PushHandlerLollipopMr1(context, deviceController, sqliteWrapper);
                } else if (LollipopHelper.supportsLollipop() && !isMultiSIM) {
                    pushHandler = new PushHandlerLollipop(context, deviceController, sqliteWrapper);
                } else {
                    pushHandler = new PushHandlerDefault(context, deviceController, sqliteWrapper);
                }
                break;
        }

        return pushHandler;
    }
}
