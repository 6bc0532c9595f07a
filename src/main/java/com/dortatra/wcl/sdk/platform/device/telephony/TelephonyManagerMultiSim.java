/*
 * Implements TelephonyManagerBase by fetching a per-slot MultiSimTelephonyManager through its
 * static getDefault(int), called by reflection, and asking that instance each query. The slot
 * count is read once from MultiSimManager in the constructor. It bounds both getDefaultHelper and
 * getCellularDataState. getDefaultHelper falls back to the slot-less getDefault() for out-of-range
 * ids or when the per-slot lookup throws, so such calls report on the default instance instead of
 * failing.
 */
package com.dortatra.wcl.sdk.platform.device.telephony;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.MultiSimTelephonyManager;
import android.telephony.PhoneStateListener;

import com.samsung.android.telephony.MultiSimManager;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sdk.platform.device.utils.ReflectionMethod;

class TelephonyManagerMultiSim extends TelephonyManagerBase {
    /**
     * Fixed at construction; a later change in the slot count is not picked up.
     */
    private final int mSimSlotCount;

    /* Static MultiSimTelephonyManager accessors, with and without a slot argument */
    private final ReflectionMethod<MultiSimTelephonyManager, MultiSimTelephonyManager> mGetDefault;
    private final ReflectionMethod<MultiSimTelephonyManager, MultiSimTelephonyManager> mGetDefaultNoSlot;

    public static class ClassLoader {
        /**
         * The dependencies that must be available in order to instance this class.
         */
        public static String[] DEPENDENCIES = {"android.telephony.MultiSimTelephonyManager", "com.samsung.android.telephony.MultiSimManager"};
    }

    public TelephonyManagerMultiSim(Context context, DeviceController deviceController) throws Exception {
        super("TelephonyManagerMultiSim", deviceController);

        mSimSlotCount = MultiSimManager.getSimSlotCount();
        // Resolved once; each query calls getDefault(subId) again instead of keeping per-slot
        // instances.
        mGetDefault = ReflectionMethod.loadStaticMethod(MultiSimTelephonyManager.class, "getDefault", MultiSimTelephonyManager.class, int.class);
        mGetDefaultNoSlot = ReflectionMethod.loadStaticMethod(MultiSimTelephonyManager.class, "getDefault", MultiSimTelephonyManager.class);
    }

    public int getCellularCallState(int subId) {
        return getDefaultHelper(subId).getCallState();
    }

    public int getCellularDataState() {
        int simSlotCount = getSIMCardCount();
        // Zero slots give 0; otherwise the highest per-slot value wins, e.g. 0 and 2 give 2.
        int maxState = 0;
        for (int subId = 0; subId < simSlotCount; subId++) {
            int state = getDefaultHelper(subId).getDataState();
            if (state > maxState) {
                maxState = state;
            }
        }
        return maxState;
    }

    public int getCellularNetworkType(int subId) {
        return getDefaultHelper(subId).getNetworkType();
    }

    public CellLocation getCellLocation(int subId) {
        return getDefaultHelper(subId).getCellLocation();
    }

    public String getDeviceId(int subId) {
        return getDefaultHelper(subId).getDeviceId();
    }

    public String getLine1Number(int subId) {
        return getDefaultHelper(subId).getLine1Number();
    }

    public String getNetworkOperator(int subId) {
        return getDefaultHelper(subId).getNetworkOperator();
    }

    public int getPhoneType(int subId) {
        return getDefaultHelper(subId).getPhoneType();
    }

    public int getSIMCardCount() {
        return mSimSlotCount;
    }

    public int getSIMCardState(int subId) {
        return getDefaultHelper(subId).getSimState();
    }

    public String getSIMOperator(int subId) {
        return getDefaultHelper(subId).getSimOperator();
    }

    public String getSIMSerialNumber(int subId) {
        return getDefaultHelper(subId).getSimSerialNumber();
    }

    public String getSubscriberId(int subId) {
        return getDefaultHelper(subId).getSubscriberId();
    }

    public boolean isVoiceCapable()
    {
        // Voice capability always comes from the slot-less default instance.
        return mGetDefaultNoSlot.invoke().isVoiceCapable();
    }

    public boolean isNetworkRoaming(int subId) {
        return getDefaultHelper(subId).isNetworkRoaming();
    }

    @Override
    public void listen(PhoneStateListener listener, int eventsMask, int subId) {
        // Going through getDefaultHelper means an out-of-range subId registers the listener on the
        // default instance.
        getDefaultHelper(subId).listen(listener, eventsMask);
    }

    private MultiSimTelephonyManager getDefaultHelper(int subId) {
        // With mSimSlotCount 2, ids 0 and 1 use getDefault(int). Ids such as -1 or 2 go straight
        // to the slot-less call.
        if (subId >= 0 && subId < mSimSlotCount) {
            try {
                return mGetDefault.invoke(Integer.valueOf(subId));
            } catch (ArrayIndexOutOfBoundsException e) {
                // Failures are reported and swallowed so that the slot-less instance below is
                // returned instead.
                ReportManagerAPI.error("TelephonyManagerMultiSim","unexpected index: " + subId + " exception: ", e);
            } catch (Throwable t) {
                ReportManagerAPI.error("TelephonyManagerMultiSim","error: ", t);
            }
        }
        return mGetDefaultNoSlot.invoke();
    }
}
