/*
 * Holds the behaviour shared by every SMS provider: finding the delivery-date column, reading a
 * SIM slot from an incoming intent, and converting delivery dates to and from text. Subclasses
 * supply the slot column and slot conversions, and the config-checking constructor lets a subclass
 * refuse to load when another dual-SIM database key fully matches. setup must run after
 * construction, because it fills both the delivery-date column and the extra table that
 * getSlotIdFromIntent reads; until then the column is null and every intent lookup returns null.
 */
package com.dortatra.wcl.sdk.platform.device.provider.sms;

import android.content.Context;
import android.content.Intent;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sdk.platform.device.ISMSProvider;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Set;

/**
 * Contains implementation details for the {@link ISMSProvider} used to provide information on the SMS Content Provider.
 */
public abstract class SMSProviderBase implements ISMSProvider {

    /**
     * Null until setup finds a configured column that exists in the SMS table.
     */
    private String mDeliveryDateColumnName;
    /**
     * For each extra kind, the intent extra names to try in config order; EnumMap iterates keys in
     * the enum's declaration order, which sets the lookup priority in getSlotIdFromIntent.
     */
    private final EnumMap<IntentExtra, ArrayList<String>> mExtraMap = new EnumMap<>(IntentExtra.class);

    /**
     * Log tag: the subclass tag prefixed with "COMLib.".
     */
    protected final String mTag;
    private final DeviceController mDeviceController;

    /**
     * Kinds of intent extra that can identify a SIM, each tied to the device-config key that lists
     * its extra names.
     */
    private enum IntentExtra {
        SLOT_ID("/telephony/sms-provider/dual-sim/intent/slot-id"),
        SUBSCRIPTION_ID("/telephony/sms-provider/dual-sim/intent/subscription-id"),
        SIM_SERIAL_NUMBER("/telephony/sms-provider/dual-sim/intent/sim-serial-number"),
        HTC_SIM_SLOT("/telephony/sms-provider/dual-sim/intent/htc-sim-slot");

        private final String mConfigKey;

        IntentExtra(String key) {
            mConfigKey = key;
        }

        String getConfigKey() {
            return mConfigKey;
        }
    }

    /**
     * Returns the first entry whose "column" exists in dbColumns; an entry without a "column"
     * value stops the search and returns null even if a later entry would match, and a null list
     * also gives null.
     */
    protected static DeviceConfigEntry findValidConfigEntry(ArrayList<DeviceConfigEntry> entries, Set<String> dbColumns) {
        if (entries != null) {
            for (DeviceConfigEntry entry : entries) {
                String column = entry.get("column");
                if (column == null) {
                    return null;
                }
                if (dbColumns.contains(column)) {
                    return entry;
                }
            }
        }
        return null;
    }

    protected SMSProviderBase(String tag, DeviceController deviceController) {
        mTag = "COMLib." + tag;
        mDeviceController = deviceController;
    }

    /**
     * Besides the basic setup, rejects the provider with an exception when any dual-SIM database
     * key other than exceptionKey has a first entry that is a full match. Example: with
     * exceptionKey "/telephony/sms-provider/dual-sim/db/slot-id", a full-matching
     * "/telephony/sms-provider/dual-sim/db/lg" entry throws while a full-matching slot-id entry
     * does not; an empty exceptionKey lets any full-matching key throw.
     */
    protected SMSProviderBase(String tag, DeviceController deviceController,
            HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig,
            String exceptionKey) throws Exception {
        this(tag, deviceController);

        if (deviceConfig != null) {
            for (String key : deviceConfig.keySet()) {
                if (key.startsWith("/telephony/sms-provider/dual-sim/db/")
                        && !key.equalsIgnoreCase(exceptionKey)) {
                    ArrayList<DeviceConfigEntry> deviceConfigEntries = deviceConfig.get(key);
                    if (!deviceConfigEntries.isEmpty()
                            && deviceConfigEntries.get(0).isFullMatch()) {
                        throw new Exception("not available");
                    }
                }
            }
        }
    }

    @Override
    public final String getDeliveryDateDBColumnName() {
        return mDeliveryDateColumnName;
    }

    /**
     * Walks the extra kinds in enum order and, within each, the configured names in order; the
     * first name that resolves to a real slot wins. Integer extras use -1 as the absent value, as
     * does each slot lookup, so a present extra that resolves to -1 is skipped and the next name
     * is tried.
     */
    @Override
    public final Integer getSlotIdFromIntent(Intent intent) {
        Integer result = null;
        for (IntentExtra intentExtra : mExtraMap.keySet()) {
            ArrayList<String> extras = mExtraMap.get(intentExtra);
            switch (intentExtra) {
                case SLOT_ID:
                    for (String extra : extras) {
                        int slotId = intent.getIntExtra(extra, -1);
                        if (slotId != -1) {
                            result = slotId;
                            // This break only leaves the inner loop; the result check after the
                            // switch ends the outer one.
                            break;
                        }
                    }
                    break;
                case SUBSCRIPTION_ID:
                    for (String extra : extras) {
                        int subscriptionId = intent.getIntExtra(extra, -1);
                        if (subscriptionId != -1) {
                            int slotId = mDeviceController.getSubscriptionManager().getSlotId(subscriptionId);
                            if (slotId != -1) {
                                result = slotId;
                                break;
                            }
                        }
                    }
                    break;
                case SIM_SERIAL_NUMBER:
                    for (String extra : extras) {
                        String iccId = intent.getStringExtra(extra);
                        if (iccId != null) {
                            int slotId = mDeviceController.getTelephonyManager().getSlotIdBySIMSerialNumber(iccId);
                            if (slotId != -1) {
                                result = slotId;
                                break;
                            }
                        }
                    }
                    break;
                case HTC_SIM_SLOT:
                    for (String extra : extras) {
                        int multisimSlot = intent.getIntExtra(extra, -1);
                        if (multisimSlot != -1) {
                            int slotId = mDeviceController.getTelephonyManager().getSlotIdFromIntentSlot(multisimSlot);
                            if (slotId != -1) {
                                result = slotId;
                                break;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            if (result != null) {
                break;
            }
        }
        return result;
    }

    @Override
    public final String convertDeliveryDateToDBValue(long date) {
        return Long.toString(date);
    }

    /**
     * A null or non-numeric value returns null instead of throwing, because Long.valueOf reports
     * both as NumberFormatException.
     */
    @Override
    public final Long convertDeliveryDateFromDBValue(String value) {
        Long result = null;
        try {
            result = Long.valueOf(value);
        } catch (NumberFormatException ignored) {
        }
        return result;
    }

    /**
     * Package-private; the factory calls it on the chosen provider before returning it.
     */
    final void setup(Context context, HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig, Set<String> dbColumns) {
        if (deviceConfig != null) {
            DeviceConfigEntry dateEntry = findValidConfigEntry(deviceConfig.get("/telephony/sms-provider/delivery-date"), dbColumns);
            if (dateEntry != null) {
                mDeliveryDateColumnName = dateEntry.get("column");
            }
            ReportManagerAPI.debug(mTag, "setup | deliveryDate=" + mDeliveryDateColumnName);

            for (IntentExtra intentExtra : IntentExtra.values()) {
                ArrayList<DeviceConfigEntry> entries = deviceConfig.get(intentExtra.getConfigKey());
                if (entries != null) {
                    ArrayList<String> extras = new ArrayList<>(entries.size());
                    for (DeviceConfigEntry deviceConfigEntry : entries) {
                        String extra = deviceConfigEntry.get("extra");
                        // Entries without an "extra" attribute are skipped; a key whose entries
                        // all lack one still stores an empty list, which keeps the map non-empty
                        // and blocks the defaults below.
                        if (extra != null) {
                            extras.add(extra);
                        }
                    }

                    ReportManagerAPI.debug(mTag, "setup | loaded intent extras " + intentExtra.getConfigKey() + "=" + extras);
                    mExtraMap.put(intentExtra, extras);
                }
            }
        }
        // Defaults apply only when no extra key was configured or deviceConfig is null;
        // HTC_SIM_SLOT gets no default name.
        if (mExtraMap.isEmpty()) {
            ArrayList<String> slotIdExtras = new ArrayList<>();
            ArrayList<String> subscriptionExtras = new ArrayList<>();
            ArrayList<String> simSerialNumberExtras = new ArrayList<>();

            slotIdExtras.add("slot");
            subscriptionExtras.add("subscription");
            simSerialNumberExtras.add("simSerialNumber");

            mExtraMap.put(IntentExtra.SLOT_ID, slotIdExtras);
            mExtraMap.put(IntentExtra.SUBSCRIPTION_ID, subscriptionExtras);
            mExtraMap.put(IntentExtra.SIM_SERIAL_NUMBER, simSerialNumberExtras);
        }
    }

}
