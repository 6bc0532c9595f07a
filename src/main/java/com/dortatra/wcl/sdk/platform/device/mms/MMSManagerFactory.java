/*
 * Chooses the MMS manager for the device by trying candidates in a fixed order and keeping the
 * first one that constructs. On multi-SIM devices, the enum's declaration order sets the priority.
 * Each constructor signals lack of support by throwing, and the single-SIM manager is the last
 * resort. Other devices try only the always-on manager before falling back to single-SIM.
 */
package com.dortatra.wcl.sdk.platform.device.mms;

import android.content.Context;
import android.os.Build;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sdk.platform.device.mms.utils.MMSManagerConnectivityAlwaysOn;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * MmsManager factory.
 */
public class MMSManagerFactory {
    private static final String TAG = "COMLib.MMSManagerFactory";

    /**
     * values() returns the constants in declaration order, so reordering them changes which
     * manager wins when several are supported.
     */
    private enum MMSManager {
        CONNECTIVITY_ALWAYS_ON,
        SAMSUNG,
        SLOT_ID,
        SUBSCRIPTION,
        FEATURE,
        DUAL_SIM,
        SINGLE_SIM,
    }

    /**
     * Create a new MmsManager object.
     *
     * @param context The Context object.
     * @param deviceController The DeviceController object.
     * @param deviceConfig The device configuration.
     * @param isMultiSim {@code true} if the device has more than 1 SIM; otherwise {@code false}.
     *
     * @return an IMMSManager object; otherwise {@code null} if failed to create the manager.
     */
    public static MMSManagerBase newMMSManager(Context context, DeviceController deviceController,
            HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig, boolean isMultiSim) {
        MMSManagerBase result = null;
        if (isMultiSim) {
            ClassLoader loader = ClassLoader.getSystemClassLoader();

            for (MMSManager type : MMSManager.values()) {
                try {
                    switch (type) {
                        case CONNECTIVITY_ALWAYS_ON:
                            result = new MMSManagerConnectivityAlwaysOn(deviceConfig);
                            break;

                        case SAMSUNG:
                            for (String dep : MMSManagerSamsung.ClassLoader.DEPENDENCIES) {
                                // Each listed class is looked up without being initialized; if one
                                // is absent the lookup throws, the catch below logs it, and the
                                // loop moves to the next constant.
                                Class.forName(dep, false, loader);
                            }

                            result = new MMSManagerSamsung(context, deviceConfig);
                            break;

                        case SLOT_ID:
                            result = new MMSManagerBySlotId(context, deviceConfig);
                            break;

                        case SUBSCRIPTION:
                            // Below Lollipop nothing is built and result stays null, so the loop
                            // continues to FEATURE.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                result = new MMSManagerBySubscription(context, deviceController, deviceConfig);
                            }
                            break;

                        case FEATURE:
                            result = new MMSManagerByFeature(context, deviceConfig);
                            break;

                        case DUAL_SIM:
                            // Below this API level result stays null and SINGLE_SIM is tried next.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                result = new MMSManagerDualSIM(context, deviceController, deviceConfig);
                            }
                            break;

                        case SINGLE_SIM:
                        default:
                            result = new MMSManagerSingleSIM(context);
                            break;
                    }

                    // A successful construction ends the loop. A constructor that throws never
                    // assigns result, so it stays null and the next type is tried.
                    if (result != null) {
                        ReportManagerAPI.info(TAG, "loaded " + type);
                        break;
                    }
                }
                catch (Throwable t) {
                    ReportManagerAPI.debug(TAG, "failed to load " + type + ": " + t.getMessage());
                }
            }
        }
        else {
            try {
                // Single-SIM devices skip the ordered search. If the always-on manager throws, the
                // single-SIM manager is used, and its own failure is not caught.
                result = new MMSManagerConnectivityAlwaysOn(deviceConfig);
                ReportManagerAPI.info(TAG, "loaded " + MMSManager.CONNECTIVITY_ALWAYS_ON);
            }
            catch (Throwable t) {
                ReportManagerAPI.debug(TAG, "failed to load " + MMSManager.CONNECTIVITY_ALWAYS_ON + ": " + t.getMessage());
                result = new MMSManagerSingleSIM(context);
                ReportManagerAPI.info(TAG, "loaded " + MMSManager.SINGLE_SIM);
            }
        }

        // Null only on the multi-SIM path, when every candidate, including SINGLE_SIM, throws.
        return result;
    }

    private MMSManagerFactory() {
        /* Prevent class instantiation. */
    }
}
