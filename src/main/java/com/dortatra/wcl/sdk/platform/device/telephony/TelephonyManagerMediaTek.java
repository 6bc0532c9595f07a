/*
 * Implements TelephonyManagerBase over TelephonyManagerEx, which takes the zero-based slot index
 * directly, so per-slot queries need no conversion. The platform TelephonyManager supplies voice
 * capability and the single-line fallback in getSIMCardCount. It also supplies, through an
 * optional reflection handle, getPhoneCount. getSIMCardCount caches its first answer in
 * mCachedPhoneCount, and getCellularDataState uses that count to bound its scan. getPhoneType
 * falls back on getCellLocation when the extension reports no type.
 */
package com.dortatra.wcl.sdk.platform.device.telephony;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.mediatek.telephony.TelephonyManagerEx;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sdk.platform.device.utils.ReflectionMethod;

import java.util.HashSet;
import java.util.Set;

class TelephonyManagerMediaTek extends TelephonyManagerBase {
    private final TelephonyManager mTelephonyManager;
    private final TelephonyManagerEx mTelephonyManagerEx;
    /**
     * Null when TelephonyManager has no getPhoneCount(). getSIMCardCount then counts slots by
     * probing device IDs instead.
     */
    final ReflectionMethod<TelephonyManager, Integer> mOptionalGetPhoneCount;
    /**
     * -1 marks the count as not yet computed; any later value, including 0, is returned without
     * recomputing.
     */
    private int mCachedPhoneCount = -1;

    public static class ClassLoader {
        /**
         * The dependencies that must be available in order to instance this class.
         */
        public static String[] DEPENDENCIES = {"com.mediatek.telephony.TelephonyManagerEx"};
    }

    @SuppressWarnings("unchecked")
    public TelephonyManagerMediaTek(Context context, DeviceController deviceController) throws Exception {
        super("TelephonyManagerMediaTek", deviceController);
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        mTelephonyManagerEx = TelephonyManagerEx.getDefault();
        mOptionalGetPhoneCount = ReflectionMethod.loadOptionalInstanceMethod(mTelephonyManager, "getPhoneCount", int.class);
    }

    @Override
    public int getCellularCallState(int slotId) {
        return mTelephonyManagerEx.getCallState(slotId);
    }

    @Override
    public int getCellularDataState() {
        /* Report the highest data state across all SIM slots */
        int phoneCount = getSIMCardCount();
        // Zero slots give 0; otherwise the maximum over slots wins, e.g. states 2 and 0 give 2.
        int maxState = 0;
        for (int i = 0; i < phoneCount; i++) {
            int value = mTelephonyManagerEx.getDataState(i);
            if (value > maxState) {
                maxState = value;
            }
        }
        return maxState;
    }

    @Override
    public int getCellularNetworkType(int slotId) {
        return mTelephonyManagerEx.getNetworkType(slotId);
    }

    @Override
    public CellLocation getCellLocation(int slotId) {
        return mTelephonyManagerEx.getCellLocation(slotId);
    }

    @Override
    public String getDeviceId(int slotId) {
        return mTelephonyManagerEx.getDeviceId(slotId);
    }

    @Override
    public String getLine1Number(int slotId) {
        return mTelephonyManagerEx.getLine1Number(slotId);
    }

    @Override
    public String getNetworkOperator(int slotId) {
        return mTelephonyManagerEx.getNetworkOperator(slotId);
    }

    @Override
    public int getPhoneType(int slotId) {
        int type = mTelephonyManagerEx.getPhoneType(slotId);
        /* When no phone type is reported, infer it from the cell location */
        if (type == TelephonyManager.PHONE_TYPE_NONE) {
            // Only the class of the location matters. A null location or any other subclass leaves
            // the type as PHONE_TYPE_NONE.
            CellLocation loc = getCellLocation(slotId);
            if (loc instanceof GsmCellLocation) {
                type = TelephonyManager.PHONE_TYPE_GSM;
            } else if (loc instanceof CdmaCellLocation) {
                type = TelephonyManager.PHONE_TYPE_CDMA;
            }
        }
        return type;
    }

    @Override
    public int getSIMCardCount() {
        if (mCachedPhoneCount != -1) {
            return mCachedPhoneCount;
        }
        if (mOptionalGetPhoneCount != null) {
            // The reflected count is cached as is, so the device-ID probing below is skipped
            // whenever the handle was found.
            mCachedPhoneCount = mOptionalGetPhoneCount.invoke();
            return mCachedPhoneCount;
        }
        String deviceId = getDeviceId(0);
        /*
         * Count the slots by querying device IDs until one is empty or repeats.
         * A slot that is not the first one giving the same device ID ends the count.
         */
        if (!TextUtils.isEmpty(deviceId)) {
            // Next slot to probe, pre-incremented so slot 0 is not read twice. Slot 0 "A", slot 1
            // "B" and slot 2 empty give 2; slot 1 repeating "A" would give 1.
            int equalStart = 0;
            Set<String> deviceIds = new HashSet<String>();
            do {
                deviceIds.add(deviceId);
                deviceId = getDeviceId(++equalStart);
            } while (!TextUtils.isEmpty(deviceId) && !deviceIds.contains(deviceId));

            mCachedPhoneCount = deviceIds.size();
            return mCachedPhoneCount;
        }

        // When slot 0 gives no ID through TelephonyManagerEx, the platform device ID decides
        // between one SIM and none.
        mCachedPhoneCount =  TextUtils.isEmpty(mTelephonyManager.getDeviceId()) ? 0 : 1;
        return mCachedPhoneCount;
    }

    @Override
    public int getSIMCardState(int slotId) {
        return mTelephonyManagerEx.getSimState(slotId);
    }

    @Override
    public String getSIMOperator(int slotId) {
        return mTelephonyManagerEx.getSimOperator(slotId);
    }

    @Override
    public String getSIMSerialNumber(int slotId) {
        return mTelephonyManagerEx.getSimSerialNumber(slotId);
    }

    @Override
    public String getSubscriberId(int slotId) {
        return mTelephonyManagerEx.getSubscriberId(slotId);
    }

    @Override
    @SuppressLint("NewApi")
    public boolean isVoiceCapable() {
        return mTelephonyManager.isVoiceCapable();
    }

    @Override
    public boolean isNetworkRoaming(int slotId) {
        return mTelephonyManagerEx.isNetworkRoaming(slotId);
    }

    @Override
    public void listen(PhoneStateListener listener, int eventsMask, int slotId) {
        mTelephonyManagerEx.listen(listener, eventsMask, slotId);
    }
}
