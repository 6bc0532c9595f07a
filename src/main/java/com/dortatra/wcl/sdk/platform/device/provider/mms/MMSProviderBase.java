/*
 * Provides the shared part of every MMS provider: which intent extras identify a SIM, how an
 * intent is resolved to a SIM slot, and a helper that constructors use to pick a database column.
 * setup fills mExtraMap from the device configuration, or with built-in defaults, and
 * getSlotIdFromIntent then walks those extra names through the subscription and telephony managers
 * of the device controller. Subclasses supply the column name and the slot/value conversions.
 * Until setup has run the map is empty, so getSlotIdFromIntent returns null for every intent.
 */
package com.dortatra.wcl.sdk.platform.device.provider.mms;

import android.content.Context;
import android.content.Intent;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sdk.platform.device.IMMSProvider;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Set;

/**
 * Base class providing common implementation of IMMSProvider.
 */
public abstract class MMSProviderBase implements IMMSProvider {

    /**
     * Finds the first configuration entry whose column exists in the MMS database.
     * @param entryList the list of device configuration entries
     * @param mmsColumns the list of MMS database column of the device
     * @return the first configuration entry supported by the device
     * @throws Exception if the list is missing, an entry has no column, or no valid entry is found
     */
    protected static DeviceConfigEntry findValidConfigEntry(ArrayList<DeviceConfigEntry> entryList, Set<String> mmsColumns)
        throws Exception {
        // A null list means the configuration has no entry for the key, and the exception makes
        // the factory move on to its next candidate.
        if (entryList == null) {
            throw new Exception("not supported");
        }

        for (DeviceConfigEntry entry : entryList) {
            String column = entry.get("column");
            // One entry without a column aborts the whole search instead of skipping to the next
            // entry.
            if (column == null) {
                throw new Exception("not configured");
            }

            // Entries are tried in list order, so the first column the MMS table really has wins:
            // with entries "x" then "y" and columns {"y"}, the second entry is returned.
            if (mmsColumns.contains(column)) {
                return entry;
            }
        }

        // Also reached when the list is empty.
        throw new Exception("not found");
    }
    /**
     * Each constant pairs one way of naming the SIM in an intent with the configuration key that
     * lists the extra names to read. EnumMap iterates in declaration order, so slot ID extras are
     * checked first, then subscription ID, then SIM serial number.
     */
    private enum IntentExtra {

        SLOT_ID("/telephony/mms-provider/dual-sim/intent/slot-id"),
        SUBSCRIPTION_ID("/telephony/mms-provider/dual-sim/intent/subscription-id"),
        SIM_SERIAL_NUMBER("/telephony/mms-provider/dual-sim/intent/sim-serial-number");
        private final String mConfigKey;

        IntentExtra(String configKey) {
            mConfigKey = configKey;
        }

        String getConfigKey() {
            return mConfigKey;
        }

    }

    /**
     * Map of intent extras to use to determine the slot ID associated with an SMS or MMS.
     */
    private final EnumMap<IntentExtra, ArrayList<String>> mExtraMap = new EnumMap<>(IntentExtra.class);

    /**
     * The logger tag.
     */
    private final String mTag;

    /**
     * The device controller instance.
     */
    private final DeviceController mDeviceController;

    /**
     * Default constructor.
     * @param tag the logger tag suffix
     * @param deviceController the device controller instance
     */
    protected MMSProviderBase(String tag, DeviceController deviceController) {
        // The prefix is added here, so callers pass only the class-specific suffix.
        mTag = "COMLib." + tag;
        mDeviceController = deviceController;
    }

    @Override
    public final Integer getSlotIdFromIntent(Intent intent) {

        // Only kinds present in the map are visited, in enum declaration order.
        for (IntentExtra extra : mExtraMap.keySet()) {
            ArrayList<String> extraList = mExtraMap.get(extra);

            switch (extra) {
                case SLOT_ID:
                    for (String extraKey : extraList) {
                        // -1 serves as the absent marker, so an extra whose real value is -1 is
                        // treated as missing and the next key is tried.
                        int slotId = intent.getIntExtra(extraKey, -1);
                        if (slotId != -1) {
                            return slotId;
                        }
                    }
                    break;

                case SUBSCRIPTION_ID:
                    for (String extraKey : extraList) {
                        int subId = intent.getIntExtra(extraKey, -1);
                        if (subId == -1) {
                            continue;
                        }

                        // A getSlotId result of -1 means the subscription maps to no slot, and the
                        // next key is tried.
                        int slotId = mDeviceController.getSubscriptionManager().getSlotId(subId);
                        if (slotId != -1) {
                            return slotId;
                        }
                    }
                    break;

                case SIM_SERIAL_NUMBER:
                    for (String extraKey : extraList) {
                        String simSerialNumber = intent.getStringExtra(extraKey);
                        if (simSerialNumber == null) {
                            continue;
                        }

                        // As with subscriptions, -1 means no slot matches this serial number.
                        int slotId = mDeviceController.getTelephonyManager().getSlotIdBySIMSerialNumber(simSerialNumber);
                        if (slotId != -1) {
                            return slotId;
                        }
                    }
                    break;
            }
        }

        // Logs only when the provider stores a slot column, so MMSProviderSingleSIM, whose column
        // is null, never traces a miss.
        if (getSlotIdDBColumnName() != null) {
            ReportManagerAPI.trace(mTag, "getSlotIdFromIntent | not found"
                    + " | extras=" + intent.getExtras());
        }

        // Returns null rather than -1, so callers must check for null.
        return null;
    }

    public final void setup(Context context, HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig) {
        if (deviceConfig != null) {
            for (IntentExtra extra : IntentExtra.values()) {
                // Kinds missing from the configuration get no map entry and are never checked.
                ArrayList<DeviceConfigEntry> entryList = deviceConfig.get(extra.getConfigKey());
                if (entryList == null) {
                    continue;
                }
                ArrayList<String> extrasList = new ArrayList<>(entryList.size());
                for (DeviceConfigEntry entry : entryList) {
                    // Entries without an "extra" value are skipped. A kind whose entries all lack
                    // it still stores an empty list, which counts as configured and prevents the
                    // defaults below.
                    String extraValue = entry.get("extra");
                    if (extraValue == null) {
                        continue;
                    }
                    extrasList.add(extraValue);
                }
                ReportManagerAPI.debug(mTag, "setup | loaded intent extras " + extra.getConfigKey() + '=' + extrasList);
                mExtraMap.put(extra, extrasList);
            }
        }

        // Defaults apply only when no kind at all was configured or deviceConfig is null. If the
        // configuration gives only slot ID extras, subscription and serial number extras are never
        // read.
        if (mExtraMap.isEmpty()) {
            // default values
            ArrayList<String> slotIdList = new ArrayList<>();
            ArrayList<String> subscriptionIdList = new ArrayList<>();
            ArrayList<String> simSerialNumberList = new ArrayList<>();

            slotIdList.add("slot");
            subscriptionIdList.add("subscription");
            simSerialNumberList.add("simSerialNumber");

            mExtraMap.put(IntentExtra.SLOT_ID, slotIdList);
            mExtraMap.put(IntentExtra.SUBSCRIPTION_ID, subscriptionIdList);
            mExtraMap.put(IntentExtra.SIM_SERIAL_NUMBER, simSerialNumberList);
        }
    }

}
