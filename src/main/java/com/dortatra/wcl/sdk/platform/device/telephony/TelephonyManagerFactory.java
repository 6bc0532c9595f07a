/*
 * Chooses one TelephonyManagerBase implementation by trying candidates in enum declaration order
 * and keeping the first that constructs. Vendor variants first need every class in their
 * DEPENDENCIES list to load through the system class loader, API variants need a minimum SDK
 * level, and SINGLE_SIM has no precondition. Any Throwable skips to the next candidate. A chosen
 * variant other than API_23, API_24 or SINGLE_SIM that reports fewer than two SIM cards is swapped
 * for a single-SIM manager. The result is returned without calling init, and it is null only if
 * every candidate fails.
 */
package com.dortatra.wcl.sdk.platform.device.telephony;

import android.content.Context;
import android.os.Build;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

@SuppressWarnings({"WeakerAccess", "unused"})
public class TelephonyManagerFactory {

    private static final String TAG = "COMLib.TelephonyManagerFactory";

    private TelephonyManagerFactory() {}

    /**
     * TelephonyManagers in the order they are tried
     */
    private enum TelephonyManager {
        /**
         * Declaration order is the probing order, because the loop iterates values().
         */
        API_24,
        API_23,
        API_22,
        MEDIATEK,
        MULTISIM,
        MSIM,
        API_21,
        HTC,
        SINGLE_SIM
    }

    public static TelephonyManagerBase newTelephonyManager(Context context, DeviceController deviceController) {
        // Class.forName with initialize=false only checks that a class can be found and loaded. A
        // missing class throws and is caught below.
        ClassLoader classloader = ClassLoader.getSystemClassLoader();
        TelephonyManagerBase simTelephonyManager = null;
        for (TelephonyManager telephonyManager : TelephonyManager.values()) {
            try {
                final String[] deps;
                switch (telephonyManager) {
                    case HTC:
                        deps = TelephonyManagerHtc.ClassLoader.DEPENDENCIES;
                        for (String className : deps) {
                            Class.forName(className, false, classloader);
                        }
                        simTelephonyManager = new TelephonyManagerHtc(context, deviceController);
                        break;

                    case MSIM:
                        deps = TelephonyManagerMSim.ClassLoader.DEPENDENCIES;
                        for (String className : deps) {
                            Class.forName(className, false, classloader);
                        }
                        simTelephonyManager = new TelephonyManagerMSim(context, deviceController);
                        break;

                    case MULTISIM:
                        deps = TelephonyManagerMultiSim.ClassLoader.DEPENDENCIES;
                        for (String className : deps) {
                            Class.forName(className, false, classloader);
                        }
                        simTelephonyManager = new TelephonyManagerMultiSim(context, deviceController);
                        break;

                    case MEDIATEK:
                        deps = TelephonyManagerMediaTek.ClassLoader.DEPENDENCIES;
                        for (String className : deps) {
                            Class.forName(className, false, classloader);
                        }
                        simTelephonyManager = new TelephonyManagerMediaTek(context, deviceController);
                        break;

                    case API_24:
                        // Below Android N nothing is constructed, so the null check below moves on
                        // to the next candidate.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            simTelephonyManager = new TelephonyManagerAPI24(context, deviceController);
                        }
                        break;

                    case API_23:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            simTelephonyManager = new TelephonyManagerAPI23(context, deviceController);
                        }
                        break;

                    case API_22:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            simTelephonyManager = new TelephonyManagerAPI22(context, deviceController);
                        }
                        break;

                    case API_21:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            simTelephonyManager = new TelephonyManagerAPI21(context, deviceController);
                        }
                        break;

                    default:
                        // Reached only for SINGLE_SIM, since every other constant has its own
                        // case.
                        simTelephonyManager = new TelephonyManagerSingleSIM(context, deviceController);
                        break;
                }

                // The variable is null at the start of each pass, because a successful pass breaks
                // out of the loop.
                if (simTelephonyManager == null) {
                    continue;
                }
            } catch (Throwable t) {
                // Catching Throwable also covers linkage errors raised when a variant touches
                // platform classes the device lacks.
                ReportManagerAPI.debug(TAG, "failed to load " + telephonyManager + ": " + t.getMessage());
                continue;
            }

            // Example: if MSIM loads but getSIMCardCount returns 1, it is replaced with
            // TelephonyManagerSingleSIM. API_23 and API_24 are kept whatever their count.
            final boolean fallback = telephonyManager != TelephonyManager.API_23
                    && telephonyManager != TelephonyManager.API_24
                    && telephonyManager != TelephonyManager.SINGLE_SIM
                    && simTelephonyManager.getSIMCardCount() < 2;
            if (fallback) {
                ReportManagerAPI.info(TAG, telephonyManager + " fallback to "
                        + TelephonyManager.SINGLE_SIM
                        + "(number of hard SIMs: " + simTelephonyManager.getSIMCardCount() + ")");
                // Renamed so the "loaded" log line reports the manager actually returned.
                telephonyManager = TelephonyManager.SINGLE_SIM;
                simTelephonyManager = new TelephonyManagerSingleSIM(context, deviceController);
            }
            ReportManagerAPI.info(TAG, "loaded " + telephonyManager);
            break;
        }

        return simTelephonyManager;
    }
}
