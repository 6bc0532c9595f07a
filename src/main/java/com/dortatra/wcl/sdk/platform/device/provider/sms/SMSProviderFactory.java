/*
 * Builds the SMS provider for the device. It reads the SMS table's column names once. For dual-SIM
 * devices it tries each provider kind in a fixed priority order and keeps the first one that is
 * neither skipped nor rejected by its constructor. Single-SIM devices go straight to the
 * single-SIM provider. The chosen provider's setup then runs with the same config and columns,
 * filling its delivery-date column and intent extras.
 */
package com.dortatra.wcl.sdk.platform.device.provider.sms;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SMSProviderFactory {

    /**
     * Declaration order is the trial order in newSMSProvider; SINGLE_SIM comes last and is reached
     * through the default branch.
     */
    private enum SMSProvider {
        API_22,
        BY_SLOT_ID,
        BY_SUBSCRIPTION_ID,
        BY_SUBSCRIBER_ID,
        LG,
        SINGLE_SIM,
    }

    private static final String TAG = "COMLib.SMSProviderFactory";

    private SMSProviderFactory() {
    }

    public static SMSProviderBase newSMSProvider(Context context, DeviceController deviceController, HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig, boolean dualSim) {
        Set<String> smsColumns = getSmsDBColumns(context);
        SMSProviderBase newProvider = null;
        if (dualSim) {
            for (SMSProvider provider : SMSProvider.values()) {
                try {
                    switch (provider) {
                        case API_22:
                            // Below API 22 the provider stays null and the loop continues. On API
                            // 22 or later it loads unless another dual-SIM database key fully
                            // matches, even when the sub_id column is missing.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                newProvider = new SMSProviderAPI22(deviceController, deviceConfig, smsColumns);
                            }
                            break;
                        case BY_SLOT_ID:
                            newProvider = new SMSProviderBySlotId(deviceController, deviceConfig, smsColumns);
                            break;
                        case BY_SUBSCRIPTION_ID:
                            newProvider = new SMSProviderBySubscriptionId(deviceController, deviceConfig, smsColumns);
                            break;
                        case BY_SUBSCRIBER_ID:
                            newProvider = new SMSProviderBySubscriberId(deviceController, deviceConfig, smsColumns);
                            break;
                        case LG:
                            newProvider = new SMSProviderLG(deviceController, deviceConfig, smsColumns);
                            break;
                        // Reached only for SINGLE_SIM; its constructor skips the config check, so
                        // at the latest the loop ends with a provider here.
                        default:
                            newProvider = new SMSProviderSingleSIM(deviceController);
                            break;
                    }
                    if (newProvider == null) {
                        continue;
                    }
                } catch (Throwable t) {
                    ReportManagerAPI.debug(TAG, "failed to load " + provider + ": " + t.getMessage());
                    continue;
                }
                ReportManagerAPI.info(TAG, "loaded " + provider);
                // Leaves the loop with the first provider that loaded.
                break;
            }
            newProvider.setup(context, deviceConfig, smsColumns);
        } else {
            newProvider = new SMSProviderSingleSIM(deviceController);
            newProvider.setup(context, deviceConfig, smsColumns);
            ReportManagerAPI.info(TAG, "loaded " + SMSProvider.SINGLE_SIM);
        }
        return newProvider;
    }

    /**
     * Returns an empty set without the READ_SMS permission or when the query fails; providers that
     * need a configured column then find none and reject themselves.
     */
    private static Set<String> getSmsDBColumns(Context context) {
        HashSet<String> dbColumns = new HashSet<>();
        // querying the SMS provider needs the read SMS permission
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            Cursor cursor = null;
            try {
                // The selection "0 <> 0" is never true, so the query returns no rows and only its
                // column names are used.
                cursor = context.getContentResolver().query(Uri.parse("content://sms"), null, "0 <> 0", null, null);
                if (cursor != null) {
                    Collections.addAll(dbColumns, cursor.getColumnNames());
                }
            } catch (Exception e) {
                ReportManagerAPI.error(TAG, "Failed to get DB column names", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return dbColumns;
    }

}
