/*
 * Chooses the subscription manager for this device by trying candidates from the newest platform
 * API down to a single-SIM fallback. The enum order is the priority order, and a candidate is
 * skipped when the SDK level is too low. The first candidate that builds an instance without
 * throwing is logged and returned. Any Throwable from a candidate, including a missing class, is
 * logged at debug level and the next one is tried, so throwing from a constructor marks an
 * implementation as unusable.
 */
package com.dortatra.wcl.sdk.platform.device.subscription;

import android.content.Context;
import android.os.Build;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

public class SubscriptionManagerFactory {
    private static final String TAG = "COMLib.SubscriptionManagerFactory";

    private SubscriptionManagerFactory() { }

    /**
     * Declaration order matters because values() returns the constants in this order.
     */
    private enum SubscriptionManager {
        API_24,
        API_23,
        API_22,
        API_21,
        MIUI,
        SIM_INFO_DB,
        SINGLE_SIM
    }

    public static SubscriptionManagerBase newSubscriptionManager(Context context, DeviceController deviceController) {
        // Used only to check that the MIUI classes can be found.
        final ClassLoader cl = ClassLoader.getSystemClassLoader();

        SubscriptionManagerBase api = null;
        for (final SubscriptionManager candidate : SubscriptionManager.values()) {
            try {
                switch (candidate) {
                    case API_24: {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            api = new SubscriptionManagerAPI24(context, deviceController);
                        }
                        break;
                    }
                    case API_23: {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            api = new SubscriptionManagerAPI23(context, deviceController);
                        }
                        break;
                    }
                    case API_22: {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            api = new SubscriptionManagerAPI22(context, deviceController);
                        }
                        break;
                    }
                    case API_21: {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            api = new SubscriptionManagerAPI21(deviceController);
                        }
                        break;
                    }
                    case MIUI: {
                        // Class.forName with initialize set to false throws when a dependency is
                        // absent, so the MIUI candidate is skipped before its constructor touches
                        // those classes.
                        for (final String className : SubscriptionManagerMIUI.ClassLoader.DEPENDENCIES) {
                            Class.forName(className, false, cl);
                        }
                        api = new SubscriptionManagerMIUI(context);
                        break;
                    }
                    case SIM_INFO_DB: {
                        api = new SubscriptionManagerSimInfoDB(context);
                        break;
                    }
                    // Reached only by SINGLE_SIM, the last candidate, whose constructor just sets
                    // the tag.
                    default: {
                        api = new SubscriptionManagerSingleSIM();
                        break;
                    }
                }
                // A version branch that built nothing leaves api null, so the loop moves on to the
                // next candidate.
                if (api == null) {
                    continue;
                }
            } catch (final Throwable t) {
                ReportManagerAPI.debug(TAG, "failed to load " + candidate + ": " + t.getMessage());
                continue;
            }
            ReportManagerAPI.info(TAG, "loaded " + candidate);
            return api;
        }
        return api;
    }
}
