/*
 * Adapts TelephonyManagerBase to HtcTelephonyManager, which addresses each line by an HTC value
 * instead of a zero-based index. Per-slot queries convert the slot first and return the HTC result
 * unchanged. Call, data, network, device and subscriber queries use convertSlotIdToPhoneType. The
 * getIcc* SIM queries use convertSlotIdToPhoneSlot. getSIMCardCount probes device IDs slot by slot
 * and caches the count in mCachedPhoneCount, and getCellularDataState uses that count to bound its
 * loop.
 */
package com.dortatra.wcl.sdk.platform.device.telephony;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.htc.service.HtcTelephonyManager;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import java.util.HashSet;
import java.util.Set;

class TelephonyManagerHtc extends TelephonyManagerBase {
    private final HtcTelephonyManager mHtcTelephonyManager;
    private TelephonyManager mTelephonyManager;
    /**
     * -1 means the SIM count has not been computed yet. getSIMCardCount stores its first result
     * here and returns it on every later call, so a count of 0 is cached as well.
     */
    private int mCachedPhoneCount = -1;

    public static class ClassLoader {
        /**
         * The dependencies that must be available in order to instance this class.
         */
        public static String[] DEPENDENCIES = {"com.htc.service.HtcTelephonyManager"};
    }

    /**
     * Any exception from HtcTelephonyManager.getDefault or the slot-0 probe below propagates out,
     * so an instance exists only after one device ID query has succeeded.
     */
    public TelephonyManagerHtc(Context context, DeviceController deviceController) throws Exception {
        super("TelephonyManagerHtc", deviceController);
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        mHtcTelephonyManager = HtcTelephonyManager.getDefault();

        /* Test to make sure the function will not throw an exception. */
        mHtcTelephonyManager.getDeviceIdExt(convertSlotIdToPhoneType(0));
    }

    @Override
    public int getCellularCallState(int slotId) {
        return mHtcTelephonyManager.getCallStateExt(convertSlotIdToPhoneType(slotId));
    }

    @Override
    public final int getCellularDataState() {
        /* Report the highest data state across all SIM slots */
        int phoneCount = getSIMCardCount();
        // With no SIM counted the loop is skipped and 0 is returned; otherwise the largest
        // per-slot value wins, e.g. states 0 and 2 give 2.
        int maxState = 0;
        for (int i = 0; i < phoneCount; i++) {
            int value = mHtcTelephonyManager.getDataStateExt(convertSlotIdToPhoneType(i));
            if (value > maxState) {
                maxState = value;
            }
        }
        return maxState;
    }

    @Override
    public int getCellularNetworkType(int slotId) {
        return mHtcTelephonyManager.getNetworkTypeExt(convertSlotIdToPhoneType(slotId));
    }

    @Override
    public CellLocation getCellLocation(int slotId) {
        return mHtcTelephonyManager.getCellLocationExt(convertSlotIdToPhoneType(slotId));
    }

    @Override
    public String getDeviceId(int slotId) {
        return mHtcTelephonyManager.getDeviceIdExt(convertSlotIdToPhoneType(slotId));
    }

    @Override
    public String getLine1Number(int slotId) {
        return mHtcTelephonyManager.getLine1NumberExt(convertSlotIdToPhoneType(slotId));
    }

    @Override
    public String getNetworkOperator(int slotId) {
        return mHtcTelephonyManager.getNetworkOperatorExt(convertSlotIdToPhoneType(slotId));
    }

    @Override
    public int getPhoneType(int slotId) {
        // Only slots 0 and 1 are mapped here; any other slot id yields 0.
        if (slotId == 0 || slotId == 1) {
            if (slotId == 0) {
                return HtcTelephonyManager.getDefMainPhoneType();
            } else {
                int type = HtcTelephonyManager.getDefSubPhoneType();
                /* The secondary line may report type 5; treat it as type 1. */
                if (type == 5) {
                    type = 1;
                }
                return type;
            }
        }

        return 0;
    }

    @Override
    public int getSIMCardCount() {
        if (mCachedPhoneCount != -1) {
            return mCachedPhoneCount;
        }
        String deviceId = getDeviceId(0);
        /*
         * Count the slots by querying device IDs until one is empty or repeats.
         * A slot that is not the first one giving the same device ID ends the count.
         */
        if (!TextUtils.isEmpty(deviceId)) {
            // Holds the next slot to probe; it is pre-incremented so slot 0, already read above,
            // is not queried again.
            int equalStart = 0;
            Set<String> deviceIds = new HashSet<String>();
            do {
                deviceIds.add(deviceId);
                deviceId = getDeviceId(++equalStart);
            } while (!TextUtils.isEmpty(deviceId) && !deviceIds.contains(deviceId));

            // The count is the number of distinct non-empty IDs seen: IDs "A", "B" then "A" for
            // slots 0, 1 and 2 stop the loop at slot 2 with a count of 2. Slots 2 and above reach
            // getDeviceIdExt with their raw index, since only 0 and 1 are converted.
            mCachedPhoneCount = deviceIds.size();
            return mCachedPhoneCount;
        }

        // When slot 0 gives no ID through the HTC call, the platform device ID decides between one
        // line and none.
        mCachedPhoneCount = TextUtils.isEmpty(mTelephonyManager.getDeviceId()) ? 0 : 1;
        return mCachedPhoneCount;
    }

    @Override
    public int getSIMCardState(int slotId) {
        // SIM state, operator and serial use the slot value from convertSlotIdToPhoneSlot rather
        // than a phone type.
        return mHtcTelephonyManager.getIccState(convertSlotIdToPhoneSlot(slotId));
    }

    @Override
    public String getSIMOperator(int slotId) {
        return mHtcTelephonyManager.getIccOperator(convertSlotIdToPhoneSlot(slotId));
    }

    @Override
    public String getSIMSerialNumber(int slotId) {
        return mHtcTelephonyManager.getIccSerialNumber(convertSlotIdToPhoneSlot(slotId));
    }

    @Override
    public String getSubscriberId(int slotId) {
        return mHtcTelephonyManager.getSubscriberIdExt(convertSlotIdToPhoneType(slotId));
    }

    @Override
    public boolean isNetworkRoaming(int slotId) {
        return mHtcTelephonyManager.isNetworkRoamingExt(convertSlotIdToPhoneType(slotId));
    }

    @Override
    public int getSlotIdFromIntentSlot(int intentSlot) {
        Integer phoneType = convertIntentSlotIdToPhoneType(intentSlot);
        switch (phoneType) {
        // Turns the values produced by convertIntentSlotIdToPhoneType back into zero-based slots.
        // An unmatched intent slot arrives as -1 and falls to the default case.
        case 10:
            return 0;

        case 11:
            return 1;

        default:
            return -1;
        }
    }

    @Override
    @SuppressLint("NewApi")
    public boolean isVoiceCapable() {
        return mTelephonyManager.isVoiceCapable();
    }

    /**
     * Translates an intent slot number into 10 or 11 according to the dual-line mode
     * HtcTelephonyManager reports. The dual phone check runs first, so it wins when both modes are
     * enabled. Slots not listed for the active mode, and devices in neither mode, give -1.
     */
    public int convertIntentSlotIdToPhoneType(int slot) {
        if (HtcTelephonyManager.dualPhoneEnable() || HtcTelephonyManager.dualGSMPhoneEnable()) {
            if (HtcTelephonyManager.dualPhoneEnable()) {
                /* Dual phone mapping */
                if (slot == 2) {
                    return 10;
                } else if (slot == 1) {
                    return 11;
                }
            } else {
                /* Dual GSM phone mapping */
                if (slot == 1) {
                    return 10;
                } else if (slot == 5) {
                    return 11;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    // Maps a zero-based slot id to the HTC SIM slot value; other values pass through unchanged.
    private int convertSlotIdToPhoneSlot(int slotId) {
        if (slotId == 0 || slotId == 1) {
            if (slotId == 0) {
                return 10;
            } else {
                return 11;
            }
        } else {
            return slotId;
        }
    }

    // Maps a zero-based slot id to the HTC phone type of that line; other values pass through unchanged.
    private int convertSlotIdToPhoneType(int slotId) {
        if (slotId == 0 || slotId == 1) {
            if (slotId == 0) {
                return HtcTelephonyManager.getDefMainPhoneType();
            } else {
                return HtcTelephonyManager.getDefSubPhoneType();
            }
        } else {
            return slotId;
        }
    }

    @Override
    public void listen(PhoneStateListener listener, int eventsMask, int slotId) {
        /* Intentionally does nothing. */
    }
}
