/*
 * Manages MMS connectivity in one of two ways, depending on whether the platform is Marshmallow or
 * later. On those versions it keeps one MmsNetworkManager per subscription id, created on first
 * start and reused, and acquires or releases its network. On older versions it calls the
 * ConnectivityManager feature methods through reflection with a fixed feature name and no slot
 * argument. Construction needs only the dual-impl configuration key.
 */
package com.dortatra.wcl.sdk.platform.device.mms;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.SparseArray;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sdk.platform.device.mms.utils.MmsNetworkManager;
import com.dortatra.wcl.sdk.platform.device.utils.ReflectionMethod;
import com.dortatra.wcl.util.MarshmallowHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class MMSManagerDualSIM extends MMSManagerBase {
    private static final String TAG = "COMLib.MMSManagerDualSIM";

    private final Context mContext;
    private final ConnectivityManager mConnManager;
    private final DeviceController mDeviceController;
    private ReflectionMethod<ConnectivityManager, Integer> mStartConnectivity;
    private ReflectionMethod<ConnectivityManager, Integer> mStopConnectivity;
    /**
     * Cache keyed by subscription id. Nothing here removes entries, so repeated starts and ends
     * for one subscription reach the same manager object.
     */
    private SparseArray<MmsNetworkManager> mMmsNetworkManagers = new SparseArray<MmsNetworkManager>();

    public MMSManagerDualSIM(Context context, DeviceController deviceController,
            HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig) throws Exception {
        super(TAG);
        ArrayList<DeviceConfigEntry> entryList = deviceConfig.get("/telephony/mms-manager/dual-sim/dual-impl");
        if (entryList == null) {
            throw new Exception("not supported");
        }

        mContext = context;
        mDeviceController = deviceController;
        mConnManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A load failure is only logged; the fields stay null, and the pre-Marshmallow branches
        // then return the failed code.
        try {
            mStartConnectivity = ReflectionMethod.loadInstanceMethod(mConnManager, "startUsingNetworkFeature", int.class, int.class, String.class);
            mStopConnectivity = ReflectionMethod.loadInstanceMethod(mConnManager, "stopUsingNetworkFeature", int.class, int.class, String.class);
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "unable to load network methods", e);
        }
    }

    @Override
    public int startConnectivity(int slotId) {
        int result = CONNECTIVITY_RESULT_FAILED;
        if (MarshmallowHelper.supportsMarshmallow()) {
            try {
                // Any exception in this block, including one from acquireNetwork, is swallowed and
                // leaves the failed code; reaching the end reports active rather than a platform
                // result.
                int subId = mDeviceController.getSubscriptionManager().getSubscriptionId(slotId);
                ReportManagerAPI.debug(TAG, "startConnectivity | slotId=" + slotId + ", subId=" + subId);
                // indexOfKey is negative for an absent key, so a manager is created only on the
                // first start for that subscription.
                if (mMmsNetworkManagers.indexOfKey(subId) < 0) {
                    mMmsNetworkManagers.put(subId, new MmsNetworkManager(mContext, subId));
                }
                mMmsNetworkManagers.get(subId).acquireNetwork();
                result = CONNECTIVITY_RESULT_ACTIVE;
            } catch (Exception e) {
                // Ignore.
            }
        }
        else if (mStartConnectivity != null) {
            // The slot id is not passed on this path, so the feature is requested without naming
            // the SIM.
            Integer res = mStartConnectivity.invoke(ConnectivityManager.TYPE_MOBILE, "enableMMS");
            if (res != null) {
                result = res.intValue();
            }
        }
        ReportManagerAPI.debug(TAG, "startConnectivity | result=" + result);

        return result;
    }

    @Override
    public int endConnectivity(int slotId) {
        int result = CONNECTIVITY_RESULT_FAILED;
        if (MarshmallowHelper.supportsMarshmallow()) {
            int subId = mDeviceController.getSubscriptionManager().getSubscriptionId(slotId);
            ReportManagerAPI.debug(TAG, "endConnectivity | slotId=" + slotId + ", subId=" + subId);
            // A subscription never started here has no cached manager, so nothing is released, yet
            // the method still reports active.
            if (mMmsNetworkManagers.indexOfKey(subId) >= 0) {
                mMmsNetworkManagers.get(subId).releaseNetwork();
            }
            result = CONNECTIVITY_RESULT_ACTIVE;
        }
        else if (mStopConnectivity != null) {
            Integer res = mStopConnectivity.invoke(ConnectivityManager.TYPE_MOBILE, "enableMMS");
            if (res != null) {
                result = res.intValue();
            }
        }
        ReportManagerAPI.debug(TAG, "endConnectivity | result=" + result);

        return result;
    }
}
