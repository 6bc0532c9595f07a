/*
 * Implements TelephonyManagerBase on MSimTelephonyManager, fetched under the "phone_msim" service
 * name. Most per-slot queries are forwarded to it with the slot index unchanged. Phone type,
 * network type and SIM operator go through ReflectionMethod handles resolved once in the
 * constructor. The plain TelephonyManager answers cell location, voice capability and the
 * phone-type fallback, so those answers do not depend on the slot.
 */
package com.dortatra.wcl.sdk.platform.device.telephony;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.MSimTelephonyManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sdk.platform.device.utils.ReflectionMethod;

class TelephonyManagerMSim extends TelephonyManagerBase {
    private final TelephonyManager mTelephonyManager;
    private final MSimTelephonyManager mMSimTelephonyManager;
    /**
     * getPhoneType treats a null handle as absent and falls back to the platform phone type.
     */
    private final ReflectionMethod<MSimTelephonyManager, Integer> mGetPhoneType;
    private final ReflectionMethod<MSimTelephonyManager, Integer> mGetNetworkType;
    private final ReflectionMethod<MSimTelephonyManager, String> mGetSimOperator;

    public static class ClassLoader {
        /**
         * The dependencies that must be available in order to instance this class.
         */
        public static String[] DEPENDENCIES = {"android.telephony.MSimTelephonyManager"};
    }

    /**
     * The three reflection handles are resolved here once and reused by every later call.
     */
    public TelephonyManagerMSim(Context context, DeviceController deviceController) throws Exception {
        super("TelephonyManagerMSim", deviceController);
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        mMSimTelephonyManager = (MSimTelephonyManager) context.getSystemService("phone_msim");
        /*
         * getPhoneType(int) may be missing, so it is loaded as optional;
         * getNetworkType(int) is loaded as a polymorphic method.
         */
        mGetPhoneType = ReflectionMethod.loadOptionalInstanceMethod(mMSimTelephonyManager, "getPhoneType", int.class, int.class);
        mGetNetworkType = ReflectionMethod.loadPolimorphicMethod(mMSimTelephonyManager, "getNetworkType", int.class, int.class);
        mGetSimOperator = ReflectionMethod.loadInstanceMethod(mMSimTelephonyManager, "getSimOperator", String.class, int.class);
    }

    /**
     * Methods for multi-sim handsets.
     */
    public int getCellularCallState(int slotId) {
        return mMSimTelephonyManager.getCallState(slotId);
    }

    public int getCellularNetworkType(int slotId) {
        return mGetNetworkType.invoke(slotId);
    }

    public CellLocation getCellLocation(int slotId) {
        /* Uses the default TelephonyManager's cell location for every slot */
        return mTelephonyManager.getCellLocation();
    }

    public String getDeviceId(int slotId) {
        return mMSimTelephonyManager.getDeviceId(slotId);
    }

    public String getLine1Number(int slotId) {
        return mMSimTelephonyManager.getLine1Number(slotId);
    }

    public String getNetworkOperator(int slotId) {
        return mMSimTelephonyManager.getNetworkOperator(slotId);
    }

    public int getPhoneType(int slotId) {
        // The platform TelephonyManager's phone type is used when the handle is null or the slot
        // is -1. Otherwise, e.g. getPhoneType(1) invokes getPhoneType(1) on the multi-SIM service.
        return mGetPhoneType != null && slotId != -1 ? mGetPhoneType.invoke(Integer.valueOf(slotId)) : mTelephonyManager.getPhoneType();
    }

    public int getSIMCardCount() {
        // Read from the service on each call; nothing is cached here.
        return mMSimTelephonyManager.getPhoneCount();
    }

    public int getSIMCardState(int slotId) {
        return mMSimTelephonyManager.getSimState(slotId);
    }

    public String getSIMOperator(int slotId) {
        // Called through the reflection handle, with the slot index passed unchanged.
        return mGetSimOperator.invoke(slotId);
    }

    public String getSIMSerialNumber(int slotId) {
        return mMSimTelephonyManager.getSimSerialNumber(slotId);
    }

    public String getSubscriberId(int slotId) {
        return mMSimTelephonyManager.getSubscriberId(slotId);
    }

    @SuppressLint("NewApi")
    public boolean isVoiceCapable() {
        return mTelephonyManager.isVoiceCapable();
    }

    public boolean isNetworkRoaming(int slotId) {
        return mMSimTelephonyManager.isNetworkRoaming(slotId);
    }

    @Override
    public void listen(PhoneStateListener listener, int eventsMask, int slotId) {
        /* Intentionally does nothing. */
    }
}
