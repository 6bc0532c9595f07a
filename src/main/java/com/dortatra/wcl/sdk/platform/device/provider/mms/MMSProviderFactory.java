/*
 * Chooses and initialises the MMS provider for the device. Without multi-SIM the no-op single-SIM
 * provider is used directly. With multi-SIM each strategy is tried in enum order. The column-based
 * constructors throw unless their configuration key names a column that the MMS table reports. The
 * first constructor that succeeds is kept, and setup is then called on it to load the intent
 * extras.
 */
package com.dortatra.wcl.sdk.platform.device.provider.mms;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Factory that creates the correct {@link IMMSProvider} implementation.
 */
public class MMSProviderFactory {

    /**
     * Declaration order is the order in which providers are tried. SINGLE_SIM is last, and its
     * constructor only calls the base constructor, so it acts as the fallback.
     */
    private enum MMSProvider {
        BY_SLOT_ID,
        BY_SUBSCRIPTION_ID,
        BY_SUBSCRIBER_ID,
        LG,
        SINGLE_SIM,
    }

    /**
     * The logger tag.
     */
    private static final String TAG = "COMLib.MMSProviderFactory";

    /**
     * Creates a new {@link IMMSProvider} using the given parameters.
     * @param context the context
     * @param deviceController the device controller
     * @param deviceConfig the complete device configuration
     * @param isMultiSim true to pick an {@link IMMSProvider} for a multi-SIM setup
     * @return the new {@link IMMSProvider} instance
     */
    public static MMSProviderBase newMMSProvider(Context context, DeviceController deviceController,
            HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig, boolean isMultiSim) {

        MMSProviderBase provider;

        if (!isMultiSim) {
            provider = new MMSProviderSingleSIM(deviceController);
            provider.setup(context, deviceConfig);
            ReportManagerAPI.info(TAG, "loaded " + MMSProvider.SINGLE_SIM);
        }
        else {
            provider = null;
            // The set is empty when READ_SMS is not granted or the query fails. Every column-based
            // candidate then throws, and selection falls through to SINGLE_SIM.
            Set<String> mmsColumns = getMmsDBColumns(context);
            for (MMSProvider p : MMSProvider.values()) {
                try {
                    switch (p) {
                        case BY_SLOT_ID:
                            provider = new MMSProviderBySlotId(deviceController, deviceConfig, mmsColumns);
                            // This break leaves only the switch; the break below leaves the loop.
                            break;
                        case BY_SUBSCRIPTION_ID:
                            provider = new MMSProviderBySubscriptionId(deviceController, deviceConfig, mmsColumns);
                            break;
                        case BY_SUBSCRIBER_ID:
                            provider = new MMSProviderBySubscriberId(deviceController, deviceConfig, mmsColumns);
                            break;
                        case LG:
                            provider = new MMSProviderLG(deviceController, deviceConfig, mmsColumns);
                            break;
                        case SINGLE_SIM:
                            provider = new MMSProviderSingleSIM(deviceController);
                            break;
                    }
                    // provider is set only when a constructor returns normally, so the first
                    // success stops the search.
                    if (provider != null) {
                        ReportManagerAPI.info(TAG, "loaded " + p);
                        break;
                    }
                }
                catch (Throwable t) {
                    // Throwable also covers errors raised while reading the configuration, such as
                    // a NumberFormatException from a bad "min" value or a null deviceConfig. Each
                    // failure is logged at debug level and the next candidate is tried.
                    ReportManagerAPI.debug(TAG, "failed to load " + p + ": " + t.getMessage());
                }
            }
            // Called after selection, so only the chosen provider loads intent extras.
            provider.setup(context, deviceConfig);
        }

        return provider;
    }

    private static Set<String> getMmsDBColumns(Context context) {

        Set<String> mmsColumns = new HashSet<>();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            Cursor cursor = null;
            try {
                // The selection "0 <> 0" matches no rows, so the cursor carries only the table's
                // column names.
                cursor = context.getContentResolver().query(Uri.parse("content://mms"), null, "0 <> 0", null, null);
                // If query returns null, getColumnNames throws and the catch below logs it,
                // leaving the set empty.
                Collections.addAll(mmsColumns, cursor.getColumnNames());
            }
            catch (Exception e) {
                ReportManagerAPI.error(TAG, "Failed to get DB column names", e);
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return mmsColumns;
    }

    /**
     * Private, so the class is used only through its static methods.
     */
    private MMSProviderFactory() {

    }
}
